/*
 * Plays a video full-screen, either from a local file, from one id resolved to a stream address on
 * a worker thread, or from a remote playlist with a slide-in list beside the player. The activity
 * sets the source in initData, sizes the views in initViews and registers listeners, and
 * startPlayback picks the source. Worker results come back through messageHandler, and OlVideoView
 * state callbacks drive the loading image, the play button, the list slide and the step to the
 * next item. PlaybackTracker entries in the done state let items play from disk when there is no
 * network. The activity finishes with result 0, 1 or 2 for back, end of playlist and next.
 */
package com.jalnoren.plugin.videool.activity;

import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import media.Mp4Utils;

import com.video.open.sdk.api.client.IqiyiClient;
import com.video.open.sdk.api.client.IqiyiFormat;
import com.video.open.sdk.api.client.IqiyiResult;
import com.jalnoren.app.App;
import com.jalnoren.base.BaseActivity;
import com.jalnoren.bean.LocalADBean;
import com.jalnoren.callback.SoundCallback;
import com.jalnoren.banner.BannerManager;
import com.jalnoren.plugins.helper.CacheUtils;
import com.jalnoren.feature.event.StatsEvent;
import com.jalnoren.analytics.Analytics;
import com.jalnoren.utils.ActivityUtil;
import com.jalnoren.utils.AdJumpUtils;
import com.jalnoren.utils.AppInstallChecker;
import com.jalnoren.utils.IoUtils;
import com.jalnoren.utils.LogUtil;
import com.jalnoren.utils.NetworkUtils;
import com.jalnoren.utils.PrefsUtil;
import com.jalnoren.utils.SoundPlayer;
import com.jalnoren.utils.ToastUtils;
import com.jalnoren.utils.UrlUtil;
import com.jalnoren.utils.download.AppDownloadManager;
import com.jalnoren.utils.http.JsonCallback;
import com.jalnoren.utils.network.PlayResult;
import com.jalnoren.utils.network.PlaybackTracker;
import com.jalnoren.plugin.videool.R;
import com.jalnoren.plugin.videool.network.VideoApiProvider;
import com.jalnoren.plugin.videool.network.VideoListBean;
import com.jalnoren.plugin.videool.widget.OlVideoView;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 播放外网视频
 * 也包含播放本地离线视频
 */
@Deprecated
public class VideoOlActivity extends BaseActivity implements View.OnClickListener, OlVideoView.StateChangeListener {

    private static final String TAG = "VideoOlActivity";
    /**
     * Analytics event id that reportPlayStart sends each time a stream or tracked file starts.
     */
    private static final String PLAY_EVENT_KEY = "878a14f036134fa19e5586be0d60dd87";
    /**
     * The three what-codes that the worker thread in fetchIqyUrlAndPlay posts to messageHandler: a
     * stream address to play, a failed lookup, and a stream that did not parse.
     */
    private static final int MSG_PLAY_URL = 6001;
    private static final int MSG_IQY_FAILED = 6002;
    private static final int MSG_SERVER_BUSY = 6003;
    /**
     * Id of the video being played. It comes from the IQY_ID extra or from the playlist item
     * picked in playCurrentVideo, and it is the key for both the tracker lookup and the remote
     * play-info call.
     */
    String iqyId;
    String currentTitle;
    String localUrl;
    String currentUrl;
    /**
     * The pending playlist request, kept so that onDestroy can cancel it. It stays null when
     * startPlayback never reaches loadVideoList.
     */
    private Call<VideoListBean> listCall;
    private IqiyiClient iqyClient;
    private final String iqyAppKey = "YOUR_IQIYI_APP_KEY";
    private final String iqySecret = "YOUR_IQIYI_APP_SECRET";
    private String listUrl;
    /**
     * The playlist shared by the adapter, the snapshot loader, the network merge and
     * playNextVideo. currentIndex indexes into it.
     */
    private List<VideoListBean.VideoItem> videoList;
    private RecyclerView listView;
    private VideoAdapter adapter;
    private OlVideoView videoView;
    private RelativeLayout failedLayout;
    private Button refreshButton;
    private ImageView loadingImage;
    private ImageView backButton;
    private ImageView nextButton;
    private String backPath;
    private String rightButtonPath;
    private String appLink = "http://openbox.mobilem.360.cn/index/d/sid/3056895";
    private String appPackage = "com.mampod.ergedd";
    private String appName = "儿歌点点";
    private String recommendTraceKey = "dd96d8f98b7740199f5ed04f3cc45556";
    private String recommendPackage = appPackage;
    private String adConfigJson;
    private LocalADBean localAd;
    private RelativeLayout recommendAppLayout;
    private RelativeLayout recommendLayout;
    /**
     * Per-video repeat weight from the VIDEO_TYPE extra. playNextVideo adds it to playCount when
     * there is no list.
     */
    private int videoType;
    private TextView errorText;
    private ImageView playButton;
    private MediaPlayer player;
    /**
     * False while fetchIqyUrlAndPlay is resolving a video. List clicks are ignored until a play,
     * error or failure callback sets it back to true.
     */
    private boolean playable = true;
    private Gson gson;
    /**
     * Runs the pulse on the recommend icon. It is non-null only while refreshRecommend keeps the
     * recommend layout visible.
     */
    private PulseHandler pulseTask;
    private int adSourceType = 1;
    private boolean pendingFlag;
    private boolean visible = true;
    /**
     * True while the no-network voice prompt is playing. showNetworkError checks it so the toast
     * does not appear over the voice.
     */
    private boolean networkUnavailable;

