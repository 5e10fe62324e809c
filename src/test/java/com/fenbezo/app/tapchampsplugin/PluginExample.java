/*
 * A runnable walkthrough that prints its results instead of asserting them. Each plugin step is
 * fed from Robolectric's shadows, and after each step one second of main-looper time passes, since
 * the plugin's polling runs there. Its static helpers second, createSession and event are shared
 * with InstallTest and UsageStatsTest.
 */
package com.fenbezo.app.tapchampsplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.fenbezo.app.MainActivity;
import com.fenbezo.app.tapchampsplugin.widget.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.IOException;
import java.time.Duration;

/**
 * The plugin's example: MainActivity makes FenbeZoPlugin with a listener that prints each
 * callback, then installs a game, asks for usage access and reads usage statistics, with
 * Robolectric's shadows as the web engine, the installer and the usage service.
 * Run with: mvn -q test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    private static final String GAME = "com.fenbezo.games.solitaire";
    /**
     * In milliseconds, the unit of the usage timestamps below.
     */
    private static final long MINUTE = 60 * 1000;

    private final RecordingListener mListener = new RecordingListener();

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        FenbeZoPlugin plugin = new FenbeZoPlugin(activity);

        // Install: the referrer link redirects to the store page of the game.
        String referrer = "https://ads.example.com/click?game=solitaire";
        // The extra referrer parameter makes no difference; the link is accepted because its id is
        // the game.
        String store = "market://details?id=" + GAME + "&referrer=utm_source%3Dfenbezo";
        plugin.getInstall().install(GAME, referrer, mListener);
        WebEngine.redirect(plugin.getInstall(), referrer, store);
        second();
        System.out.println("Opened: " + shadowOf(activity).getNextStartedActivity());

        // The installer: a session for the game appears, progresses and ends installed.
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        int session = createSession(installer, GAME);
        second();
        System.out.println("Brought back: " + shadowOf(activity).getNextStartedActivity());
        shadowOf(installer).setSessionProgress(session, 0.5f);
        second();
        // The session ends: Robolectric's installer would keep a succeeded one listed.
        installer.abandonSession(session);
        // Both steps happen before the next poll, so that poll finds the session gone and the game
        // installed, and reports success.
        Launcher.installGame(activity.getApplication(), GAME);
        second();

        // Usage access: the settings screen, then access granted there.
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        int uid = activity.getApplicationInfo().uid;
        // Access is denied first, so hasUsageAccess prints false and the request has to go through
        // the settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid,
                activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        System.out.println("hasUsageAccess " + UsageStats.hasUsageAccess(activity));
        // requestUsageAccess starts the usage access settings for a result and checks every second
        // until access appears.
        plugin.getUsageStats().requestUsageAccess(mListener);
        System.out.println("Opened for result: "
                + shadowOf(activity).getNextStartedActivityForResult().intent);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid,
                activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // One second lets that check see the grant, report success and bring the activity back.
        second();
        System.out.println("hasUsageAccess " + plugin.getUsageStats().hasUsageAccess());

        // Usage: FenbeZo used for 10 minutes, then the game, then FenbeZo again until now.
        ShadowUsageStatsManager usage = shadowOf(activity.getSystemService(UsageStatsManager.class));
        long now = System.currentTimeMillis();
        String app = activity.getPackageName();
        // The sessions list should hold the 10-minute pair, printed as 600 s, and the live list
        // adds the open session from 2 minutes ago, about 120 s. The game's events fall between
        // the app's pair and its last foreground, so they split nothing.
        usage.addEvent(event(app, now - 30 * MINUTE, UsageEvents.Event.MOVE_TO_FOREGROUND));
        usage.addEvent(event(app, now - 20 * MINUTE, UsageEvents.Event.MOVE_TO_BACKGROUND));
        usage.addEvent(event(GAME, now - 19 * MINUTE, UsageEvents.Event.MOVE_TO_FOREGROUND));
        usage.addEvent(event(GAME, now - 5 * MINUTE, UsageEvents.Event.MOVE_TO_BACKGROUND));
        usage.addEvent(event(app, now - 2 * MINUTE, UsageEvents.Event.MOVE_TO_FOREGROUND));
        // 14 minutes in the foreground shows in the app statistics as 840 whole seconds.
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder
                .newBuilder().setPackageName(GAME).setFirstTimeStamp(now - 19 * MINUTE)
                .setLastTimeStamp(now - 5 * MINUTE).setTotalTimeInForeground(14 * MINUTE).build());

        long from = now - 60 * MINUTE;
        print("Sessions of " + app, plugin.getUsageStats().usageStatsSessionsForFrom(app, from));
        print("Live sessions of " + app,
                plugin.getUsageStats().usageStatsSessionsLiveProgress(app, from));
        System.out.println("App statistics: " + UsageStats.appsStatisticsFrom(activity, from));
        // The app's last move is to the foreground, so it prints true. The game's last move is to
        // the background, so it prints false.
        System.out.println("In foreground: " + app + " "
                + UsageStats.isAppInForeground(activity, app, from) + ", " + GAME + " "
                + UsageStats.isAppInForeground(activity, GAME, from));
        // print rather than println, because the hash string ends in its own newline.
        System.out.print("base64Sha256String(\"FenbeZo\"): "
                + HashUtils.base64Sha256String("FenbeZo"));
    }

    /**
     * One second passes on the main thread, where the plugin polls.
     */
    static void second() {
        // Runs whatever falls due within that second, so each call moves the plugin's polling on
        // by one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static int createSession(PackageInstaller installer, String packageName) throws IOException {
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        // The app package name ties the session to the game, and the plugin's reports name that
        // package.
        return installer.createSession(params);
    }

    static UsageEvents.Event event(String packageName, long time, int type) {
        // The class is the package plus .MainActivity, so all of a package's events share one
        // class, which session pairing needs.
        return ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(packageName)
                .setClass(packageName + ".MainActivity").setTimeStamp(time).setEventType(type)
                .build();
    }

    private static void print(String title, java.util.List<UsageStats.UsageSession> sessions) {
        System.out.println(title + ":");
        for (UsageStats.UsageSession session : sessions) {
            // duration / 1000 is integer division, so 599999 ms prints as 599 s.
            System.out.println("  from " + session.from + " to " + session.to + ", "
                    + session.duration / 1000 + " s");
        }
    }
}
