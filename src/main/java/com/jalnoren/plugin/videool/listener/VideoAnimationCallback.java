package com.jalnoren.plugin.videool.listener;

import android.view.animation.ScaleAnimation;

/**
 * What LocalAdController asks of the screen that shows the recommend button.
 */
public interface VideoAnimationCallback {

    void onScaleAnimation(ScaleAnimation scaleAnimation);

    /** Shows the button with its image; groupId is the ad's app key. */
    void onResult(String recommendImage, String groupId);

    void onHideAd();

    /** A tap on mobile data asks first (dialog 8412). */
    void onMobileNetworkTip();

    void onNoNetwork();
}
