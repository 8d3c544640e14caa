/*
 * Requests a tracking URL on a new thread per call and logs the response code or the exception.
 * The body is never read; calling getResponseCode() is what sends the request. Nothing is retried,
 * and report() returns before the request completes.
 */
package com.jalnoren.tracker;

import com.jalnoren.utils.LogUtil;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reports ad impressions and clicks by requesting their tracking URLs in the background.
 */
public class TrackerManager {

    private static final TrackerManager INSTANCE = new TrackerManager();

    public static TrackerManager get() {
        return INSTANCE;
    }

    public void report(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    LogUtil.info("TrackerManager", url + " " + conn.getResponseCode());
                } catch (Exception e) {
                    LogUtil.logWithTag("TrackerManager", url + " " + e);
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        }, "TrackerManager").start();
    }
}
