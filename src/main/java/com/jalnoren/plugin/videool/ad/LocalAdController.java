/*
 * Drives a locally configured promotional ad on the video screen. The ad config cached under slot
 * 13 is parsed into a bean on first use, showAd decides whether to show it, and the image and app
 * key go to the callback. While the ad is shown, a handler asks the callback to play a small scale
 * pulse every ten seconds. A click is routed by the app's install or download state and by network
 * type to launching the app, installing a downloaded package, opening the ad link, or telling the
 * callback about mobile or missing network, and each outcome is sent to analytics.
 */
package com.jalnoren.plugin.videool.ad;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.jalnoren.analytics.Analytics;
import com.jalnoren.app.App;
import com.jalnoren.bean.LocalADBean;
import com.jalnoren.utils.AdJumpUtils;
import com.jalnoren.utils.AdUtils;
import com.jalnoren.utils.AppInstallChecker;
import com.jalnoren.utils.LogUtil;
import com.jalnoren.utils.NetworkUtils;
import com.jalnoren.utils.PermissionUtils;
import com.jalnoren.utils.download.AppDownloadManager;
import com.jalnoren.plugin.videool.listener.VideoAnimationCallback;
import com.jalnoren.plugins.helper.CacheUtils;
import com.google.gson.Gson;

public class LocalAdController {

    /**
     * Parsed ad config, kept after the first non-empty read; while the cache holds no config it
     * stays null and loadAdBean reads the cache again on each call.
     */
    private LocalADBean adBean;

    public LocalAdController(VideoAnimationCallback callback) {
        this.callback = callback;
    }

    private VideoAnimationCallback callback;


    /**
     * Created lazily by getPulseHandler; showAd and stopPulse touch it only once it exists.
     */
    private PulseHandler pulseHandler;

    /**
     * Uses Handler's no-argument constructor, so it is bound to the Looper of the thread that
     * first calls getPulseHandler; it posts itself as the Runnable, so a single queue entry drives
     * the repeating pulse.
     */
    private class PulseHandler extends Handler implements Runnable {

        ScaleAnimation scaleAnimation;

        public void stop() {
            // A null token removes every pending run of this handler, which ends the ten-second
            // loop.
            removeCallbacksAndMessages(null);
        }

        public void start() {
            // Clearing first keeps repeated start calls from stacking several loops.
            removeCallbacksAndMessages(null);
            if (scaleAnimation == null) {
                // Grows to 105% around the horizontal centre and bottom edge; at 100 ms per cycle
                // with 2 repeats, one pulse lasts about 300 ms.
                scaleAnimation = new ScaleAnimation(1.0f, 1.05f, 1.0f, 1.05f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1);
                scaleAnimation.setDuration(100);
                scaleAnimation.setRepeatCount(2);
            }
            post(this);
        }

        @Override
        public void run() {
            // Re-posts itself before notifying, so the loop keeps running every 10,000 ms until
            // stop; the first run follows right after start's post.
            postDelayed(this, 10000);
            callback.onScaleAnimation(scaleAnimation);
        }
    }


    /**
     * Returns null while no config is cached; hasAdData checks for that before showAd uses the
     * bean.
     */
    private LocalADBean loadAdBean() {
        if (adBean == null) {
            String adConfigJson = CacheUtils.getAdConfig(13);
            LogUtil.d("getLocalADBean :" + adConfigJson);
            if (!TextUtils.isEmpty(adConfigJson)) {
                adBean = new Gson().fromJson(adConfigJson, LocalADBean.class);
            }
        }
        return adBean;
    }


    /**
     * 点击广告，如果已安装，跳转到对应的游戏，如果未安装，下载游戏
     */
    public void launchOrInstall(Activity activity) {
        // The install state of the app key picks the branch: installed opens the app or the link,
        // downloaded installs the package, otherwise the network type decides.
        String appKey = loadAdBean().getAppKey();
        if (AppInstallChecker.isInstalled(appKey)) {//该包已安装
            if (AppInstallChecker.isRecommendApp(appKey)) {
                launchRecommendApp(activity);//启动推荐应用
            } else {
                openAdLink();
            }
            reportAdEvent("打开");
        } else {
            if (AppInstallChecker.isDownloaded(appKey)) {
                AppDownloadManager.getInstance().installApk(appKey);
                reportAdEvent("安装");
            } else {//未安装且未下载
                // The reported label only tells a channel jump from a direct download; the network
                // handling below runs in both cases.
                if (AdJumpUtils.isChannelJump()) {
                    reportAdEvent("跳转渠道");
                } else {
                    reportAdEvent("下载");
                }
                if (NetworkUtils.isWifi()) {//WIFI直接下载
                    openAdLink();
                } else if (NetworkUtils.isMobileNetwork()) {//数据网络轻提示
                    callback.onMobileNetworkTip();
                } else {  //无网络，展示无网状态
                    callback.onNoNetwork();
                }
            }
        }
    }

    public void openAdLink() {
        // The fourth argument joins slot 13, the network label and the ad id with '|', e.g.
        // "13|wifi|42" for ad id 42 on Wi-Fi; adBean is read directly because the loadAdBean calls
        // earlier in this argument list have already filled it.
        AdJumpUtils.jump(loadAdBean().getAppLink(), loadAdBean().getAppKey(), loadAdBean().getAppName(), "13|" + getNetworkLabel() + "|" + adBean.getAdId(), 1);
    }

