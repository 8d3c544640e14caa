/*
 * Checks LocalAdController, which shows and acts on a locally configured recommendation ad. Each
 * VideoAnimationCallback call it makes is recorded, and the tests assert on those calls under
 * Robolectric. The first test expects the ad to stay hidden until a config is cached for position
 * 13, to show with a scale animation once a config is cached, to hide again after storage
 * permission is granted unless the channel is "T01", and to hide with no network. The second test
 * expects a tap to warn on mobile data or no network, and on Wi-Fi to download, install or launch
 * depending on the device.
 */
package com.jalnoren.plugin.videool.ad;

import static com.jalnoren.plugin.videool.Online.MOBILE;
import static com.jalnoren.plugin.videool.Online.NONE;
import static com.jalnoren.plugin.videool.Online.WIFI;
import static com.jalnoren.plugin.videool.Online.await;
import static com.jalnoren.plugin.videool.Online.freshFileProvider;
import static com.jalnoren.plugin.videool.Online.network;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.jalnoren.app.App;
import com.jalnoren.plugin.videool.Online;
import com.jalnoren.plugin.videool.listener.VideoAnimationCallback;
import com.jalnoren.plugins.helper.CacheUtils;
import com.jalnoren.utils.download.AppDownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalAdControllerTest {

    /**
     * This is the package the cached config names; the tap test looks for its apk file and later
     * registers it as installed.
     */
    private static final String APP = "com.demo.app";

    private final List<String> calls = new ArrayList<>();
    /**
     * Each callback is appended to calls as a string such as "onHideAd" or "onResult /rec.png",
     * and every assertion reads those strings.
     */
    private final LocalAdController controller = new LocalAdController(Online.recorder(VideoAnimationCallback.class, calls));

    private void config() {
        CacheUtils.putAdConfig(13, "{adId:7,appKey:'" + APP + "',appLink:'http://127.0.0.1:1/app',appName:Demo,image:'/rec.png'}");
    }

    /**
     * Clears calls first so that index 0 is the first callback of this showAd, and idles the main
     * looper so that work posted there has run before the list is read.
     */
    private String shown() {
        calls.clear();
        controller.showAd();
        shadowOf(Looper.getMainLooper()).idle();
        return calls.get(0);
    }

    @Test
    public void recommendShowsWithItsPulseOnlyWhenAllowedAndUsable() {
        network(WIFI);
        assertEquals("onHideAd", shown());
        config();
        assertEquals("onResult /rec.png", shown());
        assertTrue(calls.get(1).startsWith("onScaleAnimation"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Counting onResult and the animation call, the list must hold exactly three calls after
        // 10 s of looper time.
        assertEquals(3, calls.size());

        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("onHideAd", shown());
        App.getInstance().channel = "T01";
        assertEquals("onResult /rec.png", shown());
        network(NONE);
        assertEquals("onHideAd", shown());
    }

    @Test
    public void aTapLaunchesInstallsDownloadsAsksOrSaysNoNetwork() throws Exception {
        config();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        network(MOBILE);
        controller.launchOrInstall(activity);
        network(NONE);
        controller.launchOrInstall(activity);
        assertEquals(List.of("onMobileNetworkTip", "onNoNetwork"), calls);

        network(WIFI);
        assertNull(tap(activity));
        assertTrue(await(() -> !ShadowLog.getLogsForTag("AppDownloadManager").isEmpty()));
        // Once AppDownloadManager has logged, the download's target folder must still be empty.
        assertEquals(0, AppDownloadManager.getInstance().getApkFile(APP).getParentFile().list().length);
        assertNull(shadowOf(App.getInstance()).getNextStartedActivity());

        freshFileProvider();
        AppDownloadManager.getInstance().getApkFile(APP).createNewFile();
        // An empty file at the apk path is enough for the tap to start an install intent typed as
        // an Android package archive.
        assertEquals("application/vnd.android.package-archive", tap(activity).getType());

        ShadowPackageManager pm = shadowOf(App.getInstance().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = APP;
        pm.installPackage(info);
        ComponentName main = new ComponentName(APP, APP + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        // The apk file still exists here, so an installed package with a MAIN/LAUNCHER activity
        // wins over the install, and the tap now starts that package.
        assertEquals(APP, tap(activity).getComponent().getPackageName());
    }

    private Intent tap(Activity activity) {
        controller.launchOrInstall(activity);
        // Null when the tap started no activity.
        return shadowOf(App.getInstance()).getNextStartedActivity();
    }
}
