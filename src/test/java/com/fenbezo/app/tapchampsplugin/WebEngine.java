/*
 * Drives the WebViewClient of an Install's WebView by hand, since no page ever loads in these
 * tests. webView reads Install's private wv field by reflection. redirect calls that view's client
 * in the order a main-frame redirect would: start at from, ask whether to override the load of to,
 * start at to, finish at to.
 */
package com.fenbezo.app.tapchampsplugin;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

/**
 * Plays the web engine's part for Install's WebView, which Robolectric's WebView leaves out: the
 * client sees the pages start, redirect and finish.
 */
public class WebEngine {

    public static WebView webView(Install install) throws ReflectiveOperationException {
        // getDeclaredField throws NoSuchFieldException if Install has no field named wv, and
        // callers get it as the declared ReflectiveOperationException.
        java.lang.reflect.Field field = Install.class.getDeclaredField("wv");
        field.setAccessible(true);
        return (WebView) field.get(install);
    }

    /**
     * The page at from redirects to the page at to, which then finishes loading.
     */
    public static void redirect(Install install, String from, String to)
            throws ReflectiveOperationException {
        WebView view = webView(install);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, from, null);
        // The override result is ignored: the page at to is started and finished whether or not
        // the client took over the load.
        client.shouldOverrideUrlLoading(view, new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(to);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return true;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        });
        client.onPageStarted(view, to, null);
        client.onPageFinished(view, to);
    }
}
