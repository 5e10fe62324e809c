/*
 * Pins the rules of UsageStats against Robolectric's usage service, with access allowed unless a
 * test changes it. The tests cover requesting access, mapping activity results, pairing usage
 * events into sessions, summing foreground time and deciding whether an app is in the foreground.
 * Each test builds its events relative to the current time, in minutes.
 */
package com.fenbezo.app.tapchampsplugin;

import static com.fenbezo.app.tapchampsplugin.PluginExample.event;
import static com.fenbezo.app.tapchampsplugin.PluginExample.second;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.provider.Settings;

import com.fenbezo.app.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UsageStatsTest {

    private static final long MINUTE = 60 * 1000;
    private static final String APP = "com.fenbezo.app";
    private static final String GAME = "com.fenbezo.games.solitaire";
    private static final int FOREGROUND = android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND;
    private static final int BACKGROUND = android.app.usage.UsageEvents.Event.MOVE_TO_BACKGROUND;

    private MainActivity mActivity;
    private UsageStats mUsageStats;
    private ShadowUsageStatsManager mUsage;
    private long mNow;
    private final RecordingListener mListener = new RecordingListener();

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(MainActivity.class);
        mUsageStats = new FenbeZoPlugin(mActivity).getUsageStats();
        mUsage = shadowOf(mActivity.getSystemService(UsageStatsManager.class));
        mNow = System.currentTimeMillis();
        // Access is granted here; tests that need the denied path call setAccess again.
        setAccess(AppOpsManager.MODE_ALLOWED);
    }

    /**
     * The mode is set for APP under the app's uid, so APP has to equal the activity's package name
     * for it to count.
     */
    private void setAccess(int mode) {
        shadowOf(mActivity.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, mActivity.getApplicationInfo().uid, APP, mode);
    }

    @Test
    public void requestingAccessOpensTheSettingsAndReportsTheGrant() {
        setAccess(AppOpsManager.MODE_IGNORED);
        assertFalse(UsageStats.hasUsageAccess(mActivity));
        assertFalse(mUsageStats.hasUsageAccess());

        mUsageStats.requestUsageAccess(mListener);
        ShadowActivity.IntentForResult settings =
                shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.intent.getAction());
        // Code 125 is also the only request code that onActivityResult acts on, as the next test
        // shows.
        assertEquals(125, settings.requestCode);
        second();
        // A second with access still denied reports nothing, so waiting raises no error.
        assertTrue(mListener.mCalls.isEmpty());

        setAccess(AppOpsManager.MODE_ALLOWED);
        // After the grant, one second is enough for the check to notice it.
        second();
        assertTrue(UsageStats.hasUsageAccess(mActivity));
        assertTrue(mUsageStats.hasUsageAccess());
        Intent back = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP with SINGLE_TOP brings back the running MainActivity instead of starting a new
        // one on top.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                back.getFlags());
        assertEquals(Collections.singletonList("onUsageStatsPermissionSuccess"), mListener.mCalls);
    }

    @Test
    public void onlyANonOkResultReportsAnError() {
        // RESULT_OK gives no callback because success comes only from the polling, and other
        // request codes are ignored. Only RESULT_CANCELED with 125 reports an error.
        mUsageStats.onActivityResult(mListener, 125, Activity.RESULT_OK, null);
        mUsageStats.onActivityResult(mListener, 126, Activity.RESULT_CANCELED, null);
        assertTrue(mListener.mCalls.isEmpty());
        mUsageStats.onActivityResult(mListener, 125, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList("onUsageStatsPermissionError"), mListener.mCalls);
    }

    @Test
    public void sessionsArePairsOfOneClassWithNothingBetweenClippedAtTheStart() {
        mUsage.addEvent(event(APP, mNow - 90 * MINUTE, FOREGROUND));
        mUsage.addEvent(event(APP, mNow - 70 * MINUTE, BACKGROUND));
        mUsage.addEvent(event(APP, mNow - 50 * MINUTE, FOREGROUND));
        mUsage.addEvent(event(APP, mNow - 40 * MINUTE, BACKGROUND));
        mUsage.addEvent(event(APP, mNow - 30 * MINUTE, FOREGROUND));
        mUsage.addEvent(event(GAME, mNow - 25 * MINUTE, FOREGROUND));
        mUsage.addEvent(event(APP, mNow - 20 * MINUTE, BACKGROUND));
        mUsage.addEvent(event(APP, mNow - 10 * MINUTE, FOREGROUND));
        mUsage.addEvent(ShadowUsageStatsManager.EventBuilder.fromEvent(
                event(APP, mNow - 5 * MINUTE, BACKGROUND)).setClass("Other").build());

        // With from at -45 min: the -90/-70 pair ends before from and is dropped, and the -50/-40
        // pair is kept. The -30/-20 pair has the game's event between, and the -10/-5 pair ends
        // under another class, so neither counts.
        List<UsageStats.UsageSession> sessions = mUsageStats.usageStatsSessionsForFrom(APP,
                mNow - 45 * MINUTE);
        assertEquals(1, sessions.size());
        // from is clipped to the start of the range, while duration keeps the whole pair, -50 to
        // -40 min, as the next lines show.
        assertEquals(mNow - 45 * MINUTE, sessions.get(0).from);
        assertEquals(mNow - 40 * MINUTE, sessions.get(0).to);
        assertEquals(10 * MINUTE, sessions.get(0).duration);
    }

    @Test
    public void liveProgressGivesTheOpenSessionUpToNow() {
        // Events are added out of time order, so the call can't depend on the order in which they
        // were added.
        mUsage.addEvent(event(GAME, mNow - 3 * MINUTE, FOREGROUND));
        mUsage.addEvent(event(APP, mNow - 20 * MINUTE, FOREGROUND));
        mUsage.addEvent(event(APP, mNow - 15 * MINUTE, BACKGROUND));
        mUsage.addEvent(event(APP, mNow - 2 * MINUTE, FOREGROUND));
        long from = mNow - 60 * MINUTE;

        // The game's lone foreground at -3 min stays open up to now, even though the app comes to
        // the foreground after it.
        UsageStats.UsageSession alone = mUsageStats.usageStatsSessionsLiveProgress(GAME, from).get(0);
        assertEquals(mNow - 3 * MINUTE, alone.from);
        // to is taken at call time, so only to >= mNow can be checked, with duration equal to to -
        // from.
        assertTrue(alone.to >= mNow && alone.duration == alone.to - alone.from);

        List<UsageStats.UsageSession> sessions = mUsageStats.usageStatsSessionsLiveProgress(APP, from);
        assertEquals(2, sessions.size());
        // The closed pair from -20 to -15 min.
        assertEquals(5 * MINUTE, sessions.get(0).duration);
        UsageStats.UsageSession open = sessions.get(1);
        assertEquals(mNow - 2 * MINUTE, open.from);
        assertTrue(open.to >= mNow && open.duration == open.to - open.from);
    }

    @Test
    public void withoutAccessTheSessionsAreNull() {
        setAccess(AppOpsManager.MODE_IGNORED);
        // Without access both return null rather than an empty list, so callers have to check for
        // null.
        assertNull(mUsageStats.usageStatsSessionsForFrom(APP, mNow));
        assertNull(mUsageStats.usageStatsSessionsLiveProgress(APP, mNow));
    }

    @Test
    public void appStatisticsAreWholeSecondsAndLeaveOutLessThanOne() {
        // 1999 ms becomes 1 s by truncation; 999 ms becomes 0 s and is dropped, which leaves only
        // APP mapped to 1.
        for (Object[] stat : new Object[][]{{APP, 1999L}, {GAME, 999L}}) {
            mUsage.addUsageStats(UsageStatsManager.INTERVAL_BEST,
                    ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                            .setPackageName((String) stat[0]).setFirstTimeStamp(mNow - MINUTE)
                            .setLastTimeStamp(mNow).setTotalTimeInForeground((Long) stat[1])
                            .build());
        }
        Map<String, Long> stats = UsageStats.appsStatisticsFrom(mActivity, mNow - MINUTE);
        assertEquals(Collections.singletonMap(APP, 1L), stats);
    }

    @Test
    public void foregroundIsTheOwnLastMoveOrAListedScreenRightAfterIt() {
        mUsage.addEvent(event(APP, mNow - 50 * MINUTE, FOREGROUND));
        mUsage.addEvent(event(APP, mNow - 45 * MINUTE, BACKGROUND));
        mUsage.addEvent(event(GAME, mNow - 40 * MINUTE, FOREGROUND));
        // APP's last move is to the background at -45 min, and the next event is the game's
        // foreground, which doesn't count, so the result is false.
        assertFalse(UsageStats.isAppInForeground(mActivity, APP, mNow));

        mUsage.addEvent(event(GAME, mNow - 35 * MINUTE, BACKGROUND));
        mUsage.addEvent(event(APP, mNow - 30 * MINUTE, FOREGROUND));
        mUsage.addEvent(event(APP, mNow - 25 * MINUTE, BACKGROUND));
        mUsage.addEvent(event("com.android.vending", mNow - 20 * MINUTE, FOREGROUND));
        // APP's last move is a background at -25 min, and right after it comes the store package's
        // foreground, which the rule accepts, so the result is true.
        assertTrue(UsageStats.isAppInForeground(mActivity, APP, mNow));
        // GAME's last move is a background at -35 min, followed by APP's foreground, which the
        // rule doesn't accept.
        assertFalse("not right after the game", UsageStats.isAppInForeground(mActivity, GAME, mNow));

        mUsage.addEvent(event(GAME, mNow - 10 * MINUTE, FOREGROUND));
        // GAME's own last move is now to the foreground at -10 min, which is enough on its own.
        assertTrue(UsageStats.isAppInForeground(mActivity, GAME, mNow));
    }
}
