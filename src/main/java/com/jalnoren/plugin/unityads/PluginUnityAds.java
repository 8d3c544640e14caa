/*
 * Wraps the UnityAds SDK as an ad plugin: init starts the SDK with a game ID and reports a status,
 * then the SDK's ready and error callbacks and an 8-second timer race to give the listener one
 * ready-or-error result. The shared callbackSent flag, reset by each init, lets only the first of
 * them report. show and isLoaded pass straight through to the SDK.
 */
package com.jalnoren.plugin.unityads;

import android.text.TextUtils;

import com.jalnoren.app.App;
import com.jalnoren.base.BasePlugin;
import com.jalnoren.ad.AdPlugin;
import com.jalnoren.ad.PluginStatusListener;
import com.jalnoren.utils.ActivityUtil;
import com.jalnoren.utils.ConfigUtil;
import com.jalnoren.utils.LogUtil;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

/**
 * UnityAds 广告插件
 */
public class PluginUnityAds extends BasePlugin implements AdPlugin {

    private static final String PLUGIN_NAME = "UnityAds";

    /**
     * Set by init and read later by the timer and the SDK callbacks, which check it for null
     * before use.
     */
    private PluginStatusListener listener;
    /**
     * 标记 ready/error 回调是否已发送，防止重复回调
     */
    private boolean callbackSent = false;

    /**
     * Passes only when the configured key is non-empty; the appKey later given to init is not
     * looked at.
     */
    @Override
    public boolean check() {
        return !TextUtils.isEmpty(getAppKey());
    }

    @Override
    public void init(PluginStatusListener listener, String pid, String appKey, String videoAd) {
        this.listener = listener;
        this.callbackSent = false;

        LogUtil.info("UnityAds init");

        // An empty appKey falls back to the configured key and reports the empty-key status
        // instead of the normal one; if the config is empty too, the SDK still gets an empty ID.
        // listener is called directly here, so it must be non-null.
        String gameId = appKey;
        if (TextUtils.isEmpty(gameId)) {
            gameId = getAppKey();
            listener.onStatus(PLUGIN_NAME, "key为空");
        } else {
            listener.onStatus(PLUGIN_NAME, "正常");
        }

        initializeAds(gameId);
        // The timer is scheduled after initialize and fires 8000 ms after init whether or not the
        // SDK has answered.
        scheduleTimeoutCheck();
    }

    private void scheduleTimeoutCheck() {
        ActivityUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                // At the timeout, a ready SDK with no callback sent yet gives onReady, and
                // anything else not yet reported gives onError. If onUnityAdsReady already fired
                // at, say, 3 s, callbackSent is true and nothing happens.
                if (isLoaded()) {
                    if (!callbackSent && listener != null) {
                        callbackSent = true;
                        listener.onReady(PLUGIN_NAME);
                    }
                } else if (!callbackSent) {
                    // 超时仍未就绪且尚未回调，发送 error
                    callbackSent = true;
                    if (listener != null) {
                        listener.onError(PLUGIN_NAME);
                    }
                }
            }
        }, 8000);
    }

    private void initializeAds(String gameId) {
        UnityAds.initialize(App.getInstance().context, gameId, new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String placementId) {
                LogUtil.info("UnityAds onUnityAdsReady:" + placementId);
                // Only the first ready placement is reported; later placements are just logged.
                if (!callbackSent && listener != null) {
                    listener.onReady(PLUGIN_NAME);
                    callbackSent = true;
                }
            }

            @Override
            public void onUnityAdsStart(String placementId) {
                LogUtil.info("UnityAds onUnityAdsStart:" + placementId);
            }

            @Override
            public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
                LogUtil.info("UnityAds onUnityAdsFinish:" + placementId);
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
                LogUtil.info("UnityAds onUnityAdsError:" + message);
                // An error that comes after ready was sent is only logged, so the listener never
                // sees both.
                if (!callbackSent && listener != null) {
                    listener.onError(PLUGIN_NAME);
                    callbackSent = true;
                }
            }
        });
    }

    @Override
    public void show(String videoAd) {
        // videoAd is ignored; the SDK shows its default placement.
        UnityAds.show(App.getInstance().context);
    }

    @Override
    public boolean isLoaded() {
        // Asks the SDK's global readiness, not any one placement.
        return UnityAds.isReady();
    }

    private String getAppKey() {
        return ConfigUtil.getConfigValue("A38");
    }

}
