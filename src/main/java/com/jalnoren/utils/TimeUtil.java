package com.jalnoren.utils;

public class TimeUtil {

    private static final long[] LIMITS = {60, 5 * 60, 10 * 60, 30 * 60};
    private static final String[] KEYS = {"0-1分钟", "1-5分钟", "5-10分钟", "10-30分钟"};

    /**
     * The statistics bucket of a duration in seconds, e.g. 90 gives "1-5分钟"; "" for none.
     */
    public static String getDurationKey(long seconds) {
        if (seconds <= 0) return "";
        for (int i = 0; i < LIMITS.length; i++) {
            if (seconds < LIMITS[i]) return KEYS[i];
        }
        return "30分钟以上";
    }
}
