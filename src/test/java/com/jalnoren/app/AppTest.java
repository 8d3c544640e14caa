/*
 * Robolectric tests of app-wide services: settings read through ConfigUtil and URLs built by
 * UrlUtil, the screen frame App computes for different device sizes, and the WIFI value posted on
 * RxBus after a connectivity change.
 */
package com.jalnoren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.TextUtils;

import com.jalnoren.utils.ActivityUtil;
import com.jalnoren.utils.ConfigUtil;
import com.jalnoren.utils.NetworkUtils;
import com.jalnoren.utils.RxBus;
import com.jalnoren.utils.UrlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void settingsComeFromTheAssetsFile() {
        // A38 only has to hold some non-empty value, showing the settings file was loaded.
        assertFalse(TextUtils.isEmpty(ConfigUtil.getConfigValue("A38")));
        // The list path is relative, so it is served by the content host.
        assertEquals(ConfigUtil.getConfigValue("content_host") + ConfigUtil.getConfigValue("video_list_path"),
                UrlUtil.buildUrl(App.getInstance().videoListUrl));
        assertEquals("http://127.0.0.1:1/a.json", UrlUtil.buildUrl("http://127.0.0.1:1/a.json"));
    }

    @Test
    @Config(qualifiers = "w2160dp-h1080dp-land-mdpi")
    public void aWideScreenCentresTheDesign() {
        App.ScreenInfo info = App.getScreenInfo();
        assertEquals(2160, info.getScreenWidth());
        assertEquals(1080, info.getScreenHeight());
        // The expected numbers fit a centred 1920 by 1080 frame: (2160 - 1920) / 2 = 120 on each
        // side.
        assertEquals(120, info.getLeftOffset());
        assertEquals(0, info.getTopOffset());
        // scale(100) staying 100 shows no scaling when the height already fits.
        assertEquals(100, ActivityUtil.scale(100));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land-mdpi")
    public void aNarrowScreenScalesTheDesignDown() {
        App.ScreenInfo info = App.getScreenInfo();
        // A 1024 by 768 screen is reported as 1920 by 1440, the same shape widened to 1920, and
        // the extra height is centred: (1440 - 1080) / 2 = 180.
        assertEquals(1920, info.getScreenWidth());
        assertEquals(1440, info.getScreenHeight());
        assertEquals(0, info.getLeftOffset());
        assertEquals(180, info.getTopOffset());
        // scale maps the design width back to the 1024 real pixels.
        assertEquals(1024, ActivityUtil.scale(App.DESIGN_WIDTH));
    }

    @Test
    public void aConnectivityChangeIsPostedUnderWifi() {
        List<Boolean> seen = new ArrayList<>();
        Observable<Boolean> wifi = RxBus.getInstance().register("WIFI", Boolean.class);
        wifi.subscribe(seen::add);
        // The first broadcast reaches the subscriber; after unregister the second must not, so
        // exactly one value, equal to the current Wi-Fi state, is seen.
        App.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        RxBus.getInstance().unregister("WIFI", wifi);
        App.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(NetworkUtils.isWifi()), seen);
    }
}