    /**
     * 播放列表的显示/隐藏动画
     */
    private SlideHandler slideTask;
    /**
     * 是否立即显示进度条
     */
    private boolean showProgress = false;
    private String emptyHint = "";
    /**
     * Runs on the main thread and receives the outcome of the worker in fetchIqyUrlAndPlay.
     * onDestroy sets it to null, and the worker checks for null before posting, so no message
     * arrives after teardown.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Plays the checked address, logs the start, re-enables list clicks and begins
                // tracking the download of that address.
                case MSG_PLAY_URL:
                    currentUrl = msg.getData().getString("URL");
                    videoView.playOnlineUrl(currentUrl);
                    reportPlayStart();
                    playable = true;
                    checkDownloadState();
                    break;
                case MSG_IQY_FAILED:
                    showFailedLayout();
                    break;
                // Same steps as showServerBusy: a message with no retry button, the no-list sound,
                // then the activity closes as cancelled after 3.5 seconds.
                case MSG_SERVER_BUSY:
                    errorText.setText("服务器开小差啦，过一会儿再试吧~~");
                    refreshButton.setVisibility(View.GONE);
                    failedLayout.setVisibility(View.VISIBLE);
                    playNoListSound();
                    ActivityUtil.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishWithCancel();
                        }
                    }, 3500);
                    break;
            }
        }
    };

    /**
     * Registers the current address and id with PlaybackTracker and waits for its result. When the
     * task reaches the done state the list is redrawn, so that row's download icon appears.
     */
    private void checkDownloadState() {
        PlayResult task = PlaybackTracker.getInstance().getTask(currentUrl, iqyId);
        PlaybackTracker.getInstance().startTask(task);
        PlaybackTracker.getInstance().query(task, new PlaybackTracker.Listener() {
            @Override
            public void onResult(PlayResult result) {
                if (result.state == PlayResult.STATE_DONE) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Shows banner 2 only on screens of 4.7 inches or more. If the size lookup throws, the banner
     * is shown anyway, because the exception is only printed.
     */
    private void showGameshowBanner() {
        LogUtil.debug("mGameshowBanner");
        try {
            if (ActivityUtil.getScreenInches(this) < 4.7) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        BannerManager.getInstance().showBanner(2);
    }

    /**
     * Sends the title as the event label when there is one, otherwise the id, otherwise the event
     * with no label.
     */
    private void reportPlayStart() {
        LogUtil.debug("playstart :" + iqyId + "  " + currentTitle);
        if (!TextUtils.isEmpty(currentTitle)) {
            Analytics.getInstance().trackEvent(PLAY_EVENT_KEY, currentTitle);
        } else if (!TextUtils.isEmpty(iqyId)) {
            Analytics.getInstance().trackEvent(PLAY_EVENT_KEY, iqyId);
        } else {
            Analytics.getInstance().trackEvent(PLAY_EVENT_KEY);
        }
    }

    /**
     * Loads the playlist in two stages. A saved snapshot, when present, fills the list and starts
     * playback at once: the first item if there is a network, otherwise the first item whose
     * tracker state is done, otherwise the failure layout. The network request runs in both cases,
     * and its items are merged in by id. Only when there was no snapshot does the network answer
     * start playback or show an error.
     */
    private void loadVideoList() {
        try {
            if (TextUtils.isEmpty(listUrl)) {
                return;
            }

            if (gson == null) {
                gson = new Gson();
            }
            // A new list on each load, so the merge below always runs against it, starting with
            // the snapshot items or with nothing.
            videoList = new ArrayList<VideoListBean.VideoItem>();

            //查看本地是否有列表
            boolean hasLocal = false;
            String localJson = null;
            try {
                // Same preference key that the success callback writes, so each load replays the
                // previous network answer.
                localJson = PrefsUtil.getString("OL_VIDEO_LIST_JSON-", "");
            } catch (Exception e) {
                LogUtil.logError(e);
            }
            if (!TextUtils.isEmpty(localJson)) {
                hasLocal = true;
                // The snapshot is items joined by "---". Each piece must parse as one VideoItem.
                // String.split drops trailing empty strings, so a trailing separator yields no
                // extra item.
                String[] items = localJson.split("---");
                for (String itemJson : items) {
                    videoList.add(gson.fromJson(itemJson, VideoListBean.VideoItem.class));
                }
                adapter.notifyDataSetChanged();
                // With two or more items the list slides in and hides itself after three seconds.
                if (videoList.size() >= 2) {
                    //开启动画
                    slideTask = new SlideHandler();
                    slideTask.show();
                }

                if (NetworkUtils.isNetworkAvailable()) {
                    currentIndex = 0;
                    playCurrentVideo();
                } else {
                    // Offline: plays the first item already stored on disk. For example, with
                    // items A, B and C where only B is done, currentIndex becomes 1 and B plays.
                    for (int i = 0; i < videoList.size(); i++) {
                        PlayResult result = PlaybackTracker.getInstance().getTask(null, videoList.get(i).getIqiyiId());
                        if (result.state == PlayResult.STATE_DONE) {
                            currentIndex = i;
                            playCurrentVideo();
                            playable = true;
                            return;
                        }
                    }
                    showFailedLayout();
                }
            }

            listCall = VideoApiProvider.getApi().requestVideoList(listUrl);
            // Final copy of hasLocal that the callback can capture. It decides whether the network
            // answer may start playback or show an error.
            final boolean hasLocalSnapshot = hasLocal;
            listCall.enqueue(new JsonCallback<VideoListBean>() {
                @Override
                protected void onSuccess(Call<VideoListBean> call, Response<VideoListBean> response) {
                    LogUtil.info(TAG, "onSuccess");
                    List<VideoListBean.VideoItem> list = response.body().getData();
                    // Adds only items whose id is not already in the list. Snapshot entries keep
                    // their positions, so currentIndex stays valid while a snapshot item plays.
                    if (videoList != null) {
                        for (VideoListBean.VideoItem item : list) {
                            boolean isExist = false;
                            for (VideoListBean.VideoItem listed : videoList) {
                                if (item.getIqiyiId().equals(listed.getIqiyiId())) {
                                    isExist = true;
                                    break;
                                }
                            }
                            if (!isExist) {
                                videoList.add(item);
                            }
                        }
                    } else {
                        videoList = list;
                    }
                    Log.e(TAG, videoList.size() + "------size");
                    adapter.notifyDataSetChanged();
                    // When the snapshot already started playback, the network answer only extends
                    // the list and does not restart the video.
                    if (!hasLocalSnapshot) {//本地快照不存在，播放。
                        if (list.size() == 0) {
                            //播放声音，返回上一级目录
                            showServerBusy();
                            return;
                        }
                        currentIndex = 0;
                        playCurrentVideo();
                        if (videoList.size() >= 2) {
                            //开启动画
                            slideTask = new SlideHandler();
                            slideTask.show();
                        }
                    }


                    //保存到配置文件
                    StringBuilder sb = new StringBuilder();
                    // Saves the raw network list, not the merged one, joined by the same separator
                    // that the loader splits on. For two items that gives "{a}---{b}---", and the
                    // trailing three characters are cut off below.
                    for (VideoListBean.VideoItem item : list) {
                        sb.append(gson.toJson(item));
                        sb.append("---");
                    }
                    // An empty answer keeps the snapshot; else the last separator is dropped.
                    if (sb.length() == 0) {
                        return;
                    }
                    try {
                        PrefsUtil.putString("OL_VIDEO_LIST_JSON-", sb.substring(0, sb.length() - 3));
                    } catch (Exception e) {
                        LogUtil.logError(e);
                    }
                }

                @Override
                protected void onFail(String msg) {
                    LogUtil.info(TAG, "onFail");
                    // With a snapshot on screen a failed request stays silent. Without one the
                    // failure layout and the voice prompt appear.
                    if (!hasLocalSnapshot) {//本地快照不存在，显示错误提示
                        failedLayout.setVisibility(View.VISIBLE);
                        showNoWifiHint();
                    }
                }
            });
        } catch (Exception e) {
            showFailedLayout();
        }

    }

    @Override
    protected View inflateContentView() {
        return View.inflate(this, R.layout.act_video_ol, null);
    }

    @Override
    protected void initData() {
        /** 显示年龄段的banner */
        showGameshowBanner();
        // Reads every launch parameter before initViews runs, because the button loaders and the
        // recommend layout use the asset paths and the parsed ad.
        Intent intent = getIntent();
        listUrl = intent.getStringExtra("LIST_URL");
        localUrl = intent.getStringExtra("LOCAL_URL");
        // Read into showProgress, which no method shown here reads again.
        showProgress = intent.getBooleanExtra("HAS_PROGRESSBAR", false);
        iqyId = intent.getStringExtra("IQY_ID");
        backPath = intent.getStringExtra("BACK_PATH");
        rightButtonPath = intent.getStringExtra("RIGHT_BUTTON_PATH");
        videoType = intent.getIntExtra("VIDEO_TYPE", 0);
        /* 获取本地配置的推荐应用的信息 */
        adConfigJson = CacheUtils.getAdConfig(13);
        parseLocalAd();
    }

    @Override
    protected void initViews() {
        videoView = (OlVideoView) findView(R.id.ovv);
        loadingImage = (ImageView) findView(R.id.iv_video_loading);
        AnimationDrawable loadAnim = (AnimationDrawable) loadingImage.getDrawable();
        loadAnim.start();
        backButton = (ImageView) findView(R.id.iv_video_back);
        nextButton = (ImageView) findView(R.id.iv_video_next);
        playButton = (ImageView) findView(R.id.iv_video_play);
        failedLayout = (RelativeLayout) findView(R.id.rl_video_failed);
        refreshButton = (Button) findView(R.id.btn_video_refresh);
        errorText = (TextView) findView(R.id.tv_video_error);

        //初始化列表
        listView = (RecyclerView) findView(R.id.rv_video_list_rv);
        listView.setLayoutManager(new LinearLayoutManager(App.getInstance()));
        adapter = new VideoAdapter();
        listView.setAdapter(adapter);

        layoutVideoView();
        layoutPlayButton();
        loadBackButton();
        loadNextButton();
        //初始化推荐布局
        layoutRecommend();
    }

    /**
     * 解析本地数据 广告信息
     */
    private void parseLocalAd() {
        // Only a non-empty config replaces the defaults. localAd stays null otherwise, which turns
        // off openRecommendApp and the custom icon background.
        if (!TextUtils.isEmpty(adConfigJson)) {
            Gson gson = new Gson();
            localAd = gson.fromJson(adConfigJson, LocalADBean.class);
            appLink = localAd.getAppLink();//跳转链接
            appPackage = localAd.getAppKey();//应用包名
            appName = localAd.getAppName();//应用名称
        }
    }

    /**
     * 点击跳转应用
     */
    private void openRecommendApp() {
        // Does nothing when no ad config was parsed, even though appLink and appPackage hold
        // defaults.
        if (localAd != null) {
            AdJumpUtils.jump(appLink, appPackage,appName,appName,adSourceType);
        }
    }

    /***
     * 初始化推荐按钮样式
     */
    private void layoutRecommend() {
        recommendLayout = (RelativeLayout) findView(R.id.rl_video_recommend);
        recommendAppLayout = (RelativeLayout) findView(R.id.rl_video_recommend_app);
        if (localAd != null && !TextUtils.isEmpty(localAd.getImage())) {
            ActivityUtil.setBackground(recommendAppLayout, localAd.getImage());
        }

        // Sizes come from the short screen side. For a short side of 1080: width 108, border 10,
        // icon 88, outer layout 149 by 108, and icon left margin 18.
        int width = App.getInstance().shortSide / 10;
        int border = width / 10;
        int iconSize = width - border * 2;

        //layout
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recommendLayout.getLayoutParams();
        params.width = (int) (width * 1.3846153846153846);
        params.height = width;
        params.bottomMargin = border;
        recommendLayout.setLayoutParams(params);

        RelativeLayout.LayoutParams appParams = (RelativeLayout.LayoutParams) recommendAppLayout.getLayoutParams();
        appParams.height = iconSize;
        appParams.width = iconSize;
        appParams.leftMargin = (int) (border * 1.8);
        appParams.topMargin = border;
        appParams.bottomMargin = border;
        recommendAppLayout.setLayoutParams(appParams);
    }

    /**
     * Shows the recommend layout and starts the pulse once, logging one analytics event, when
     * isLocalAdShown is true and a config exists. Otherwise it hides the layout and stops the
     * pulse. It runs on every onResume.
     */
    private void refreshRecommend() {
        if (isLocalAdShown() && !TextUtils.isEmpty(adConfigJson)) {
            recommendLayout.setVisibility(View.VISIBLE);
            if (pulseTask == null) {
                Analytics.getInstance().trackEvent(recommendTraceKey, recommendPackage);
                pulseTask = new PulseHandler();
                pulseTask.start();
            }
        } else {
            recommendLayout.setVisibility(View.GONE);
            if (pulseTask != null) {
                pulseTask.removeCallbacksAndMessages(null);
                pulseTask = null;
            }
        }
    }

    /**
     * Stops any pending pulse so that the handler no longer posts to the icon after destroy.
     */
    private void releaseRecommend() {
        if (pulseTask != null) {
            pulseTask.removeCallbacksAndMessages(null);
            pulseTask = null;
        }
    }

    @Override
    protected void initListeners() {

        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        videoView.setOnClickListener(this);
        failedLayout.setOnClickListener(this);
        videoView.setOlVideoStateChangeListener(this);
        recommendLayout.setOnClickListener(this);

        // Playback starts after this hook (BaseActivity runs startPlayback later), so every click
        // and state listener is in place before the video view can report back.
    }

    /**
     * Keeps the video at 16:9 by adding equal margins on the longer axis. For example, landscape
     * 2160 by 1080 has a ratio of 2.0, so the margin is (2160 - 1920) / 2 = 120 on the left and
     * right. An exact 16:9 screen gets no margins.
     */
    private void layoutVideoView() {
        int width = App.getInstance().landscape ? App.getInstance().longSide : App.getInstance().shortSide;
        int height = App.getInstance().landscape ? App.getInstance().shortSide : App.getInstance().longSide;
        double ratio = 1.0 * width / height;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        // The width and height above follow the current orientation, so the comparison is always
        // against the on-screen width-to-height ratio.
        if (ratio > 16.0 / 9) {
            int margin = (int) ((width - height * (16.0 / 9)) / 2);
            params.setMargins(margin, 0, margin, 0);
        } else if (ratio < 16.0 / 9) {
            // A screen narrower than 16:9 gets top and bottom margins instead. For example, 1080
            // by 1920 gives (1920 - 607.5) / 2, truncated to 656.
            int margin = (int) ((height - width / (16.0 / 9)) / 2);
            params.setMargins(0, margin, 0, margin);
        }
        videoView.setLayoutParams(params);
    }

    private void layoutPlayButton() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playButton.getLayoutParams();
        int screenWidth = App.getInstance().landscape ? App.getInstance().longSide : App.getInstance().shortSide;
        // The play button is a square one fifth of the on-screen width, for example 384 on a
        // 1920-wide screen.
        params.width = params.height = screenWidth / 5;
        playButton.setLayoutParams(params);
    }

    /**
     * Replaces the back icon with a bitmap from the assets path and sizes it to one eighth of the
     * screen width, inset by one fortieth of that. A 1920-wide screen gives 240 with a padding of
     * 6. A missing or unreadable asset keeps the layout icon.
     */
    private void loadBackButton() {
        if (TextUtils.isEmpty(backPath)) {
            return;
        }

        InputStream is = null;
        try {
            is = App.getInstance().getAssets().open(backPath);
            Bitmap bm = BitmapFactory.decodeStream(is);
            backButton.setImageBitmap(bm);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
            int screenWidth = App.getInstance().landscape ? App.getInstance().longSide : App.getInstance().shortSide;
            int width = screenWidth / 8;
            int padding = width / 40;
            params.width = params.height = width;
            params.setMargins(padding, padding, 0, 0);
            backButton.setLayoutParams(params);
            applyTouchScale(backButton);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            IoUtils.closeQuietly(is);
        }

    }

    /**
     * Same sizing as the back button, anchored with right and bottom margins. The next button
     * becomes visible only when its asset loads, so with no RIGHT_BUTTON_PATH there is no next
     * button to press.
     */
    private void loadNextButton() {
        if (TextUtils.isEmpty(rightButtonPath)) {
            return;
        }
        InputStream is = null;
        try {
            is = App.getInstance().getAssets().open(rightButtonPath);
            Bitmap bm = BitmapFactory.decodeStream(is);
            nextButton.setImageBitmap(bm);
            nextButton.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
            int screenWidth = App.getInstance().landscape ? App.getInstance().longSide : App.getInstance().shortSide;
            int width = screenWidth / 8;
            int padding = width / 40;
            params.width = params.height = width;
            params.setMargins(0, 0, padding, padding);
            nextButton.setLayoutParams(params);
            applyTouchScale(nextButton);
        } catch (Exception e) {
            LogUtil.logError(e);
        } finally {
            IoUtils.closeQuietly(is);
        }
    }

    /**
     * Shrinks the button to 80% while pressed and restores it on release. A cancelled gesture is
     * not handled, so the button can stay shrunk in that case.
     */
    private void applyTouchScale(final View button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setScaleX(0.8f);
                        v.setScaleY(0.8f);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setScaleX(1.0f);
                        v.setScaleY(1.0f);
                        break;
                }
                // Returning false lets the click listener still receive the tap.
                return false;
            }
        });
    }

