/*
 * Reads Android usage statistics. It checks usage access, decides whether a package is still in
 * use, turns pairs of foreground and background moves into UsageSession spans clipped at a start
 * time, and reports foreground seconds per package. The static methods take any Context. An
 * instance wraps one Activity, returns null from its wrappers when access is missing, and runs the
 * access request. requestUsageAccess opens the usage-access settings and polls on handler until
 * access appears; onActivityResult must be forwarded so that the polling stops when the user comes
 * back without granting access.
 */
package com.fenbezo.app.tapchampsplugin;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsageStats {
    /**
     * One span of use in epoch milliseconds; from may be raised to the caller's start time while
     * duration keeps the unclipped length.
     */
    static class UsageSession {
        long duration;
        long from, to;
    }


    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this object; that thread needs a looper, normally the main one.
     */
    private Handler handler = new Handler();
    private Activity mAct;

    /**
     * The same check as the instance hasUsageAccess, for callers that only have a Context. Below
     * Lollipop the usage-stats API does not exist, so access is reported as granted; if the app's
     * own package can't be looked up, the result is false.
     */
    public static boolean hasUsageAccess(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        boolean hasUsageAccess = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            hasUsageAccess = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {

        }
        return hasUsageAccess;
    }

    /**
     * Returns true when pkgName's newest foreground or background move is to the foreground, or
     * when the newest such move of any app belongs to pkgName. Otherwise it returns true only if
     * the newest move overall comes from one of the listed packages and, somewhere in the window,
     * an event from a listed package directly follows pkgName moving to the background. Example:
     * [pkgName to background, listed store package to foreground] gives true.
     */
    public static boolean isAppInForeground(Context context, String pkgName, long sessionFrom) {
        final UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        // Starts a day before sessionFrom, so a session begun up to a day before it is still seen.
        UsageEvents usageEvents = usageStatsManager.queryEvents(sessionFrom - Constants.TRACKING.OLDER_USAGE_STATS_REPORT, System.currentTimeMillis());
        // events holds only pkgName's moves; allEvents keeps every app's moves in time order, to
        // see what came after pkgName.
        List<UsageEvents.Event> events = new ArrayList<>();
        List<UsageEvents.Event> allEvents = new ArrayList<>();
        while (usageEvents.hasNextEvent()) {
            UsageEvents.Event event = new UsageEvents.Event();
            usageEvents.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND
                    || event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                if (event.getPackageName().equals(pkgName)) {
                    events.add(event);
                }
                allEvents.add(event);
            }
        }

        // If pkgName has no moves in the window, it was not seen running.
        if (events.size() == 0 || allEvents.size() == 0) {
            return false;
        }
        if (events.get(events.size() - 1).getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
            return true;
        }
        // Reached when pkgName's last move was to the background; the newest move of any app
        // decides the rest.
        String packageName = allEvents.get(allEvents.size() - 1).getPackageName();
        if (packageName.equals(pkgName)) {
            return true;
        }
        // ads, store, installer and settings screens opened from the app still count as the app being in use
        if (packageName.equals("com.facebook.katana")
                || packageName.equals("com.google.android.gms")
                || packageName.equals("com.google.android.packageinstaller")
                || packageName.equals("com.android.vending")
                || packageName.equals("com.tapjoy.TJAdUnitActivity")
                || packageName.equals("com.tapjoy.TJContentActivity")
                || packageName.equals("com.unity3d.services.ads.adunit.AdUnitActivity")
                || packageName.equals("com.unity3d.services.ads.adunit.AdUnitSoftwareActivity")
                || packageName.equals("com.google.android.gms.ads.AdActivity")
                || packageName.equals("com.android.settings")) {
        } else {
            return false;
        }
        if (!packageName.equals(pkgName)) {
            // Walks from newest to oldest; index 0 is skipped because it has no earlier event to
            // compare with.
            for (int i = allEvents.size() - 1; i >= 0; i--) {
                if (i < 1) continue;
                UsageEvents.Event event = allEvents.get(i);
                if (event.getPackageName().equals("com.facebook.katana")
                        || event.getPackageName().equals("com.google.android.gms")
                        || event.getPackageName().equals("com.google.android.packageinstaller")
                        || event.getPackageName().equals("com.android.vending")
                        || event.getPackageName().equals("com.tapjoy.TJAdUnitActivity")
                        || event.getPackageName().equals("com.tapjoy.TJContentActivity")
                        || event.getPackageName().equals("com.unity3d.services.ads.adunit.AdUnitActivity")
                        || event.getPackageName().equals("com.unity3d.services.ads.adunit.AdUnitSoftwareActivity")
                        || event.getPackageName().equals("com.google.android.gms.ads.AdActivity")
                        || event.getPackageName().equals("com.android.settings")) {
                    UsageEvents.Event previousEvent = allEvents.get(i - 1);
                    if (previousEvent.getPackageName().equals(pkgName)
                            && previousEvent.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Like usageStatsSessionsForFrom, but also counts a session that is still open at currentTime.
     * Only pkgName's moves are collected, so neighbouring entries are two of its own moves even if
     * other apps ran in between. A lone foreground move becomes one session ending now. Otherwise
     * each foreground-then-background pair with the same class is a closed session, and a final
     * foreground move is an open one.
     */
    public static List<UsageSession> usageStatsSessionsLiveProgress(Context context, String pkgName, long sessionFrom) {
        List<UsageSession> sessions = new ArrayList<>();
        final UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long currentTime = System.currentTimeMillis();
        UsageEvents usageEvents = usageStatsManager.queryEvents(sessionFrom - Constants.TRACKING.OLDER_USAGE_STATS_REPORT, currentTime);
        List<UsageEvents.Event> events = new ArrayList<>();
        while (usageEvents.hasNextEvent()) {
            UsageEvents.Event event = new UsageEvents.Event();
            usageEvents.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND
                    || event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                if (event.getPackageName().equals(pkgName)) {
                    events.add(event);
                }
            }

        }

        // Example: one foreground move at 1000, with sessionFrom 1500 and currentTime 3000, gives
        // from 1500, to 3000 and duration 2000, because duration is computed before the clip.
        if (events.size() == 1) {
            UsageEvents.Event event = events.get(0);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                UsageSession session = new UsageSession();
                session.duration = currentTime - event.getTimeStamp();
                session.from = event.getTimeStamp();
                session.to = currentTime;
                if (session.from < sessionFrom) {
                    session.from = sessionFrom;
                }
                // A session that ended before sessionFrom lies wholly before the window and is
                // dropped; one that straddles sessionFrom keeps only the part after it.
                if (session.to < sessionFrom) {
                } else {
                    sessions.add(session);
                }
                return sessions;
            }
        }
        // Pairs overlap. With moves F, B, F the pair (F, B) is a closed session, and in the last
        // pair (B, F) the final F opens a session running to currentTime.
        for (int i = 0; i < events.size() - 1; i++) {
            UsageEvents.Event event1 = events.get(i);
            UsageEvents.Event event2 = events.get(i + 1);
            if ((event1.getPackageName().equals(pkgName) && event2.getPackageName().equals(pkgName)) ||
                    (event2.getPackageName().equals(pkgName) && i == events.size() - 2)) {
                if (event1.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND &&
                        event2.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                    // Both moves must name the same activity class; one screen's foreground move
                    // followed by another screen's background move is not counted.
                    if (event1.getClassName().equals(event2.getClassName())) {
                        UsageSession session = new UsageSession();
                        session.duration = event2.getTimeStamp() - event1.getTimeStamp();
                        session.from = event1.getTimeStamp();
                        session.to = event2.getTimeStamp();
                        if (session.from < sessionFrom) {
                            session.from = sessionFrom;
                        }
                        if (session.to < sessionFrom) {
                        } else {
                            sessions.add(session);
                        }
                    }
                } else if (event2.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND && i == events.size() - 2) {
                    UsageSession session = new UsageSession();
                    session.duration = currentTime - event2.getTimeStamp();
                    session.from = event2.getTimeStamp();
                    session.to = currentTime;
                    if (session.from < sessionFrom) {
                        session.from = sessionFrom;
                    }
                    if (session.to < sessionFrom) {
                    } else {
                        sessions.add(session);
                    }
                }
            }
        }
        return sessions;
    }

    /**
     * Returns foreground seconds per package from timeFrom to now, in whatever bucket length the
     * system picks. Milliseconds are divided by 1000, so use under one second is dropped, and
     * packages with zero time are left out. If a package appears in more than one bucket, put
     * keeps the last bucket's value rather than adding them.
     */
    public static Map<String, Long> appsStatisticsFrom(Context context, long timeFrom) {
        Map<String, Long> stats = new HashMap<>();
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        List<android.app.usage.UsageStats> usageStatsList = usageStatsManager
                .queryUsageStats(UsageStatsManager.INTERVAL_BEST, timeFrom,
                        System.currentTimeMillis());
        if (usageStatsList != null) {
            for (int i = 0, N = usageStatsList.size(); i < N; i++) {
                android.app.usage.UsageStats usageStats = usageStatsList.get(i);

                long appUsageTime = usageStats.getTotalTimeInForeground() / 1000L;
                if (appUsageTime > 0) {
                    stats.put(usageStats.getPackageName(), appUsageTime);
                }
            }
        }

        return stats;
    }

    /**
     * Builds closed sessions only. Moves of every app are kept in order, so a pair counts only
     * when pkgName's foreground move is directly followed by its own background move for the same
     * class. Example: foreground at 100 and background at 400 with sessionFrom 200 gives from 200,
     * to 400 and duration 300; with sessionFrom 500 the session ends before the window and is
     * dropped.
     */
    public static List<UsageSession> usageStatsSessionsForFrom(Context context, String pkgName, long sessionFrom) {

        List<UsageSession> sessions = new ArrayList<>();

        final UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        UsageEvents usageEvents = usageStatsManager.queryEvents(sessionFrom - Constants.TRACKING.OLDER_USAGE_STATS_REPORT, System.currentTimeMillis());
        List<UsageEvents.Event> events = new ArrayList<>();
        while (usageEvents.hasNextEvent()) {
            UsageEvents.Event event = new UsageEvents.Event();
            usageEvents.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND
                    || event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                events.add(event);
            }

        }

        for (int i = 0; i < events.size() - 1; i++) {
            UsageEvents.Event event1 = events.get(i);
            UsageEvents.Event event2 = events.get(i + 1);
            if (event1.getPackageName().equals(pkgName) && event2.getPackageName().equals(pkgName)) {
                if (event1.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND &&
                        event2.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                    if (event1.getClassName().equals(event2.getClassName())) {
                        UsageSession session = new UsageSession();
                        session.duration = event2.getTimeStamp() - event1.getTimeStamp();
                        session.from = event1.getTimeStamp();
                        session.to = event2.getTimeStamp();
                        if (session.from < sessionFrom) {
                            session.from = sessionFrom;
                        }
                        if (session.to < sessionFrom) {
                        } else {
                            sessions.add(session);
                        }
                    }
                }
            }
        }
        return sessions;
    }

    /**
     * Holds the activity that is used for access checks, for starting the settings screen and for
     * polling; hasUsageAccess and the wrappers below depend on it.
     */
    protected UsageStats(Activity act) {
        mAct = act;
    }

    /**
     * Runs every 200 ms until access is granted or onActivityResult sees the user back without
     * it; once granted it brings act back to the top and reports success to the listener.
     */
    private Runnable checkSettingOn(final Activity act, final FenbeZoPlugin.FenbeZoPluginListener listener) {
        class OneShotTask implements Runnable {
            private Activity mAct;
            private FenbeZoPlugin.FenbeZoPluginListener mListener;

            OneShotTask(Activity act, FenbeZoPlugin.FenbeZoPluginListener listener) {
                mAct = act;
                mListener = listener;
            }

            @Override
            public void run() {
                // Once access is granted, relaunching the activity's own class with CLEAR_TOP and
                // SINGLE_TOP brings the running instance back over the settings screen, and not
                // reposting ends the loop.
                if (hasUsageAccess()) {
                    Intent intent = new Intent(mAct, mAct.getClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mAct.startActivity(intent);
                    if (mListener != null) {
                        mListener.onUsageStatsPermissionSuccess();
                    }
                } else {
                    // Reposts itself on the shared handler, which is what lets onActivityResult
                    // cancel it with removeCallbacksAndMessages.
                    handler.postDelayed(this, 200);
                }
            }

        }
        return new OneShotTask(act, listener);
    }

    public boolean hasUsageAccess() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        boolean hasUsageAccess = false;
        try {
            PackageManager packageManager = mAct.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mAct.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) mAct.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            hasUsageAccess = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {

        }
        return hasUsageAccess;
    }

    /**
     * Does nothing when access is already granted or the version is older than Lollipop, so in
     * those cases this method never calls the listener. The first check runs 1000 ms after the
     * settings screen opens.
     */
    public void requestUsageAccess(final FenbeZoPlugin.FenbeZoPluginListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!hasUsageAccess()) {
                Intent newIntent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                mAct.startActivityForResult(newIntent, Constants.CODES.REQUEST_CODE_USAGESTATS);
                handler.postDelayed(checkSettingOn(mAct, listener), 1000);
            }
        }
    }

    /**
     * null means there is no usage access, unlike an empty list, which means access but no
     * matching sessions.
     */
    public List<UsageSession> usageStatsSessionsForFrom(String pkgName, long sessionFrom) {
        if (!hasUsageAccess()) {
            return null;
        }
        return usageStatsSessionsForFrom(mAct, pkgName, sessionFrom);
    }

    public List<UsageSession> usageStatsSessionsLiveProgress(String pkgName, long sessionFrom) {
        if (!hasUsageAccess()) {
            return null;
        }
        return usageStatsSessionsLiveProgress(mAct, pkgName, sessionFrom);
    }

    /**
     * Must be forwarded from the activity's onActivityResult. Without access it clears every
     * pending post on handler, which ends the polling. Any result other than RESULT_OK reports an
     * error, whether or not access was granted in the meantime.
     */
    public void onActivityResult(FenbeZoPlugin.FenbeZoPluginListener listener, int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.CODES.REQUEST_CODE_USAGESTATS) {
            // Back from the settings screen without access: stop polling for it.
            if (!hasUsageAccess()) {
                handler.removeCallbacksAndMessages(null);
            }
            if (resultCode != Activity.RESULT_OK) {
                if (listener != null) {
                    listener.onUsageStatsPermissionError();
                }
            }
        }
    }

}
