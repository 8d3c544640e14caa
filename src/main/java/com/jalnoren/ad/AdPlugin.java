package com.jalnoren.ad;

/**
 * What the game calls on an ad plug-in.
 */
public interface AdPlugin {

    boolean check();

    void init(PluginStatusListener listener, String pid, String appKey, String videoAd);

    void show(String videoAd);

    boolean isLoaded();
}
