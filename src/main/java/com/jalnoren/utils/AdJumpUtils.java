package com.jalnoren.utils;

import android.content.Intent;
import android.net.Uri;

import com.jalnoren.app.App;
import com.jalnoren.utils.download.AppDownloadManager;

/**
 * Opens what an ad points at: the installed app or its store page, else downloads the app and
 * opens its installer.
 */
public class AdJumpUtils {

    /**
     * True when an app store can show a store page, so ads jump there instead of their link.
     */
    public static boolean isChannelJump() {
        return marketIntent(App.getInstance().getPackageName()).resolveActivity(App.getInstance().getPackageManager()) != null;
    }

    public static void jump(String link, String pkg, String name, String pid, int type) {
        LogUtil.info("AdJumpUtils", "jump " + name + " " + pid + " " + type);
        if (AppInstallChecker.launchApp(pkg, false)) {
            return;
        }
        if (isChannelJump()) {
            start(marketIntent(pkg));
        } else {
            AppDownloadManager.getInstance().download(link, pkg);
        }
    }

    /**
     * Opens an ad's link in a browser.
     */
    public static void openLink(int position, String url, String pid, String systemBrowser) {
        LogUtil.info("AdJumpUtils", "openLink " + position + " " + pid + " " + systemBrowser);
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static Intent marketIntent(String pkg) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
    }

    private static void start(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            App.getInstance().startActivity(intent);
        } catch (Exception e) {
            LogUtil.logError(e);
        }
    }
}
