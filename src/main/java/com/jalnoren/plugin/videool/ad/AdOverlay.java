/*
 * Shows pre-roll and pause ads over a video player, using material described by a cached ad
 * configuration. show() calls loadAd("3") to pick the background and pre-roll material, stops or
 * plays the host player to match, then lays out the pre-roll views and starts a Countdown whose
 * last tick hides the pre-roll and calls host.resume(). It also lays out the pause views, which
 * refreshPause and showPauseAd later fill after reloading with position "2". Local ads read image
 * and mp3 paths from paster folders; third-party ads fetch their image and landing link
 * asynchronously and replace the views' content when the callbacks return. Materials, views, the
 * audio player and the remaining seconds are shared fields, so setClickListener and the pause
 * methods need show() to have run first.
 */
package com.jalnoren.plugin.videool.ad;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnoren.analytics.Analytics;
import com.jalnoren.app.App;
import com.jalnoren.base.BaseActivity;
import com.jalnoren.bean.LocalADBean;
import com.jalnoren.bean.MaterialBean;
import com.jalnoren.bean.ThirdPartyADBean;
import com.jalnoren.feature.event.StatsEvent;
import com.jalnoren.network.ApiClient;
import com.jalnoren.plugin.videool.R;
import com.jalnoren.plugin.videool.player.PlayerControl;
import com.jalnoren.plugins.helper.CacheUtils;
import com.jalnoren.tracker.TrackerManager;
import com.jalnoren.utils.AdJumpUtils;
import com.jalnoren.utils.AdUtils;
import com.jalnoren.utils.ActivityUtil;
import com.jalnoren.utils.AppInstallChecker;
import com.jalnoren.utils.BitmapUtils;
import com.jalnoren.utils.LogUtil;
import com.jalnoren.utils.NetworkUtils;
import com.jalnoren.utils.ToastUtils;
import com.jalnoren.utils.download.AppDownloadManager;
import com.jalnoren.widgets.BBRoundImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Drives the pre-roll and pause ads over the video player. It loads material from the ad cache,
 * lays out the views, runs the pre-roll countdown and audio, and reports exposures and clicks.
 */
public class AdOverlay {

    private String logTag = "MV界面广告";

    private BaseActivity activity;

    /**
     * Player whose play, stop, resume and isPlaying calls the overlay drives; the countdown's last
     * tick resumes it.
     */
    private PlayerControl host;

    /**
     * Screen size in the same units that activity.adjustSize and adjustLayoutSize take for the
     * layout math below.
     */
    private float screenWidth;

    private float screenHeight;

    private RelativeLayout preLayout;

    private ImageView preImage;

    private TextView preAdTip;

    private TextView preTime;

    private RelativeLayout pauseLayout;

    private BBRoundImageView pauseImage;

    private RelativeLayout pauseFrame;

    private TextView pauseAdTip;

    private ImageView pauseClose;

    /**
     * At most one player exists, because playAudio releases any previous one before creating
     * another.
     */
    private MediaPlayer audioPlayer;

    /**
     * Parsed configuration from the last loadAd; it stays null when there is no network or the
     * cache is empty.
     */
    private LocalADBean localAd;

    /**
     * Material slots filled by loadAd from the material's position code: "3" background, "1"
     * pre-roll, "2" pause.
     */
    private MaterialBean bgMaterial;

    private MaterialBean preMaterial;

    private MaterialBean pauseMaterial;

    /**
     * Third-party responses kept so reportClick can send their click tracking URLs.
     */
    private ThirdPartyADBean preThirdAd;

    private ThirdPartyADBean pauseThirdAd;

    /**
     * App-type material from the last click, kept so openClickedAd can act on it later.
     */
    private MaterialBean clickedMaterial;

    private final int tickMillis = 1000;

    /**
     * Seconds used when the pre-roll material has no duration or "0".
     */
    private String defaultDuration = "5";

    private float remainingSeconds;

    /**
     * Non-null only while a pre-roll countdown is running; the last tick sets it back to null.
     */
    private Countdown countdown;

