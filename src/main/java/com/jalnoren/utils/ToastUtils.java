/*
 * Shows a short toast with the application context, routed through ActivityUtil.runOnUiThread so
 * any thread may call it.
 */
package com.jalnoren.utils;

import android.widget.Toast;

import com.jalnoren.app.App;

public class ToastUtils {

    public static void show(final String text) {
        ActivityUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.getInstance(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
