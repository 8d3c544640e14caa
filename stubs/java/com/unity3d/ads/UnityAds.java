/*
 * Stand-in for the Unity Ads SDK (an outside ad service that is not rebuilt). It fetches and
 * plays no ad: a non-empty game id becomes ready, an empty one reports an error, and show
 * reports start and finish. A ready ad stays ready until an initialisation with an empty id
 * ends. Every callback is posted on the main looper.
 */
package com.unity3d.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class UnityAds {

    public enum FinishState { COMPLETED }

    public enum UnityAdsError { INVALID_ARGUMENT, SHOW_ERROR }

    private static final String PLACEMENT_ID = "default";

    private static IUnityAdsListener listener;
    private static boolean ready;

    private UnityAds() {
    }

    public static void initialize(Context context, final String gameId,
            final IUnityAdsListener adsListener) {
        listener = adsListener;
        post(new Runnable() {
            @Override
            public void run() {
                ready = !TextUtils.isEmpty(gameId);
                if (ready) {
                    adsListener.onUnityAdsReady(PLACEMENT_ID);
                } else {
                    adsListener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "game id is empty");
                }
            }
        });
    }

    public static void show(Context context) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!ready) {
                    listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "no ad is ready");
                    return;
                }
                listener.onUnityAdsStart(PLACEMENT_ID);
                listener.onUnityAdsFinish(PLACEMENT_ID, FinishState.COMPLETED);
            }
        });
    }

    public static boolean isReady() {
        return ready;
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