    /**
     * The source is chosen in priority order: a local file first, then a single id, then the
     * remote playlist. reload calls this again for a retry.
     */
    @Override
    protected void startPlayback() {
        if (!TextUtils.isEmpty(localUrl)) {
            videoView.playLocalFile(localUrl);
        } else if (!TextUtils.isEmpty(iqyId)) {
            fetchIqyUrlAndPlay();
        } else {
            loadVideoList();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.resume();
        visible = true;

        //开启推荐动画
        refreshRecommend();
    }

    @Override
    protected void onPause() {
        visible = false;
        videoView.pause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        videoView.stopPlayback();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: cancel network work, release the sound player, and clear messageHandler
        // before the video view, so that a late worker thread finds the handler null and posts
        // nothing.
        hideGameshowBanner();

        // listCall is null when no playlist was requested, and the empty catch absorbs the
        // resulting exception.
        try {
            listCall.cancel();
        } catch (Exception e) {
        }
        if (player != null) player.release();
        iqyClient = null;
        messageHandler.removeCallbacksAndMessages(null);
        messageHandler = null;
        if (slideTask != null) {
            slideTask.removeCallbacksAndMessages(null);
            slideTask = null;
        }
        // PlaybackTracker is released here too, so its tasks end with this activity.
        videoView.destroy();
        backButton.setOnTouchListener(null);
        nextButton.setOnTouchListener(null);
        PlaybackTracker.getInstance().release();
        adapter = null;
        listView.setAdapter(null);

        releaseRecommend();
        super.onDestroy();
    }

    private void hideGameshowBanner() {
        BannerManager.getInstance().hideBanner();
    }

    @Override
    protected void onContentReady() {
    }

    /**
     * 获取iqid的url，并播放。
     */
    public void fetchIqyUrlAndPlay() {
        // Clears playable and shows the loader first, so list taps are ignored until a playback
        // callback reports back.
        playable = false;
        loadingImage.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);

        videoView.reset();
        // Items with tracker status 5 play directly from the tracker's path and file name without a
        // network call.
        PlayResult result = PlaybackTracker.getInstance().getTask(null, iqyId);
        // An item already downloaded plays from its stored path plus file name, with no network
        // and no worker thread.
        if (result.state == PlayResult.STATE_DONE) {
            currentUrl = result.path + result.fileName;
            videoView.playUrl(currentUrl);
            reportPlayStart();
            playable = true;
        } else {
            LogUtil.debug("getIqyUrl");
            if (!NetworkUtils.isNetworkAvailable()) {
                LogUtil.debug("can't NetUse");
                showFailedLayout();
                return;
            }
            // The client is created once and reused for later videos, until onDestroy clears it.
            if (iqyClient == null)
                iqyClient = new IqiyiClient(iqyAppKey, iqySecret, null);
            // The authorisation and play-info calls block, so they run off the main thread.
            // Results return only through messageHandler or showFailedLayout.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "get-iqy_url");
                    try {
                        // An unauthorised client, an unsuccessful return code and any thrown
                        // exception all end in the failure layout. Only a resolved address that
                        // fails the MP4 check leads to the server-busy path.
                        if (iqyClient.getAuth().isAuthorized()) {
                            Map<String, Object> playInfo = iqyClient.getPlayInfo(iqyId, IqiyiFormat.MOBILE_MP4_SMOOTH);
                            IqiyiResult returnCode = (IqiyiResult) playInfo.get("return_code");
                            if (returnCode != null && returnCode.isSuccess()) {
                                Map<String, Map<String, String>> urls = (Map<String, Map<String, String>>) playInfo.get("url");
                                //选取清晰度网址
                                String url = urls.get("mp4").get("96");
                                if (TextUtils.isEmpty(url)) {
                                    url = urls.get("mp4").get("3");
                                    if (TextUtils.isEmpty(url)) {
                                        url = urls.get("mp4").get("2");
                                        if (TextUtils.isEmpty(url)) {
                                            url = urls.get("mp4").get("1");
                                        }
                                    }
                                }
                                // The chosen entry is resolved to a playable address, which
                                // Mp4Utils.parseMp4 then has to read before anything is played.
                                String usedUrl = iqyClient.resolveUrl(url);
                                //检查视频播放情况
                                boolean videoOk = false;
                                if (!TextUtils.isEmpty(usedUrl)) {
                                    if (Mp4Utils.parseMp4(usedUrl) != null) {
                                        videoOk = true;
                                    }
                                }
                                if (!videoOk) {
                                    if (messageHandler != null)
                                        messageHandler.sendEmptyMessage(MSG_SERVER_BUSY);
                                } else {
                                    if (messageHandler != null) {
                                        Message message = new Message();
                                        message.what = MSG_PLAY_URL;
                                        Bundle data = new Bundle();
                                        data.putString("URL", usedUrl);
                                        message.setData(data);
                                        messageHandler.sendMessage(message);
                                    }
                                }
                            } else {
                                //失败
                                Log.e(TAG, "网络异常或者IqyId有误");
                                if (messageHandler != null)
                                    messageHandler.sendEmptyMessage(MSG_IQY_FAILED);
                            }
                        } else {
                            if (messageHandler != null) {
                                messageHandler.sendEmptyMessage(MSG_IQY_FAILED);
                                Log.e(TAG, "爱奇艺授权失败");
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.debug("爱奇艺接口异常:" + iqyId);
                        // showFailedLayout posts to the UI thread, so calling it from this worker
                        // is allowed. After destroy (messageHandler null) nothing is shown.
                        if (messageHandler != null)
                            showFailedLayout();
                    }

                }
            }).start();

        }

    }

    /**
     * Safe to call from the worker thread because the view work is handed to the UI thread. It
     * shows the failure layout and plays the no-network voice prompt.
     */
    private void showFailedLayout() {
        try {
            ActivityUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    failedLayout.setVisibility(View.VISIBLE);
                    showNoWifiHint();
                }
            });
        } catch (Exception e) {
            LogUtil.logError(e);
        }
    }

    /**
     * Mutes the video while the prompt plays and restores full volume when it completes. A pause
     * or stop of the prompt leaves the video muted.
     */
    private void showNoWifiHint() {
        SoundPlayer.get().playWithCallback(R.raw.nowifi_mm, new SoundCallback() {
            @Override
            public void onStart() {
                networkUnavailable = true;
                setVolume(0f);
            }

            @Override
            public void onComplete() {
                networkUnavailable = false;
                setVolume(1f);
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onStop() {
            }
        });
    }

    /**
     * Hides the retry button because the screen closes itself as cancelled 3.5 seconds later.
     */
    private void showServerBusy() {
        errorText.setText("服务器开小差啦，过一会儿再试吧~~");
        refreshButton.setVisibility(View.GONE);
        failedLayout.setVisibility(View.VISIBLE);
        playNoListSound();
        ActivityUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishWithCancel();
            }
        }, 3500);
    }

    /**
     * Releases any earlier player before creating a new one, so repeated calls keep at most one
     * sound player alive.
     */
    private void playNoListSound() {
        try {
            if (player != null) {
                player.release();
            }
            player = MediaPlayer.create(App.getInstance(), R.raw.nolist);
            player.start();
        } catch (Exception e) {
            LogUtil.logError(e);
        }
    }

    /**
     * The failure layout is registered so that taps on it are consumed without reaching the views
     * beneath. A tap on the video toggles pause.
     */
    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finishWithCancel();
        } else if (v == nextButton) {
            finishWithNext();
        } else {
            if (v == recommendLayout) {
                onRecommendClick();
            } else if (v == refreshButton) {
                onRetryClick();
            } else if (v == failedLayout) {
                // 点击失败布局不做处理
            } else if (v == videoView) {
                videoView.togglePause();
            }
        }

    }

    /**
     * Hides the failure layout and restarts the source selection in startPlayback, unless the
     * video view is in its error state.
     */
    private void onRetryClick() {
        failedLayout.setVisibility(View.GONE);
        listView.setFocusable(true);
        if (!videoView.isError()) {
            reload();
        }
    }

    private void reload() {
        startPlayback();
    }

    /**
     * Order of checks: the fixed recommend package when it is installed opens its home screen; any
     * installed target opens through openRecommendApp; a downloaded APK starts installing;
     * otherwise Wi-Fi opens the link, mobile data asks first through requestLoginForVideo, and no
     * network shows the toast and the voice prompt.
     */
    private void onRecommendClick() {
        if (isRecommendAppPackage() && AppInstallChecker.isInstalled("com.sinyee.jalnoren.recommendapp")) {
            openRecommendAppHome();
        } else if (AppInstallChecker.isInstalled(appPackage)) {
            openRecommendApp();
        } else if (AppInstallChecker.isDownloaded(appPackage)) {
            AppDownloadManager.getInstance().installApk(appPackage);
        } else {
            if (NetworkUtils.isWifi()) {
                openRecommendApp();
            } else if (NetworkUtils.isMobileNetwork()) {
                requestLoginForVideo();
            } else {
                showNetworkError();
                showNoWifiHint();
            }
        }
    }

    /**
     * Skips the toast while the voice prompt is playing.
     */
    private void showNetworkError() {
        if (networkUnavailable) return;
        ToastUtils.show(ActivityUtil.getStringByName("bb_network_not_available"));
    }

    public void setVolume(float volume) {
        if (videoView != null) {
            videoView.setVolume(volume);
        }
    }

    private boolean isRecommendAppPackage() {
        return "com.sinyee.jalnoren.recommendapp".equals(appPackage);
    }

    private void openRecommendAppHome() {
        if (AppInstallChecker.isInstalled("com.sinyee.jalnoren.recommendapp")) {
            // Only version codes above 353 are launched, on the HomeActivity component with type
            // "4". Older installs do nothing on tap.
            if (AppInstallChecker.getVersionCode("com.sinyee.jalnoren.recommendapp") > 353) {
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.LAUNCHER");
                Bundle bundle = new Bundle();
                bundle.putString("type", "4");
                intent.putExtras(bundle);
                ComponentName componentName = new ComponentName("com.sinyee.jalnoren.recommendapp",
                        "com.sinyee.jalnoren.recommendapp.home.ui.HomeActivity");
                intent.setComponent(componentName);
                startActivity(intent);
            }
        }
    }

    /**
     * Request code 8412 is the one onActivityResult checks. A result code of 1 there opens the
     * recommended app.
     */
    private void requestLoginForVideo() {
        StatsEvent.launch(4, 8412, false, "在线视频");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8412) {
            if (resultCode == 1) {
                openRecommendApp();
            }
        }
    }

    /**
     * The three finish methods differ only in the result code: RESULT_CANCELED for back, 1 when
     * the playlist ends, 2 for the next button. If setResult throws, the activity still finishes.
     */
    private void finishWithCancel() {
        try {
            setResult(RESULT_CANCELED);
            finish();
        } catch (Exception e) {
            LogUtil.logError(e);
            finish();
        }
    }

    private void finishWithPlaylistEnd() {
        try {
            setResult(1);
            finish();
        } catch (Exception e) {
            LogUtil.logError(e);
            finish();
        }
    }

    private void finishWithNext() {
        try {
            setResult(2);
            finish();
        } catch (Exception e) {
            LogUtil.logError(e);
            finish();
        }
    }

    /**
     * Index into videoList of the item playing now. The adapter highlights this row and
     * playNextVideo advances it.
     */
    int currentIndex = 0;   //当前播放列表
    /**
     * Sum of the type weights of finished videos. In single-video mode it decides between one
     * replay and finishing.
     */
    int playCount = 0;
    //回调
    @Override
    public void onPlayCompleted() {
        playNextVideo();
    }

    @Override
    public void onMobileNetwork() {
    }

    /**
     * With no list or one item, the type weight is added and the video replays only if playCount
     * becomes exactly 1. Type 1 replays once and then finishes on the second completion, and type
     * 0 finishes at once. With a list and a network it steps to the next item or finishes after
     * the last. Offline, it jumps to the next item stored on disk.
     */
    private void playNextVideo() {
        videoView.clearUrl();
        try {
            if (slideTask != null) slideTask.show();
            // The slide list is shown for three seconds at each completion before anything else
            // happens.
            if (videoList == null || videoList.size() <= 1) {
                if (videoList != null) playCount += videoList.get(currentIndex).getType();
                else playCount += videoType;
                LogUtil.debug("playCount :" + playCount);
                if (playCount == 1) {
                    if (!TextUtils.isEmpty(localUrl)) {
                        videoView.playLocalFile(localUrl);
                    } else {
                        fetchIqyUrlAndPlay();
                    }
                } else {
                    finishWithPlaylistEnd();
                }
            } else {
                // The weight is counted in list mode too, but only the offline fallback below
                // reads it.
                playCount += videoList.get(currentIndex).getType();
                if (NetworkUtils.isNetworkAvailable()) {
                    if (currentIndex == videoList.size() - 1) {
                        //播放完毕
                        finishWithPlaylistEnd();
                    } else {
                        currentIndex++;
                        playCurrentVideo();
                    }
                } else {
                    // Searches forward only, from the item after the current one, for an item
                    // whose tracker state is done.
                    boolean found = false;
                    for (int i = currentIndex + 1; i < videoList.size(); i++) {
                        PlayResult result = PlaybackTracker.getInstance().getTask(null, videoList.get(i).getIqiyiId());
                        if (result.state == PlayResult.STATE_DONE) {
                            currentIndex = i;
                            playCurrentVideo();
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // With no stored item ahead, a playCount of 1 allows one more attempt. If
                        // an earlier item is on disk the playlist ends; otherwise the current id
                        // is fetched again, which fails fast without a network.
                        if (playCount == 1) {
                            for (int i = 0; i < currentIndex; i++) {
                                PlayResult result = PlaybackTracker.getInstance().getTask(null, videoList.get(i).getIqiyiId());
                                if (result.state == PlayResult.STATE_DONE) {
                                    finishWithPlaylistEnd();
                                    return;
                                }
                            }

                            fetchIqyUrlAndPlay();
                        } else {
                            finishWithPlaylistEnd();
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logError(e);
            finishWithPlaylistEnd();
        }
    }

    /**
     * Syncs iqyId and the title to the chosen row, redraws the highlight, scrolls the row to the
     * top of the list and fetches the stream. currentIndex must already be set.
     */
    private void playCurrentVideo() {
        iqyId = videoList.get(currentIndex).getIqiyiId();
        currentTitle = videoList.get(currentIndex).getName();

        try {
            adapter.notifyDataSetChanged();
            listView.scrollToPosition(currentIndex);
            // findViewByPosition returns null if the row is not laid out yet, and the catch then
            // skips the fine alignment without blocking playback.
            int gap = listView.getLayoutManager().findViewByPosition(currentIndex).getTop() - listView.getTop();
            listView.scrollBy(0, gap);
        } catch (Exception e) {
            LogUtil.logError(e);
        }

        LogUtil.debug("playVideo ");
        fetchIqyUrlAndPlay();
    }

    /**
     * A playback error re-enables list taps and shows the failure layout with the voice prompt.
     * onPlayFailed only shows a toast.
     */
    @Override
    public void onPlayError() {
        playable = true;
        showFailedLayout();
    }

    @Override
    public void onPlayFailed() {
        playable = true;
        Toast.makeText(this, "加载视频错误！", Toast.LENGTH_SHORT).show();
    }

    /**
     * Redraws the list after buffering so the download icons follow the tracker state.
     */
    @Override
    public void onBufferingEnd() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPreparing() {
        loadingImage.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);
    }

    /**
     * When playing starts the list slides away and the overlays hide. A pause brings the list back
     * with no timer.
     */
    @Override
    public void onPlaying() {
        playable = true;
        loadingImage.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        if (slideTask != null) {
            slideTask.hide();
        }
    }

    @Override
    public void onPaused() {
        loadingImage.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        if (slideTask != null) {
            slideTask.showNow();
        }
    }

    private boolean isLocalAdShown() {
        return false;
    }

    /**
     * Slides the playlist in and out by its own width over one second. show hides it again after
     * three seconds, showNow keeps it visible until hide or a later show is called, and each call
     * clears any pending hide first.
     */
    private class SlideHandler extends Handler implements Runnable {

        TranslateAnimation hideAnimation;
        TranslateAnimation showAnimation;

        public SlideHandler() {
            // Hide moves the list from its place to one width to the right, and show moves it
            // back.
            hideAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
            showAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
            hideAnimation.setDuration(1000);
            showAnimation.setDuration(1000);
        }

        public void hide() {
            removeCallbacksAndMessages(null);
            listView.setVisibility(View.GONE);
            listView.startAnimation(hideAnimation);
        }

        public void show() {
            showNow();
            postDelayed(this, 3000);
        }

        public void showNow() {
            removeCallbacksAndMessages(null);
            ObjectAnimator.ofInt();
            listView.setVisibility(View.VISIBLE);
            listView.startAnimation(showAnimation);
        }

        /**
         * Posted by show after 3000 ms to slide the list out.
         */
        @Override
        public void run() {
            listView.setVisibility(View.GONE);
            listView.startAnimation(hideAnimation);
        }
    }

    /**
     * Pulses the recommend icon every ten seconds until refreshRecommend or releaseRecommend
     * removes its callbacks.
     */
    private class PulseHandler extends Handler implements Runnable {

        ScaleAnimation scaleAnimation;

        public void start() {
            removeCallbacksAndMessages(null);
            if (scaleAnimation == null) {
                // Scales the icon to 105% around its horizontal centre and bottom edge for 100 ms.
                // A repeat count of 2 means three pulses in a row.
                scaleAnimation = new ScaleAnimation(1.0f, 1.05f, 1.0f, 1.05f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 1.0f);
                scaleAnimation.setDuration(100);
                //播放多少次
                scaleAnimation.setRepeatCount(2);
            }
            // The first pulse runs at once, and each run schedules the next one 10000 ms later
            // before it animates.
            post(this);
        }

        @Override
        public void run() {
            postDelayed(this, 10000);
            recommendAppLayout.startAnimation(scaleAnimation);
        }
    }

    /**
     * 播放列表
     */
    private class VideoAdapter extends RecyclerView.Adapter<SongViewHolder> {

        @Override
        public int getItemCount() {
            // An empty list or a null list shows no rows.
            return videoList == null ? 0 : videoList.size();
        }

        @Override
        public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(SongViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        public SongViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(App.getInstance()).inflate(R.layout.item_video_list, parent, false);
            return new SongViewHolder(view);
        }

        /**
         * Binds the name and cover, highlights the row at currentIndex with cyan text and the
         * selected state, and shows the download icon when the tracker reports that id as done.
         */
        public void bindHolder(SongViewHolder holder, final int position) {
            final VideoListBean.VideoItem song = videoList.get(position);
            holder.nameText.setText(song.getName());
            Glide.with(App.getInstance()).load(UrlUtil.getImageBaseUrl() + song.getImageUrl())
                    .placeholder(R.mipmap.iv_image_defaul).into(holder.coverImage);
            if (currentIndex == position) {
                holder.nameText.setTextColor(Color.argb(255, 70, 255, 255));
                holder.itemView.setSelected(true);
            } else {
                holder.nameText.setTextColor(Color.WHITE);
                holder.itemView.setSelected(false);
            }

            if (PlaybackTracker.getInstance().getTask(null, song.getIqiyiId()).state == PlayResult.STATE_DONE) {
                holder.downloadIcon.setVisibility(View.VISIBLE);
            } else {
                holder.downloadIcon.setVisibility(View.GONE);
            }

            //设置监听器
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while a video is still resolving. Otherwise the list hides
                    // and the tapped row plays.
                    if (!playable) return;
                    if (slideTask != null) slideTask.hide();
                    currentIndex = position;
                    playCurrentVideo();
                }
            });
        }
    }

    /**
     * Holds the three child views of a list row. itemView is also kept in its own field so
     * bindHolder can set the selected state and the click listener on the row.
     */
    private class SongViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;

        public ImageView coverImage;

        public ImageView downloadIcon;

        public View itemView;

        public SongViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameText = itemView.findViewById(R.id.tv_song_name);
            coverImage = itemView.findViewById(R.id.iv_song);
            downloadIcon = itemView.findViewById(R.id.iv_download);
        }
    }

}
