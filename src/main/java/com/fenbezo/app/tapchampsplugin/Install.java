/*
 * Drives an app install that starts from a referrer link. install loads the link in an off-screen
 * WebView, and that WebView's client records each redirect. After each page starts or finishes,
 * the client schedules a check. Once a URL is a store listing containing the package name, the
 * check opens it, reports the redirect chain and starts polling PackageInstaller sessions once a
 * second, reporting start, progress and success. A receiver registered at construction brings the
 * host activity back when installing starts, and onDestroy must be called to unregister it, cancel
 * queued tasks and destroy the WebView.
 */
package com.fenbezo.app.tapchampsplugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to handle the installation of an app.
 */
public class Install {
    private Activity mAct;
    /**
     * Runs the install polling tasks; the client has its own handler for link checks.
     */
    private Handler handler = new Handler();
    /**
     * One WebView serves every install call; each call gives it a new client.
     */
    private WebView wv;
    /**
     * Kept so onDestroy can cancel the client's queued link checks.
     */
    private InstallWebViewClient mWebViewClient;
    private BroadcastReceiver messageReceiver = null;
    private WeakReference<Context> weakContext;

    protected Install(Activity act) {
        mAct = act;

        // FLAG_ACTIVITY_NEW_TASK is required because the launch goes through the application
        // context rather than an activity.
        this.messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Launch the main activity again and bring it to front.
                mAct.getApplicationContext()
                        .startActivity(new Intent(
                                context, mAct.getClass())
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        };

        // Read back right away while the activity still holds the application context, so the
        // WebView is built on that context.
        weakContext = new WeakReference<>(act.getApplicationContext());

        this.wv = new WebView(weakContext.get());
        // Registered on the activity, so it must be unregistered through the same activity.
        act.registerReceiver(messageReceiver,
                new IntentFilter(Constants.CODES.INTENT_FILTER_INSTALL));
    }

    public void onDestroy() {

        // Unregister the broadcast receiver when the activity is going to be destroyed.
        if (this.messageReceiver != null) {
            mAct.unregisterReceiver(this.messageReceiver);
            // Nulling the field makes a second onDestroy skip unregistering, which would otherwise
            // throw.
            this.messageReceiver = null;
        }
        // Queued link checks and install polling hold the activity; drop them with the WebView.
        handler.removeCallbacksAndMessages(null);
        if (mWebViewClient != null) {
            mWebViewClient.handler.removeCallbacksAndMessages(null);
        }
        // After this the WebView cannot be used, so install must not be called again.
        wv.destroy();
    }

    /**
     * Class representing the web view client that checks for installation events. It extends WebViewClient, and reimplements:
     * - onPageStarted
     * - onPageFinished
     * - shouldOverrideUrlLoading
     */
    private final class InstallWebViewClient extends WebViewClient {
        private Activity mAct;
        private String mPackageName;
        private FenbeZoPlugin.FenbeZoPluginListener mListener;
        /**
         * 20 s fallback check after a page starts, for pages that never finish loading.
         */
        private final long longDelay = 20 * 1000;
        /**
         * 1 s check after a page finishes; if another navigation starts first, it replaces this
         * check.
         */
        private final long shortDelay = 1 * 1000;
        private Handler handler = new Handler();
        /**
         * Shared with the followLink tasks; once true, this client opens no further links.
         */
        public boolean finished = false;
        /**
         * Zero means no page has started yet.
         */
        public long startTime;

        /**
         * URLs in navigation order; addRedirectPath drops repeats.
         */
        private List<String> redirectPaths = new ArrayList<>();

        public InstallWebViewClient(Activity act, String packageName, FenbeZoPlugin.FenbeZoPluginListener listener) {
            super();
            mAct = act;
            mPackageName = packageName;
            mListener = listener;
        }

        private void addRedirectPath(String path) {
            if (redirectPaths.contains(path)) return;
            this.redirectPaths.add(path);
        }

        /**
         * Method to compute the redirect path.
         *
         * @return an encoded string representing all intermediate links.
         */
        private String computeRedirectPath() {
            StringBuilder redirectPathBuilder = new StringBuilder();
            for (int i = 0; i < redirectPaths.size(); i++) {
                try {
                    redirectPathBuilder.append(URLEncoder.encode(redirectPaths.get(i), "utf-8"));
                    if (i != redirectPaths.size() - 1) redirectPathBuilder.append(";");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return redirectPathBuilder.toString();
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            // Only the latest URL is evaluated: each page event cancels any check still queued on
            // this client's handler.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(followLink(mAct, InstallWebViewClient.this, mPackageName, url, mListener), shortDelay);
        }

        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(followLink(mAct, InstallWebViewClient.this, mPackageName, url, mListener), longDelay);
            if (startTime == 0) startTime = System.currentTimeMillis();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                                                WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Only navigations after the first load reach this method, so the initial referrer
            // passed to loadUrl is not in the list.
            addRedirectPath(url);
            return false; // Allow loading
        }
    }

