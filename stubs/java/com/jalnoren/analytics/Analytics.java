/*
 * Formats each event as its id followed by " | "-separated values and logs it under the tag
 * "Analytics"; every other method funnels into sendEvent.
 */
package com.jalnoren.analytics;

import com.jalnoren.utils.LogUtil;

/**
 * Stand-in for the statistics service, which is not rebuilt: each event goes to the log under the
 * tag "Analytics" as its id and values.
 */
public class Analytics {

    private static final Analytics INSTANCE = new Analytics();

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public static Analytics get() {
        return INSTANCE;
    }

    public void sendEvent(String eventId, Object... values) {
        StringBuilder sb = new StringBuilder(eventId);
        for (Object value : values) {
            sb.append(" | ").append(value);
        }
        LogUtil.info("Analytics", sb.toString());
    }

    public void sendEventWithParam(String eventId, String param) { sendEvent(eventId, param); }

    public void sendEventWithValue(String eventId, String value, String adId, boolean ad) { sendEvent(eventId, value, adId, ad); }

    public void sendEventWithLabel(String eventId, String label, String value) { sendEvent(eventId, label, value); }

    public void sendCustomEvent(String eventId, String key, String value, String extra) { sendEvent(eventId, key, value, extra); }

    public void recordEvent(String eventId) { sendEvent(eventId); }

    public void trackEvent(String eventId, String... values) { sendEvent(eventId, (Object[]) values); }
}
