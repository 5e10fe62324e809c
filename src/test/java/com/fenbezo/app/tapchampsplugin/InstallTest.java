/*
 * Drives Install on the main looper with Robolectric's web view and installer, one simulated
 * second at a time. install loads the referrer, and a redirect to the game's store link opens that
 * link and reports it. The game's installer session is then reported as start, progress and
 * success. The other tests cover a cancelled session, which ends the polling, links that aren't
 * the game's store page, and a game that is already installed, which is left alone.
 */
package com.fenbezo.app.tapchampsplugin;

import static com.fenbezo.app.tapchampsplugin.PluginExample.second;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.fenbezo.app.MainActivity;
import com.fenbezo.app.tapchampsplugin.widget.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    private static final String GAME = "com.fenbezo.games.solitaire";
    private static final String REFERRER = "https://ads.example.com/click?game=solitaire";

    private MainActivity mActivity;
    private Install mInstall;
    private final RecordingListener mListener = new RecordingListener();

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(MainActivity.class);
        // Each test gets a new activity and plugin, so no polling or listener state carries over
        // between tests.
        mInstall = new FenbeZoPlugin(mActivity).getInstall();
    }

    @Test
    public void followsTheReferrerToTheStoreAndReportsTheInstall() throws Exception {
        String store = "market://details?id=" + GAME;
        mInstall.install(GAME, REFERRER, mListener);
        assertEquals(REFERRER, shadowOf(WebEngine.webView(mInstall)).getLastLoadedUrl());
        // The store opens only after a redirect to the store link, not on the referrer load
        // itself.
        WebEngine.redirect(mInstall, REFERRER, store);
        second();
        Intent opened = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(store, opened.getDataString());
        // The reported path is the store URL percent-encoded: ':' as %3A, '/' as %2F, '?' as %3F
        // and '=' as %3D.
        assertEquals(Collections.singletonList("onInstallLinkSuccess " + GAME
                + " market%3A%2F%2Fdetails%3Fid%3D" + GAME), mListener.mCalls);

        PackageInstaller installer = mActivity.getPackageManager().getPackageInstaller();
        int session = PluginExample.createSession(installer, GAME);
        second();
        // Once a session for the game shows up, Install brings MainActivity back to the front.
        assertEquals(MainActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(installer).setSessionProgress(session, 0.25f);
        second();
        // The package is installed before the session is abandoned, and two seconds pass so the
        // next polls see both. That ending is reported as success, which the cancel test below
        // never gets.
        Launcher.installGame(mActivity.getApplication(), GAME);
        installer.abandonSession(session);
        second();
        second();

        assertEquals(Arrays.asList("onInstallStart " + GAME, "onInstallProgress " + GAME + " 0.25",
                "onInstallSuccess " + GAME), mListener.mCalls.subList(1, 4));
        // Exactly four calls, so nothing more is reported after success.
        assertEquals(4, mListener.mCalls.size());
    }

    @Test
    public void aCancelledInstallEndsThePolling() throws Exception {
        mInstall.install(GAME, REFERRER, mListener);
        WebEngine.redirect(mInstall, REFERRER, "market://details?id=" + GAME);
        second();
        PackageInstaller installer = mActivity.getPackageManager().getPackageInstaller();
        int session = PluginExample.createSession(installer, GAME);
        second();
        installer.abandonSession(session);
        second();

        // A next task time of zero means nothing is left scheduled on the main looper, so the
        // polling has stopped.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertEquals("onInstallStart " + GAME, mListener.mCalls.get(1));
        // A cancelled session adds no callback after start; the listener has no error callback for
        // it.
        assertEquals(2, mListener.mCalls.size());
    }

    @Test
    public void opensOnlyAStoreLinkWithAnIdOfThePackage() throws Exception {
        mInstall.install(GAME, REFERRER, mListener);
        // Each of these is rejected in turn: an https link that isn't the store page, a market
        // link without id, and a market link whose id is another package.
        for (String notStore : new String[]{"https://example.com/details?id=" + GAME,
                "market://details?package=" + GAME, "market://details?id=com.other.game"}) {
            WebEngine.redirect(mInstall, REFERRER, notStore);
            second();
            assertNull(notStore, shadowOf(mActivity).getNextStartedActivity());
        }
        String store = "https://play.google.com/store/apps/details?id=" + GAME;
        WebEngine.redirect(mInstall, REFERRER, store);
        second();
        assertEquals(store, shadowOf(mActivity).getNextStartedActivity().getDataString());
        // After the earlier redirects, the reported path ends with ';' followed by the encoded
        // store link.
        assertTrue(mListener.mCalls.get(0).endsWith(";https%3A%2F%2Fplay.google.com%2Fstore%2Fapps"
                + "%2Fdetails%3Fid%3D" + GAME));
    }

    @Test
    public void anInstalledPackageIsLeftAlone() throws Exception {
        Launcher.installGame(mActivity.getApplication(), GAME);
        mInstall.install(GAME, REFERRER, mListener);
        // An installed game is neither loaded nor reported, so no callback comes at all.
        assertNull(shadowOf(WebEngine.webView(mInstall)).getLastLoadedUrl());
        assertTrue(mListener.mCalls.isEmpty());
    }
}
