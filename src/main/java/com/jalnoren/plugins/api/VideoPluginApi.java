package com.jalnoren.plugins.api;

/**
 * What the game calls on the video plug-in.
 */
public interface VideoPluginApi {

    void playVideoList(String url, String iqiyiId, String videoType, String backPath, String rightButtonPath);

    void playSpecifiedCategoryVideoList(String iqyUrl, String category);
}
