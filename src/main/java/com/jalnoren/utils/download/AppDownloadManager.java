package com.jalnoren.utils.download;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.jalnoren.app.App;
import com.jalnoren.utils.ActivityUtil;
import com.jalnoren.utils.LogUtil;
import com.jalnoren.utils.network.PlaybackTracker;

import java.io.File;
import java.io.IOException;

/**
 * Downloaded APKs live in the app's external files under apk/, named after their package.
 */
public class AppDownloadManager {

    private static final AppDownloadManager INSTANCE = new AppDownloadManager();

    public static AppDownloadManager getInstance() {
        return INSTANCE;
    }

    public File getApkFile(String pkg) {
        return new File(App.getInstance().getExternalFilesDir("apk"), pkg + ".apk");
    }

    /**
     * Downloads link into pkg's APK file on a worker thread, then opens the installer for it.
     */
    public void download(final String link, final String pkg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PlaybackTracker.save(link, getApkFile(pkg), null);
                } catch (IOException e) {
                    LogUtil.logWithTag("AppDownloadManager", pkg + ": " + e);
                    return;
                }
                ActivityUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        installApk(pkg);
                    }
                });
            }
        }, "AppDownloadManager").start();
    }

    /**
     * Opens the system installer for the downloaded APK of pkg.
     */
    public void installApk(String pkg) {
        App app = App.getInstance();
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".apk", getApkFile(pkg));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        app.startActivity(intent);
    }
}
