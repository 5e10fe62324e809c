/*
 * Connects the app and its home-screen widget to games. An instance made on an Activity creates
 * one Install and one UsageStats and hands out those same two objects, while the static methods
 * need only a Context. On the widget side, the config JSON is stored in private preferences and
 * packages are started through their launch intents. After a successful launch, a gameOpened event
 * goes to the server over a fresh Socket.IO connection, which is closed once the server
 * acknowledges the event.
 */
package com.fenbezo.app.tapchampsplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin's entry. An instance holds the Install and UsageStats of one Activity; the statics
 * serve the widget, which has no Activity.
 */
public class FenbeZoPlugin {

    /**
     * Callbacks made by Install and UsageStats. InstallTest records the install ones in the order
     * link success, start, progress, success.
     */
    public interface FenbeZoPluginListener {
        void onInstallLinkSuccess(String packageName, String redirectPath);

        void onInstallStart(String packageName);

        /**
         * progress is the installer session's own fraction, e.g. 0.25 when the session was set to
         * 0.25.
         */
        void onInstallProgress(String packageName, float progress);

        void onInstallSuccess(String packageName);

        void onUsageStatsPermissionSuccess();

        void onUsageStatsPermissionError();
    }

    private Install mInstall;
    private UsageStats mUsageStats;

    /**
     * Must be called on the main thread: Install and UsageStats bind handlers to its looper.
     */
    public FenbeZoPlugin(Activity act) {
        mInstall = new Install(act);
        mUsageStats = new UsageStats(act);
    }

    public Install getInstall() {
        return mInstall;
    }

    public UsageStats getUsageStats() {
        return mUsageStats;
    }

    /**
     * Saves the config JSON (apiEndpoint, jwtToken, userID, username) that the widget's services
     * and taps read.
     */
    public static void saveWidgetConfig(Context context, String config) {
        // commit writes before it returns, so a service started right after sees the new string.
        // The whole config is replaced, and the preference name and key have to match the ones its
        // readers use.
        context.getSharedPreferences("WIDGET", Context.MODE_PRIVATE).edit()
                .putString("config", config)
                .commit();
    }

    public static void openFenbezo(Context context) {
        openPackage(context, context.getPackageName());
    }

    /**
     * Opens the game, then reports the open to the server as the widget services do.
     */
    public static void openAndTrackFromWidget(Context context, String packageName,
                                              String apiEndpoint, String jwtToken,
                                              String username) {
        // Nothing is reported when the package has no launch intent, e.g. a game that isn't
        // installed.
        if (!openPackage(context, packageName)) {
            return;
        }
        try {
            IO.Options options = new IO.Options();
            options.path = "/socketsio";
            // forceNew gives this call its own connection, so disconnecting it in the ack doesn't
            // touch other sockets to the same endpoint.
            options.forceNew = true;
            options.query = "client=widget&reason=open_game&auth_token=" + jwtToken;

            // A malformed apiEndpoint throws URISyntaxException here, before anything connects;
            // the game has already been opened by then.
            final Socket socket = IO.socket(apiEndpoint, options);
            socket.connect();

            JSONObject objData = new JSONObject();
            objData.put("username", username);
            objData.put("packagename", packageName);

            // The socket is disconnected only from this ack, that is, once the server has answered
            // the event.
            socket.emit("gameOpened", new Object[]{objData}, new Ack() {
                @Override
                public void call(Object... args) {
                    socket.disconnect();
                }
            });
        } catch (URISyntaxException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the package's launch intent, if it has one, as a new task: the callers are no
     * Activity.
     */
    private static boolean openPackage(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
