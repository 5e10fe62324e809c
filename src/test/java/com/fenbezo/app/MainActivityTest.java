/*
 * Checks that MainActivity runs under MainApplication, labels its React root "FenbeZo" and starts
 * in immersive full screen. It also checks that losing focus leaves cleared flags alone, while
 * regaining focus sets them again.
 */
package com.fenbezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Compared with equality, so the decor must carry exactly these flags and no others.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    @Test
    public void opensFenbeZoFullScreenAndHidesTheBarsAgainOnFocus() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.getApplication() instanceof MainApplication);
        assertEquals("FenbeZo", activity.getReactRootView().getContentDescription());

        View decor = activity.getWindow().getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        // Clearing the flags first shows that the focus gain, not the start, is what sets them
        // back.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(false);
        assertEquals(0, decor.getSystemUiVisibility());
        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }
}
