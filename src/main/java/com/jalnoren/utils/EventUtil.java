/*
 * Forwards plug-in events to one listener held in a static field; each event is logged first, and
 * with no listener set it is only logged. A new listener replaces the old.
 */
package com.jalnoren.utils;

/**
 * Hands plug-in events to the game, which sets the listener.
 */
public class EventUtil {

    public interface EventListener {
        void onEvent(String type, String name, String value);
    }

    private static EventListener listener;

    public static void setListener(EventListener eventListener) {
        listener = eventListener;
    }

    public static void sendEvent(String type, String name, String value) {
        LogUtil.info("EventUtil", type + " " + name + " " + value);
        if (listener != null) {
            listener.onEvent(type, name, value);
        }
    }
}
