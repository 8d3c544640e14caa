package com.jalnoren.ad;

/**
 * Handed in by the game to learn how an ad plug-in's start went.
 */
public interface PluginStatusListener {

    void onStatus(String pluginName, String status);

    void onReady(String pluginName);

    void onError(String pluginName);
}