    private String getNetworkLabel() {
        // Any state other than Wi-Fi, including no network, is labelled as mobile data here,
        // whereas reportNetworkState has a third label.
        return NetworkUtils.isWifi() ? "wifi" : "数据网络";
    }


    /**
     * 启动推荐应用
     */
    private void launchRecommendApp(Activity activity) {
        // Does nothing when the recommendation app is absent; versions above 353 are started at
        // their home activity with extra type "4", while older versions go through the generic
        // launch.
        if (AppInstallChecker.isInstalled("com.sinyee.jalnoren.recommendapp")) {
            if (AppInstallChecker.getVersionCode("com.sinyee.jalnoren.recommendapp") > 353) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                Bundle bundle = new Bundle();
                bundle.putString("type", "4");
                intent.putExtras(bundle);
                ComponentName cn = new ComponentName("com.sinyee.jalnoren.recommendapp", "com.sinyee.jalnoren.recommendapp.home.ui.HomeActivity");
                intent.setComponent(cn);
                activity.startActivity(intent);
            } else {
                AppInstallChecker.launchApp("com.sinyee.jalnoren.recommendapp", false);
            }
        }
    }

    /**
     * 判断是否满足展示广告的条件
     */
    private boolean isAdAllowed() {
        // Returns true if any of these holds: promotion is enabled, write-storage permission is
        // missing, or the channel name starts with "T". Network availability is only logged.
        boolean permission = PermissionUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean promotionEnabled = AdUtils.isPromotionEnabled();
        boolean noPermission = !permission;
        boolean tChannel = App.get().channel.startsWith("T");
        LogUtil.i("a,b,c,d = " + promotionEnabled + noPermission + tChannel + NetworkUtils.isNetworkAvailable());
        if (promotionEnabled || noPermission || tChannel) {
            return true;
        }
        return false;
    }

    private PulseHandler getPulseHandler() {
        if (pulseHandler == null) {
            pulseHandler = new PulseHandler();
        }
        return pulseHandler;
    }


    /**
     * Start is safe to call repeatedly because PulseHandler.start clears pending runs before
     * posting, so only one pulse loop is ever queued.
     */
    public void showAd() {
        if (isAdAllowed() && hasAdData()) {
            getPulseHandler().start();
            callback.onResult(loadAdBean().getImage(), loadAdBean().getAppKey());
            //上报网络/广告出现
            reportAdOnce();
        } else {
            // Hiding also stops the pulse so no scale callbacks arrive for a hidden ad.
            callback.onHideAd();
            if (pulseHandler!=null){
                pulseHandler.stop();
            }
            return;
        }
        if (pulseHandler != null) {
            pulseHandler.start();
        }
    }

    /**
     * 有广告数据
     */
    private boolean hasAdData() {
        // Needs a config plus one of: the app installed, any network, or the package already
        // downloaded, so the ad can still show offline when it can be launched or installed.
        return loadAdBean() != null && (AppInstallChecker.isInstalled(loadAdBean().getAppKey()) || NetworkUtils.isNetworkAvailable() || AppInstallChecker
                .isDownloaded(loadAdBean().getAppKey()));
    }

    /**
     * 上报一次
     */
    private void reportAdOnce() {
        // hasReported is per instance: the first showAd that passes sends the network-state and
        // exposure events, and later calls send nothing.
        if (hasReported) return;
        hasReported = true;
        //上报网络
        reportNetworkState();
        if (adBean != null && !TextUtils.isEmpty(adBean.getAppKey())) {
            //上报广告出现
            String result = AdUtils.getAdReportParams(adBean.getAppKey());
            Analytics.getInstance().sendEvent("163AD3AC9FE1F664283433F459FEADEA", result);
            //广告展示(label)
            Analytics.getInstance().sendEventWithLabel("36CD6395-C926-1BC5-4B6F-29C70617AEFD", adBean.getAppKey(), "");
        }
    }

    private boolean hasReported;

    /**
     * 统计口径：
     * appKey 包名
     * result  比如打开，下载
     */
    private void reportAdEvent(String result) {
        //上报广告事件
        Analytics.getInstance().sendEvent("E3D67021E198646077BE9AF672A7B268", result);
        //统计广告点击(label)
        Analytics.getInstance().sendEventWithLabel("12559D1C-2BCB-2A6E-ADFA-62617AEFFCDD", adBean.getAppKey(), "");
        Analytics.getInstance().sendCustomEvent("ZMT007", adBean.getAppKey(), result, "");
        //广告点击结果 (label)
        Analytics.getInstance().sendEventWithLabel("591CCDEC-D57E-E2B7-6DF4-21D282C874B7", result, "");
    }

    private void reportNetworkState() {
        // Uses three labels, unlike getNetworkLabel, so offline exposure is reported separately.
        String netWork = "";
        if (NetworkUtils.isWifi()) {
            netWork = "wifi";
        } else if (NetworkUtils.isMobileNetwork()) {
            netWork = "数据网络";
        } else {
            netWork = "无网络";
        }
        Analytics.getInstance().sendEvent("4DACB8FE915E07B461359C0FC0ED65C4", netWork);
    }


    private void cleanup() {

    }

    /**
     * Stops the loop but keeps the handler, so a later showAd restarts the same instance.
     */
    public void stopPulse() {
        if (pulseHandler!=null){
            pulseHandler.stop();
        }
    }
}
