/*
 * Checks whether the calling process, or this app itself, holds a permission at the moment of the
 * call.
 */
package com.jalnoren.utils;

import android.content.pm.PackageManager;

import com.jalnoren.app.App;

public class PermissionUtils {

    public static boolean hasPermission(String permission) {
        return App.getInstance().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
