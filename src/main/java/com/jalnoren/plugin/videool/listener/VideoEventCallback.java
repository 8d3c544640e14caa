package com.jalnoren.plugin.videool.listener;

/**
 * What PlaylistPlayer asks of the playlist screen.
 */
public interface VideoEventCallback {

    void showLoading();

    void hideLoading();

    void selectVideo(int index);

    void showPlayError();

    void showNetworkError();

    void playLocalVideo(String path);

    void playOnlineVideo(String url);

    /** Mobile data before playing an item (dialog 9003). */
    void showMobileNetworkTip();

    /** Mobile data on retry (dialog 9004). */
    void showMobileNetworkDialog();

    void showNoNetwork();

    void onNoWifi();

    /** The last item of an album has played. */
    void onAlbumFinished();
}
