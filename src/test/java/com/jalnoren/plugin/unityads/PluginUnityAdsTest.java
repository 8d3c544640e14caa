/*
 * Tests PluginUnityAds against the Unity Ads SDK under Robolectric, recording listener callbacks
 * as strings. The main looper is driven by hand: idle runs posted work, passTimeout advances 8100
 * ms, and silenceSdk removes the head message so the SDK's answer never arrives. Cases cover the
 * configured key, an empty key, showing a loaded ad and an SDK that stays silent until the
 * timeout.
 */
package com.jalnoren.plugin.unityads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.jalnoren.ad.PluginStatusListener;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginUnityAdsTest {

    /**
     * Expected event strings, built the same way the listener formats them.
     */
    private static final String READY = "ready UnityAds";
    private static final String ERROR = "error UnityAds";
    private static final String NORMAL = "status UnityAds 正常";

    private final PluginUnityAds plugin = new PluginUnityAds();
    private final List<String> events = new ArrayList<>();
    private final PluginStatusListener listener = new PluginStatusListener() {
        @Override
        public void onStatus(String name, String status) {
            events.add("status " + name + " " + status);
        }

        @Override
        public void onReady(String name) {
            events.add("ready " + name);
        }

        @Override
        public void onError(String name) {
            events.add("error " + name);
        }
    };

    private void init(String appKey) {
        plugin.init(listener, "pid", appKey, "video");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void passTimeout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8100));
    }

    /** Drops the answer the SDK has posted, as if it stayed silent. */
    private static void silenceSdk() {
        // Reads the looper's private head message by reflection, assuming the SDK's answer is the
        // first one queued.
        Message head = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        // Removing by target and callback takes that runnable out of the queue.
        head.getTarget().removeCallbacks(head.getCallback());
    }

    @Test
    public void checkIsTrueForTheConfiguredKey() {
        assertTrue(plugin.check());
    }

    @Test
    public void givenKeyReportsNormalAndOneReadyOnly() {
        init("game-1");
        idle();
        assertEquals(Arrays.asList(NORMAL, READY), events);
        // No further event after the timeout, so ready is reported only once.
        passTimeout();
        assertEquals(Arrays.asList(NORMAL, READY), events);
    }

    @Test
    public void emptyKeyReportsItAndFallsBackToTheConfiguredKey() {
        // An empty key reports its own status, and the plugin still reaches ready after the
        // timeout.
        init("");
        passTimeout();
        assertEquals(Arrays.asList("status UnityAds key为空", READY), events);
    }

    @Test
    public void showPlaysTheLoadedAd() {
        init("game-1");
        idle();
        assertTrue(plugin.isLoaded());
        // Cleared so that only log lines produced by show are checked.
        ShadowLog.clear();
        plugin.show("video");
        idle();
        String logs = ShadowLog.getLogs().toString();
        assertTrue(logs, logs.contains("onUnityAdsStart") && logs.contains("onUnityAdsFinish"));
    }

    @Test
    public void silentSdkGetsErrorAfterTimeoutThenReadyOnceAnAdIsLoaded() {
        UnityAds.initialize(RuntimeEnvironment.getApplication(), "", new IUnityAdsListener() {
            public void onUnityAdsReady(String placementId) { }
            public void onUnityAdsStart(String placementId) { }
            public void onUnityAdsFinish(String placementId, UnityAds.FinishState state) { }
            public void onUnityAdsError(UnityAds.UnityAdsError error, String message) { }
        });
        idle();
        init("game-1");
        silenceSdk();
        passTimeout();
        // With the answer dropped, the timeout turns into an error after the normal status.
        assertEquals(Arrays.asList(NORMAL, ERROR), events);

        // A second init whose answer arrives reports ready; a third, silenced again, now ends in
        // ready instead of error because an ad is loaded by then.
        init("game-1");
        idle();
        init("game-1");
        silenceSdk();
        passTimeout();
        assertEquals(Arrays.asList(NORMAL, ERROR, NORMAL, READY, NORMAL, READY), events);
    }
}