    /**
     * Method generating the followLink runnable.
     *
     * @param act        the activity to launch the link.
     * @param iwvc       the WebViewClient reference.
     * @param packageName the package name expected in the URL.
     * @param url         the URL to launch.
     * @param listener    the listener to fire events.
     * @return the OneShotTask tasks.
     */
    private Runnable followLink(Activity act, final InstallWebViewClient iwvc, String packageName, String url, FenbeZoPlugin.FenbeZoPluginListener listener) {
        // The task captures url, packageName and iwvc from the enclosing call; the outer handler
        // field it posts to belongs to Install.
        class OneShotTask implements Runnable {
            private Activity mAct;
            private FenbeZoPlugin.FenbeZoPluginListener mListener;

            OneShotTask(Activity act, FenbeZoPlugin.FenbeZoPluginListener listener) {
                mAct = act;
                mListener = listener;
            }

            public void run() {
                if (iwvc.finished == true) return;
                if (isURLCorrect(url) == true) {
                    // Set before the launch, so a launch that throws is only logged; the listener
                    // is not called and no later page retries.
                    iwvc.finished = true;
                    try {
                        mAct.startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(url)
                        ));
                        if (listener != null) {
                            listener.onInstallLinkSuccess(packageName, iwvc.computeRedirectPath());
                        }
                        // Polling starts one second after the store link opens.
                        handler.postDelayed(checkInstalling(mAct, packageName, mListener), 1000L);
                    } catch (ActivityNotFoundException anfe) {
                        Log.d("FenbeZo", anfe.toString());
                    }
                }
            }

            private boolean isURLCorrect(String url) {
                if (url == null) return false;
                if (url.contains("play.google.com") == false &&
                        url.contains("market") == false) return false;
                if (!url.contains("id=")) return false;
                if (!url.contains(packageName)) return false;
                return true;
            }
        }
        return new OneShotTask(act, listener);
    }

    /**
     * Method generating the checkInstalling runnable.
     *
     * @param act         the activity used to send the install broadcast.
     * @param packageName the package name of the app.
     * @param listener    the listener to fire events.
     * @return the generated runnable.
     */
    private Runnable checkInstalling(Activity act, String packageName, FenbeZoPlugin.FenbeZoPluginListener listener) {
        class OneShotTask implements Runnable {
            private Activity mAct;
            private FenbeZoPlugin.FenbeZoPluginListener mListener;
            /**
             * Because the same task instance reposts itself, this flag carries over between polls
             * and records that a session was seen.
             */
            private boolean isInstallingFirstCall = false;

            OneShotTask(Activity act, FenbeZoPlugin.FenbeZoPluginListener listener) {
                mAct = act;
                mListener = listener;
            }

            /**
             * Polls every second. It stops when no install session remains and the package is
             * installed, or when a session it saw ended without the package installed.
             */
            public void run() {
                boolean isInstalled = isInstalled(packageName);
                if (isInstalling(packageName) == true) {
                    if (isInstallingFirstCall == false) {
                        isInstallingFirstCall = true;
                        // Notify the app that the installation has started.
                        Intent intent = new Intent(Constants.CODES.INTENT_FILTER_INSTALL);
                        // Caught by the receiver registered in the constructor, which brings the
                        // host activity to the front.
                        mAct.sendBroadcast(intent);

                        // Notify the app using the provided listener.
                        if (mListener != null) {
                            mListener.onInstallStart(packageName);
                        }
                    } else {
                        // Still installing, so report the progress.
                        if (mListener != null) {
                            // getInstallProgress returns -1 if the session ended between the two
                            // lookups.
                            mListener.onInstallProgress(packageName, getInstallProgress(packageName));
                        }
                    }
                    handler.postDelayed(this, 1000L);
                } else {
                    if (isInstalled == true) {
                        if (mListener != null) {
                            mListener.onInstallSuccess(packageName);
                        }
                    } else if (isInstallingFirstCall == false) {
                        // The store may not have created a session yet, so polling continues; if
                        // no session ever appears, it stops only when onDestroy clears the
                        // handler.
                        handler.postDelayed(this, 1000L);
                    }
                }
            }
        }
        return new OneShotTask(act, listener);
    }

    private boolean isInstalled(String packageName) {
        // Uses a launch intent as the test, so a package with no launchable activity counts as not
        // installed.
        return mAct.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    private boolean isInstalling(String packageName) {
        // The first session whose package name matches decides the result.
        List<PackageInstaller.SessionInfo> currentSessions = mAct.getPackageManager().getPackageInstaller().getAllSessions();
        for (PackageInstaller.SessionInfo session : currentSessions) {
            if (session.getAppPackageName() != null && session.getAppPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    private float getInstallProgress(String packageName) {
        List<PackageInstaller.SessionInfo> currentSessions = mAct.getPackageManager().getPackageInstaller().getAllSessions();
        for (PackageInstaller.SessionInfo session : currentSessions) {
            if (session.getAppPackageName() != null && session.getAppPackageName().equals(packageName)) {
                return session.getProgress();
            }
        }
        // -1 means no session for the package was found.
        return -1;
    }

    public void install(String packageName, String referrer, FenbeZoPlugin.FenbeZoPluginListener listener) {
        // An app that is already installed leads to no load and no listener call.
        if (!isInstalled(packageName)) {
            // JavaScript is enabled so that scripted redirects in the referrer chain can run.
            wv.getSettings().setJavaScriptEnabled(true);
            // A new client starts with an empty redirect list and finished set to false.
            mWebViewClient = new InstallWebViewClient(mAct, packageName, listener);
            wv.setWebViewClient(mWebViewClient);

            // The first onPageStarted from this load schedules the first link check.
            wv.loadUrl(referrer);
        }
    }
}
