package com.jalnoren.manager;

import android.os.SystemClock;

import com.jalnoren.utils.LogUtil;

/**
 * Measures how long a watched screen stays in front: each pause logs the time since the resume.
 */
public class ActivityWatcher {

    private static final ActivityWatcher INSTANCE = new ActivityWatcher();

    private long resumedAt;

    public static ActivityWatcher get() {
        return INSTANCE;
    }

    public void onResume() {
        resumedAt = SystemClock.elapsedRealtime();
    }

    public void onPause() {
        LogUtil.info("ActivityWatcher", "in front " + (SystemClock.elapsedRealtime() - resumedAt) + " ms");
    }
}
