/*
 * Reads and writes strings in the app's private "jalnoren" preferences file; putString uses
 * apply(), so the write reaches disk asynchronously while reads see it at once.
 */
package com.jalnoren.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnoren.app.App;

public class PrefsUtil {

    private static SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences("jalnoren", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
