/*
 * Stand-in for the Unity Ads SDK's listener (an outside ad service that is not rebuilt): only
 * the callbacks that PluginUnityAds implements.
 */
package com.unity3d.ads;

public interface IUnityAdsListener {

    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState);

    void onUnityAdsError(UnityAds.UnityAdsError error, String message);
}
