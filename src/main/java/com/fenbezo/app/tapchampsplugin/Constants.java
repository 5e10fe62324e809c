/*
 * Shared plugin constants: timing limits in milliseconds, activity request codes, broadcast action
 * strings and a crypto secret, grouped into nested holder classes.
 */
package com.fenbezo.app.tapchampsplugin;

public final class Constants {

    public static final class TRACKING {
        /**
         * 60 * 1000 = 60,000 ms, one minute.
         */
        public static final long MAX_DELAY_BETWEEN_ACTIONS = 60 * 1000;
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
         */
        public static final long OLDER_USAGE_STATS_REPORT = 24 * 60 * 60 * 1000;
    }

    public static final class CODES {
        public static final Integer REQUEST_CODE_USAGESTATS = 125;
        public static final Integer REQUEST_CODE_DRAWOVER = 126;
        /**
         * These strings act as Intent actions; Install both registers a receiver for
         * INTENT_FILTER_INSTALL and broadcasts it.
         */
        public static final String INTENT_FILTER_PLUGIN = "TCHPLUGIN";
        public static final String INTENT_FILTER_RESULT = "TCHRESULT";
        public static final String INTENT_FILTER_SERVICE = "TCHWATCH";
        public static final String INTENT_FILTER_INSTALL = "TCHINSTALL";
        public static final String INTENT_FILTER_WIDGETRESULT = "TCHWIDGETRESULT";
    }

    public static final class CRYPTO {
        public static final String SECRET = "YOUR_SECRET_HERE";
    }
}
