/*
 * The application object, stored in a static field when onCreate runs. It reads the screen's sides
 * and orientation at start and again on each configuration change. It records the resumed activity
 * through lifecycle callbacks, and on each connectivity broadcast it posts the network state to
 * RxBus under "WIFI". ScreenInfo turns the stored sides into the scale and offsets the layout
 * helpers use.
 */
package com.jalnoren.app;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.jalnoren.utils.ConfigUtil;
import com.jalnoren.utils.NetworkUtils;
import com.jalnoren.utils.RxBus;
import com.jalnoren.utils.network.PlaybackTracker;

/**
 * The application: holds the shared state of the plug-ins, the screen sizes and the resumed
 * activity, and tells listeners under "WIFI" when connectivity changes.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Design size the screens are laid out for.
     */
    public static final int DESIGN_WIDTH = 1920;
    public static final int DESIGN_HEIGHT = 1080;

    /**
     * Set in onCreate, so getInstance() and get() return null until then.
     */
    private static App instance;

    public Context context;
    public long lastPlayTime;
    public boolean videoPlaying;
    public String videoListUrl;
    public int shortSide;
    public int longSide;
    public boolean landscape;
    public String channel = "";

    private Activity currentActivity;

    public static App getInstance() {
        return instance;
    }

    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = this;
        readScreen(getResources().getConfiguration());
        videoListUrl = ConfigUtil.getConfigValue("video_list_path");
        String configChannel = ConfigUtil.getConfigValue("channel");
        // A missing channel setting keeps the empty default rather than null.
        if (configChannel != null) {
            channel = configChannel;
        }
        registerActivityLifecycleCallbacks(this);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                RxBus.getInstance().post("WIFI", NetworkUtils.isWifi());
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        readScreen(newConfig);
    }

    private void readScreen(Configuration config) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Taking the min and max makes the stored sides the same in either orientation; only
        // landscape reflects the current orientation.
        shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        longSide = Math.max(dm.widthPixels, dm.heightPixels);
        landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static ScreenInfo getScreenInfo() {
        // The long side is always passed as the width, so the fit is computed for landscape.
        return new ScreenInfo(instance.longSide, instance.shortSide);
    }

    /**
     * The most recently resumed activity that is not destroyed yet, or null.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setVideoState(boolean playing) {
        videoPlaying = playing;
    }

    /**
     * The video screen is gone: nothing plays and its caching download ends.
     */
    public void releaseVideo() {
        videoPlaying = false;
        PlaybackTracker.getInstance().release();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // A screen destroyed after another one was resumed leaves the newer one current.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * The 1920x1080 design space fitted into the landscape screen: the screen's size and the
     * design's offsets are in design units, so 2160x1080 px gives width 2160 and left offset 120.
     */
    public static class ScreenInfo {
        private final float scale;
        private final int width;
        private final int height;

        ScreenInfo(int screenWidth, int screenHeight) {
            // The smaller ratio fits the whole design on screen: 1440x1080 gives min(0.75, 1.0) =
            // 0.75, so the screen is 1920 by 1440 design units.
            scale = Math.min(screenWidth / (float) DESIGN_WIDTH, screenHeight / (float) DESIGN_HEIGHT);
            width = Math.round(screenWidth / scale);
            height = Math.round(screenHeight / scale);
        }

        /**
         * Pixels for a length in design units.
         */
        public int scale(float designValue) {
            // At scale 0.75, 100 design units come out as 75 pixels.
            return Math.round(designValue * scale);
        }

        public int getLeftOffset() {
            return (width - DESIGN_WIDTH) / 2;
        }

        public int getTopOffset() {
            // The leftover design units are split evenly, so 1920x1440 gives a top offset of 180;
            // integer division drops an odd unit.
            return (height - DESIGN_HEIGHT) / 2;
        }

        public int getScreenWidth() {
            return width;
        }

        public int getScreenHeight() {
            return height;
        }
    }
}
