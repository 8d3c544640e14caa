package com.jalnoren.utils;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.jalnoren.app.App;
import com.jalnoren.utils.download.AppDownloadManager;

public class AppInstallChecker {

    private static final String RECOMMEND_APP = "com.sinyee.jalnoren.recommendapp";

    public static boolean isInstalled(String pkg) {
        return getVersionCode(pkg) >= 0;
    }

    /**
     * The package's version code, or -1 when it is not installed.
     */
    public static int getVersionCode(String pkg) {
        try {
            return App.getInstance().getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * True when the package's APK has been downloaded and waits to be installed.
     */
    public static boolean isDownloaded(String pkg) {
        return AppDownloadManager.getInstance().getApkFile(pkg).exists();
    }

    public static boolean isRecommendApp(String pkg) {
        return RECOMMEND_APP.equals(pkg);
    }

    /**
     * Starts the package's launcher screen; finishCurrent also closes the resumed activity.
     */
    public static boolean launchApp(String pkg, boolean finishCurrent) {
        PackageManager pm = App.getInstance().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(pkg);
        if (intent == null) return false;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getInstance().startActivity(intent);
        if (finishCurrent && App.getInstance().getCurrentActivity() != null) {
            App.getInstance().getCurrentActivity().finish();
        }
        return true;
    }
}
