package com.jalnoren.plugins.helper;

import com.jalnoren.utils.PrefsUtil;

/**
 * Ad configurations (LocalADBean JSON) per ad position, as the game's ad service hands them in.
 */
public class CacheUtils {

    private static final String KEY = "AD_CONFIG_";

    public static String getAdConfig(int position) {
        return PrefsUtil.getString(KEY + position, "");
    }

    public static void putAdConfig(int position, String json) {
        PrefsUtil.putString(KEY + position, json);
    }
}
