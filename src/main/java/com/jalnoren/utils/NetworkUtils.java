/*
 * Reports connectivity from the active network, counting it only when it is connected, so a
 * network still connecting reads as none. isWifi and isMobileNetwork compare its type; other types
 * such as Ethernet make both false while isNetworkAvailable stays true.
 */
package com.jalnoren.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalnoren.app.App;

public class NetworkUtils {

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    public static boolean isNetworkAvailable() {
        return activeNetwork() != null;
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileNetwork() {
        NetworkInfo info = activeNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
