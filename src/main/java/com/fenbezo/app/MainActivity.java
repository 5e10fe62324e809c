/*
 * Hosts the React Native app in an activity and keeps the status and navigation bars hidden in
 * sticky immersive mode. The mode is applied once the activity is created and again each time the
 * window regains focus, because other windows taking focus can bring the bars back.
 */
package com.fenbezo.app;

import android.os.Bundle;
import android.view.View;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        // Must match the name the JavaScript side registers its root component under, or React
        // Native has nothing to render.
        return "FenbeZo";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* hide navigation bar */
        hideNavigationBar();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only on gaining focus, so the flags are restored after a dialog or another window has
        // held focus.
        if (hasFocus) {
            hideNavigationBar();
        }
    }

    private void hideNavigationBar() {
        View view = this.getWindow().getDecorView();
        // The LAYOUT flags let content draw behind the bars so the layout does not jump, and
        // IMMERSIVE_STICKY makes a swipe show the bars only briefly.
        int uiOptions =  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        view.setSystemUiVisibility(uiOptions);
    }

}
