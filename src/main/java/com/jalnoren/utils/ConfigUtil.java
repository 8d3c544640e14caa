/*
 * Loads assets/config.properties into a Properties table on the first call and answers every key
 * from it. A missing or unreadable file is logged and its empty or partial table is kept, so
 * loading is never retried and absent keys return null.
 */
package com.jalnoren.utils;

import com.jalnoren.app.App;

import java.io.InputStream;
import java.util.Properties;

/**
 * Settings from assets/config.properties, read once.
 */
public class ConfigUtil {

    private static Properties config;

    public static synchronized String getConfigValue(String key) {
        if (config == null) {
            Properties p = new Properties();
            InputStream in = null;
            try {
                in = App.getInstance().getAssets().open("config.properties");
                p.load(in);
            } catch (Exception e) {
                LogUtil.logError(e);
            } finally {
                IoUtils.closeQuietly(in);
            }
            config = p;
        }
        return config.getProperty(key);
    }
}