    /**
     * Only stores its arguments; no views are looked up until show().
     */
    public AdOverlay(PlayerControl host, BaseActivity activity, float screenWidth, float screenHeight) {
        this.host = host;
        this.activity = activity;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    /**
     * 加载广告素材
     */
    private void loadAd(String position) {
        // Every slot is cleared first, so an early return below leaves no material from a previous
        // call.
        localAd = null;
        bgMaterial = null;
        preMaterial = null;
        pauseMaterial = null;
        // Without a network nothing is shown at all, not even local files.
        if (!NetworkUtils.isNetworkAvailable()) {
            return;
        }
        // Same slot id 16 that is passed to AdJumpUtils and used as the prefix in buildAdPosition.
        String adConfigJson = CacheUtils.getAdConfig(16);
        if (TextUtils.isEmpty(adConfigJson)) {
            return;
        }
        Gson gson = new Gson();
        localAd = gson.fromJson(adConfigJson, LocalADBean.class);

        // 第三方广告仅在 WiFi 下展示
        if (AdUtils.isThirdPartyAd(localAd.getAdType()) && !NetworkUtils.isWifi()) {
            return;
        }
        // Later entries overwrite earlier ones, so the last non-empty material for each slot wins.
        // Position "3" fills both background and pre-roll; position "2" fills only the pause slot.
        for (MaterialBean material : localAd.getMvMaterialList()) {

            if (isMaterialEmpty(material)) {
                continue;
            }
            if ("3".equals(material.getPosition()) && "3".equals(position)) {
                //背景（前广告中匹配）
                bgMaterial = material;
            } else if ("1".equals(material.getPosition()) && "3".equals(position)) {
                //前广告
                preMaterial = material;
            } else if ("2".equals(material.getPosition()) && "2".equals(position)) {
                //暂停广告
                pauseMaterial = material;
            }
        }

        // Only the adType "ad" is treated as local; any other type goes to the third-party
        // request.
        if ("ad".equals(localAd.getAdType())) {
            applyLocalPasters(position);
        } else {
            requestThirdAd(position);
        }
    }

    /**
     * A local material needs a file name, while a third-party material needs a request URL; either
     * one missing skips the entry.
     */
    private boolean isMaterialEmpty(MaterialBean material) {
        if ("ad".equals(localAd.getAdType())) {
            return TextUtils.isEmpty(material.getFileName());
        } else {
            return TextUtils.isEmpty(material.getThirdAdUrl());
        }
    }

    /**
     * 应用本地广告素材
     */
    private void applyLocalPasters(String position) {
        // The pre-roll branch accepts "1" as well, though loadAd is called only with "3" or "2".
        if ("3".equals(position) || "1".equals(position)) {
            if (bgMaterial != null) {
                String folderPath = localAd.getFolderPath();
                folderPath += "/bg_paster";
                // findPasterFiles returns empty strings for files it cannot find, so the
                // background image may be set to "".
                String[] pasters = findPasterFiles(folderPath);
                bgMaterial.setImage(pasters[0]);
            }
            if (preMaterial != null) {
                String folderPath = localAd.getFolderPath();
                folderPath += "/pre_paster";
                String[] pasters = findPasterFiles(folderPath);
                preMaterial.setImage(pasters[0]);
                preMaterial.setAudio(pasters[1]);
            }
        } else if ("2".equals(position) && pauseMaterial != null) {
            String folderPath = localAd.getFolderPath();
            folderPath += "/pause_paster";
            String[] pasters = findPasterFiles(folderPath);
            pauseMaterial.setImage(pasters[0]);
            pauseMaterial.setAudio(pasters[1]);
        }
    }

    /**
     * Returns {image, audio}, each defaulting to "". When several files match, the last one listed
     * wins. Matching is a substring test on the name, not an extension check: "/bg_png.webp" would
     * still count as an image.
     */
    private String[] findPasterFiles(String folderPath) {
        String[] pasters = new String[]{"", ""};
        File file = new File(folderPath);
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files.length > 0) {
                for (File fd : files) {
                    String path = fd.getAbsolutePath();
                    // The substring starts at the last slash, so the name keeps its leading "/".
                    String fileName = path.substring(path.lastIndexOf("/"));
                    if (fileName.contains("png") || fileName.contains("jpg")) {
                        pasters[0] = path;
                    }
                    if (fileName.contains("mp3")) {
                        pasters[1] = path;
                    }
                }
            }
        }
        return pasters;
    }

    /**
     * 请求广告素材
     */
    private void requestThirdAd(String position) {
        // The pre-roll request is always tagged "1", even when called with "3", so applyThirdAd
        // writes the pre-roll fields.
        if ("3".equals(position) || "1".equals(position)) {
            if (preMaterial != null) {
                //前广告
                String url = preMaterial.getThirdAdUrl();
                fetchThirdAd("1", url);
            }
        } else if ("2".equals(position) && pauseMaterial != null) {
            //暂停广告
            String url = pauseMaterial.getThirdAdUrl();
            fetchThirdAd(position, url);
        }
    }

    private void fetchThirdAd(final String position, String url) {
        ApiClient.get().getThirdPartyAd(url).enqueue(new Callback<ThirdPartyADBean>() {
            @Override
            public void onResponse(Call<ThirdPartyADBean> call, Response<ThirdPartyADBean> response) {
                // Exceptions from applyThirdAd, for example from an empty image list, are printed
                // and swallowed, which leaves the default or blank image in place.
                try {
                    ThirdPartyADBean thirdPartyADBean = response.body();
                    if (thirdPartyADBean != null) {
                        applyThirdAd(position, thirdPartyADBean);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ThirdPartyADBean> call, Throwable t) {
                // Clearing the slot makes onMaterialClick ignore later taps; views already shown
                // are left as they are.
                clearThirdAd(position);
            }
        });
    }

    /**
     * Takes the first image and the landing page, loads the image with Glide and reports the
     * impression. Position "1" fills the pre-roll slot and position "2" fills the pause slot.
     */
    private void applyThirdAd(String position, ThirdPartyADBean thirdPartyADBean) {
        if ("1".equals(position)) {
            preThirdAd = thirdPartyADBean;
            preMaterial.setImage(thirdPartyADBean.getImg().get(0));
            preMaterial.setOpenUrl(thirdPartyADBean.getLp());
            loadPreImage();
            reportThirdImpression(thirdPartyADBean);
        } else if ("2".equals(position)) {
            pauseThirdAd = thirdPartyADBean;
            pauseMaterial.setImage(thirdPartyADBean.getImg().get(0));
            pauseMaterial.setOpenUrl(thirdPartyADBean.getLp());
            loadPauseImage();
            reportPauseThirdImpression(thirdPartyADBean);
        }
    }

    private void clearThirdAd(String position) {
        if ("1".equals(position)) {
            preMaterial = null;
        } else if ("2".equals(position)) {
            pauseMaterial = null;
        }
    }

    /**
     * For third-party ads, loadAd only starts the request, so showPre runs with the default image
     * and the real one arrives later.
     */
    public void show() {
        loadAd("3");
        if (hasBgImage()) {
            Analytics.get().sendEvent("14205C8589CCCAEC167C9EC56D6C3524", localAd.getAdId(), true);
        }
        // The player is stopped while a pre-roll is pending. The countdown's end calls
        // host.resume().
        if (preMaterial == null) {
            // With no pre-roll the video plays at once, and no countdown is created.
            host.play();
        } else {
            host.stop();
        }
        // showPause runs even without a pre-roll so that the pause views exist for later
        // showPauseAd and hidePauseAd calls.
        showPre(activity);
        showPause(activity);
    }

    /**
     * Returns before any view lookup when there is no material, so preImage stays null and
     * setClickListener skips it.
     */
    private void showPre(final BaseActivity activity) {
        if (!hasPreMaterial()) {
            return;
        }
        //前广告容器
        preLayout = (RelativeLayout) activity.findView(R.id.rl_ad_pre_view);
        activity.adjustSize(preLayout, screenWidth, screenHeight);

        //前广告大图
        preImage = (ImageView) activity.findView(R.id.rl_ad_pre_img);
        preImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // A local image is decoded synchronously and its exposure is reported now. A third-party
        // slot shows the bundled default until loadPreImage replaces it, and its impression is
        // reported in applyThirdAd.
        if (!isThirdAd(preMaterial)) {
            Bitmap preBitmap = BitmapUtils.decodeFile(preMaterial.getImage());
            preImage.setImageBitmap(preBitmap);
            reportPreExposure();
        } else {
            Bitmap preBitmap = BitmapUtils.decodeResource(activity, R.mipmap.ad_pre_default);
            preImage.setImageBitmap(preBitmap);
        }

        //广告角标
        preAdTip = (TextView) activity.findView(R.id.tv_ad_pre_adtip);
        // adjustLayoutSize takes width, height, left and top; the pause layout below confirms
        // this, since a left of centerX - 430 centers an 860-wide view.
        activity.adjustLayoutSize(preAdTip, 80, 42, 1192, 666);
        activity.adjustTextViewSize(preAdTip, 10);
        GradientDrawable tipBackground = new GradientDrawable();
        tipBackground.setCornerRadius(ActivityUtil.scale(2) * 3);
        tipBackground.setColor(0x4C000000);
        preAdTip.setBackgroundDrawable(tipBackground);

        //倒计时文字显示
        preTime = (TextView) activity.findView(R.id.tv_ad_pre_time);
        // The default is written back into the material, so later reads also see "5".
        if (TextUtils.isEmpty(preMaterial.getDuration()) || "0".equals(preMaterial.getDuration())) {
            preMaterial.setDuration(defaultDuration);
        }
        // A non-numeric duration makes Float.valueOf throw NumberFormatException here.
        remainingSeconds = Float.valueOf(preMaterial.getDuration());
        // "%2.0f" rounds and pads to two characters: 5 becomes " 5", 10 becomes "10".
        String time = String.format("%2.0f", remainingSeconds);
        preTime.setText("倒计时 : " + time + "s");
        activity.adjustLayoutSize(preTime, 236, 60, 1025, 32);
        activity.adjustTextViewSize(preTime, 12);
        GradientDrawable timeBackground = new GradientDrawable();
        int radius = ActivityUtil.scale(12);
        timeBackground.setColor(0x66000000);
        timeBackground.setCornerRadius(3 * radius);
        preTime.setBackgroundDrawable(timeBackground);

        // The Countdown must start before playAudio, because start() calls stopAudio() and would
        // otherwise silence the new track.
        countdown = new Countdown();
        countdown.start();
        if (!TextUtils.isEmpty(preMaterial.getAudio())) {
            playAudio(preMaterial.getAudio());
        }
        // The container is made visible only after its image, texts and countdown are set up.
        preLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Local exposures are keyed by the configuration's ad id and labeled with the open type's
     * name.
     */
    private void reportPreExposure() {
        String paramValue = AdUtils.getOpenTypeName(preMaterial.getOpenType());
        Analytics.get().sendEventWithValue("2B006E82F3870BC5274AAB6B2136397A", paramValue, localAd.getAdId(), true);
    }

    /**
     * Sends the analytics event with the material's own ad id, then hands each non-empty
     * impression URL to TrackerManager.
     */
    private void reportThirdImpression(ThirdPartyADBean thirdPartyADBean) {
        String paramValue = "第三方广告";
        Analytics.get().sendEventWithValue("2B006E82F3870BC5274AAB6B2136397A", paramValue, preMaterial.getAdId(), true);
        if (thirdPartyADBean != null && thirdPartyADBean.getPm() != null && thirdPartyADBean.getPm().size() > 0) {
            for (String url : thirdPartyADBean.getPm()) {
                if (!TextUtils.isEmpty(url)) {
                    TrackerManager.get().report(url);
                }
            }
        }
    }

    /**
     * Loads through the application context. On failure it only logs, so the default image stays.
     */
    private void loadPreImage() {
        Glide.with(App.get()).load(preMaterial.getImage()).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                LogUtil.log(logTag, "pre Glide onResourceReady");
                preImage.setImageBitmap(resource);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                LogUtil.log(logTag, "pre Glide onLoadFailed");
                super.onLoadFailed(e, errorDrawable);
            }
        });
    }

    /**
     * Lays out the pause views without making them visible; showPauseAd or loadPauseImage does
     * that later.
     */
    private void showPause(BaseActivity activity) {
        pauseLayout = (RelativeLayout) activity.findView(R.id.rl_ad_pau_view);
        activity.adjustSize(pauseLayout, 0, screenHeight - 168);
        float centerX = screenWidth * 0.5F;

        pauseImage = (BBRoundImageView) activity.findView(R.id.iv_ad_pau_img);
        int imageRadius = ActivityUtil.scale(20);
        pauseImage.setRadius(imageRadius);
        pauseImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // 860x484 at centerX - 430 centers the image horizontally, starting 62 from the top.
        activity.adjustLayoutSize(pauseImage, 860, 484, centerX - 430, 62);

        pauseFrame = (RelativeLayout) activity.findView(R.id.rl_ad_pau_frame);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x00000000);
        bg.setCornerRadius(imageRadius);
        bg.setStroke(ActivityUtil.scale(10), 0xFFFFFFFF);
        pauseFrame.setBackgroundDrawable(bg);
        // The frame is 20 larger in each dimension and 10 further up and left, so it surrounds the
        // image by 10 on each side, matching the stroke width.
        activity.adjustLayoutSize(pauseFrame, 880, 504, centerX - 440, 52);

        //广告角标
        pauseAdTip = (TextView) activity.findView(R.id.tv_ad_pau_adtip);
        activity.adjustTextViewSize(pauseAdTip, 10);
        GradientDrawable tipBackground = new GradientDrawable();
        tipBackground.setCornerRadius(3 * ActivityUtil.scale(2));
        tipBackground.setColor(0x4C000000);
        pauseAdTip.setBackgroundDrawable(tipBackground);
        // Left edge = image right edge (centerX + 430) - 80 width - 18, so the tip sits 18 in from
        // the image's right edge; 488 + 42 leaves it 16 above the image's bottom at 546.
        activity.adjustLayoutSize(pauseAdTip, 80, 42, centerX - 430 + 860 - 80 - 18, 488);

        pauseClose = (ImageView) activity.findView(R.id.iv_ad_pau_close);
        // Left = image right edge - 50, so the 60-wide button sticks 10 past the image onto the
        // frame, level with the frame's top at 52.
        activity.adjustLayoutSize(pauseClose, 60, 58, centerX - 430 + 810, 52);
    }

    /**
     * The layout is shown only if the player is still paused when the bitmap arrives, since
     * playback may have resumed during the fetch.
     */
    private void loadPauseImage() {
        Glide.with(App.get()).load(pauseMaterial.getImage()).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                LogUtil.log(logTag, "pau Glide onResourceReady");
                pauseImage.setImageBitmap(resource);
                if (!host.isPlaying()) {
                    pauseLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                LogUtil.log(logTag, "pau Glide onLoadFailed");
                super.onLoadFailed(e, errorDrawable);
            }
        });
    }

    /**
     * One listener serves all views, and the caller routes its clicks to onViewClick. Only views
     * created by an earlier show() get it, and onViewClick has no branch for pauseLayout, so a tap
     * there does nothing here.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        if (preImage != null) {
            preImage.setOnClickListener(clickListener);
        }
        if (pauseImage != null) {
            pauseImage.setOnClickListener(clickListener);
        }
        if (pauseClose != null) {
            pauseClose.setOnClickListener(clickListener);
        }
        if (pauseLayout != null) {
            pauseLayout.setOnClickListener(clickListener);
        }
    }

    public void onViewClick(View v) {
        if (v == preImage) {//点击前广告
            onMaterialClick(preMaterial);
        } else if (v == pauseImage) {//点击暂停广告
            onMaterialClick(pauseMaterial);
        } else if (v == pauseClose) {//关闭暂停广告
            hidePauseAd();
        }
    }

    public void hidePre() {
        if (preLayout != null) {
            preLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Meant to be called whenever playback state changes: a paused player shows the pause ad, and
     * a playing one hides it.
     */
    public void refreshPause() {
        if (!host.isPlaying()) {
            showPauseAd();
        } else {
            hidePauseAd();
        }
    }

    /**
     * pauseLayout must exist, which means show() has run. Returning when there is no pause
     * material keeps a running pre-roll's audio from being stopped.
     */
    public void hidePauseAd() {
        if (View.INVISIBLE == pauseLayout.getVisibility() || !hasPauseMaterial()) {
            return;
        }
        pauseLayout.setVisibility(View.INVISIBLE);
        stopAudio();
    }

    public void showPauseAd() {
        // Because loadAd resets every slot, this also clears preMaterial and bgMaterial, so
        // hasBgImage turns false and later pre-roll taps are ignored.
        loadAd("2");
        if (pauseMaterial == null || pauseLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        //展示暂停广告位图
        if (!isThirdAd(pauseMaterial)) {
            Bitmap pauseBitmap = BitmapUtils.decodeFile(pauseMaterial.getImage());
            pauseImage.setImageBitmap(pauseBitmap);
            pauseLayout.setVisibility(View.VISIBLE);
            reportPauseExposure();
        }
        if (!TextUtils.isEmpty(pauseMaterial.getAudio())) {
            playAudio(pauseMaterial.getAudio());
        }
    }

    /**
     * Same as the pre-roll impression report, but with the pause event id and the pause material's
     * ad id.
     */
    private void reportPauseThirdImpression(ThirdPartyADBean thirdPartyADBean) {
        String paramValue = "第三方广告";
        Analytics.get().sendEventWithValue("29F072D3BBF34E22735A72BED105B069", paramValue, pauseMaterial.getAdId(), true);
        if (thirdPartyADBean != null && thirdPartyADBean.getPm() != null && thirdPartyADBean.getPm().size() > 0) {
            for (String url : thirdPartyADBean.getPm()) {
                if (!TextUtils.isEmpty(url)) {
                    TrackerManager.get().report(url);
                }
            }
        }
    }

    /**
     * Local pause exposures use the configuration's ad id, like reportPreExposure.
     */
    private void reportPauseExposure() {
        String paramValue = AdUtils.getOpenTypeName(pauseMaterial.getOpenType());
        Analytics.get().sendEventWithValue("29F072D3BBF34E22735A72BED105B069", paramValue, localAd.getAdId(), true);
    }

    private boolean hasPauseMaterial() {
        return pauseMaterial != null;
    }

    private boolean hasPreMaterial() {
        return preMaterial != null;
    }

    public boolean hasCountdown() {
        return countdown != null;
    }

    /**
     * Tapping a material with open type "0" opens nothing but still reaches reportClick, which
     * then sends no analytics for a local ad.
     */
    private void onMaterialClick(MaterialBean material) {
        // While the default image shows, a third-party material has no link until its ad arrives,
        // and a failed request drops it.
        if (material == null || isThirdAd(material) && TextUtils.isEmpty(material.getOpenUrl())) {
            return;
        }
        if (isThirdAd(material)) {//第三方广告点击
            // Builds "position|adId"; for example, position "2" and ad id "7" give "2|7".
            String pid = material.getPosition() + '|' + material.getAdId();
            AdJumpUtils.openLink(16, material.getOpenUrl(), pid, material.getIsSystemBrowser());
        } else if ("1".equals(material.getOpenType())) {//应用广告点击
            clickedMaterial = material;
            // The checks run in order: launch an installed app, install a downloaded APK, warn
            // when offline, and start the download only on Wi-Fi.
            if (AppInstallChecker.isInstalled(clickedMaterial.getAppKey())) {
                AppInstallChecker.launchApp(clickedMaterial.getAppKey(), false);
            } else if (AppInstallChecker.isDownloaded(clickedMaterial.getAppKey())) {
                AppDownloadManager.getInstance().installApk(clickedMaterial.getAppKey());
            } else if (!NetworkUtils.isNetworkAvailable()) {
                String error = ActivityUtil.getString(R.string.bb_network_error);
                ToastUtils.show(error);
            } else if (NetworkUtils.isMobileNetwork()) {
                // On mobile data nothing is opened here; clickedMaterial stays set, so a later
                // openClickedAd call can still start the download.
                StatsEvent.launch(6, 8413, false, "在线视频");
            } else if (NetworkUtils.isWifi()) {
                openClickedAd();
            }
        } else if ("2".equals(material.getOpenType())) {//本地广告点击
            String pid = material.getPosition() + '|' + localAd.getAdId();
            AdJumpUtils.openLink(16, material.getOpenUrl(), pid, material.getIsSystemBrowser());
        }
        reportClick(material);
    }

    /**
     * Public so it can be called after the user has been asked about mobile data; it does nothing
     * until an app material has been clicked.
     */
    public void openClickedAd() {
        if (clickedMaterial != null) {
            String pid = buildAdPosition(clickedMaterial);
            AdJumpUtils.jump(clickedMaterial.getOpenUrl(), clickedMaterial.getAppKey(), clickedMaterial.getAppName(), pid, 1);
        }
    }

    /**
     * 组装广告位置标识
     */
    private String buildAdPosition(MaterialBean materialBean) {
        String pid;
        if ("1".equals(materialBean.getPosition())) {
            pid = "16|" + "1";
        } else {
            pid = "16|" + "2";
        }
        pid = pid + "|ad|" + localAd.getAdId();
        return pid;
    }

    /**
     * The configuration's adType decides the third-party path here, whereas onMaterialClick
     * decides it by the material's URL. The event id is chosen by position: "1" for pre-roll,
     * anything else for pause.
     */
    private void reportClick(MaterialBean material) {
        String eventId;
        if ("1".equals(material.getPosition())) {//前广告
            eventId = "41F195089873EC93FE97207651E1AAB7";
            if (AdUtils.isThirdPartyAd(localAd.getAdType())) {
                reportThirdClick(preThirdAd);
            }
        } else {//暂停广告
            eventId = "F95890A48C5C05DFE818EF56398C5E96";
            if (AdUtils.isThirdPartyAd(localAd.getAdType())) {
                reportThirdClick(pauseThirdAd);
            }
        }
        // Third-party clicks are labeled with a fixed text and the material's id; local clicks use
        // the open type's name and the configuration's id.
        if (AdUtils.isThirdPartyAd(localAd.getAdType())) {//第三方广告
            Analytics.get().sendEventWithValue(eventId, "第三方广告", material.getAdId(), true);
        } else if (!"0".equals(material.getOpenType())) {//本地广告
            Analytics.get().sendEventWithValue(eventId, AdUtils.getOpenTypeName(material.getOpenType()), localAd.getAdId(), true);
        }
    }

    /**
     * Sends each non-empty click tracking URL; a null response or an empty list sends nothing.
     */
    private void reportThirdClick(ThirdPartyADBean thirdAD) {
        if (thirdAD != null && thirdAD.getCm() != null && thirdAD.getCm().size() > 0) {
            for (String url : thirdAD.getCm()) {
                if (!TextUtils.isEmpty(url)) {
                    TrackerManager.get().report(url);
                }
            }
        }
    }

    /**
     * Decided by the material's request URL alone, independent of the configuration's adType.
     */
    private boolean isThirdAd(MaterialBean material) {
        return !TextUtils.isEmpty(material.getThirdAdUrl());
    }

    /**
     * prepare() is synchronous and blocks the calling thread until the source is ready. On
     * IOException the trace is printed and the unstarted player remains in audioPlayer until the
     * next release.
     */
    private void playAudio(String url) {
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        audioPlayer = new MediaPlayer();
        try {
            audioPlayer.setDataSource(url);
            audioPlayer.prepare(); // might take long! (for buffering, etc));
            audioPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on pause hide and by Countdown.stop, so any track from either ad is cut off.
     */
    public void stopAudio() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Freezes the countdown without cancelling it; ticks keep being scheduled and resume counting
     * when unpaused.
     */
    public void setPaused(boolean paused) {
        if (countdown != null) {
            countdown.setPaused(paused);
        }
    }

    /**
     * Posts itself once per second to update the pre-roll text. Created in showPre, it uses that
     * thread's Looper.
     */
    private class Countdown extends Handler implements Runnable {

        private boolean paused;

        /**
         * Clearing pending posts first keeps a restart from running two tick chains at once.
         */
        public void start() {
            stop();
            post(this);
        }

        public void stop() {
            stopAudio();
            removeCallbacksAndMessages(null);
        }

        public void setPaused(boolean paused) {
            this.paused = paused;
        }

        public void run() {
            // Rescheduling comes first so that a paused countdown keeps ticking; the end branch's
            // stop() removes this pending post again.
            postDelayed(this, tickMillis);
            if (paused) {
                return;
            }
            // Trace for a duration of 5: ticks at 0 to 4 s show 5 to 1. At 5 s the value is 0, so
            // the pre-roll hides and playback resumes. The lines below still write " 0" and leave
            // -1, with no further tick.
            if (remainingSeconds <= 0) {
                hidePre();
                stop();
                countdown = null;
                host.resume();
            }
            String time = String.format("%2.0f", remainingSeconds);
            preTime.setText("倒计时 : " + time + "s");
            remainingSeconds -= 1.0f;
        }
    }

    /**
     * Only null is checked, so the empty path that findPasterFiles returns for a missing
     * background file counts as present.
     */
    public boolean hasBgImage() {
        return bgMaterial != null && bgMaterial.getImage() != null;
    }

    /**
     * Call only after hasBgImage returns true; with no background material this throws
     * NullPointerException.
     */
    public String getBgImage() {
        return bgMaterial.getImage();
    }

    /**
     * True even when the Wi-Fi gate in loadAd returned early and every material is null.
     */
    public boolean hasLocalAd() {
        return localAd != null;
    }

}
