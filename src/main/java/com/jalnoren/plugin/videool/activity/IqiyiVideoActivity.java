/*
 * Runs a video playlist page: a PlaylistPlayer built from the CATEGORY and URL intent extras loads
 * the list and calls back into this activity to show loading or error states, select an item and
 * start local or online playback in the OlVideoView. The view reports its own state through the
 * StateChangeListener methods (onPlaying, onPaused, onPlayCompleted and so on), which drive the
 * bottom control bar, the ProgressTicker that refreshes the seek bar and time labels, and the
 * play-time analytics. An AdOverlay and a LocalAdController add ads and a recommend tile, and a
 * side RecyclerView lists the playlist with the current index highlighted. onResume, onPause,
 * adjustLayout and setListeners dereference views and adOverlay that are only assigned in
 * initViews, so initViews has to run before them.
 */
package com.jalnoren.plugin.videool.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnoren.analytics.Analytics;
import com.jalnoren.app.App;
import com.jalnoren.banner.BannerManager;
import com.jalnoren.base.BaseActivity;
import com.jalnoren.callback.SoundCallback;
import com.jalnoren.feature.event.StatsEvent;
import com.jalnoren.manager.ActivityWatcher;
import com.jalnoren.plugin.videool.R;
import com.jalnoren.plugin.videool.ad.AdOverlay;
import com.jalnoren.plugin.videool.ad.LocalAdController;
import com.jalnoren.plugin.videool.ad.PlaylistPlayer;
import com.jalnoren.plugin.videool.player.PlayerControl;
import com.jalnoren.plugin.videool.network.VideoListBean;
import com.jalnoren.plugin.videool.listener.VideoAnimationCallback;
import com.jalnoren.plugin.videool.listener.VideoEventCallback;
import com.jalnoren.plugin.videool.transform.RoundedTransformation;
import com.jalnoren.plugin.videool.widget.BBSeekBar;
import com.jalnoren.plugin.videool.widget.OlVideoView;
import com.jalnoren.utils.ActivityUtil;
import com.jalnoren.utils.BitmapUtils;
import com.jalnoren.utils.LogUtil;
import com.jalnoren.utils.SoundPlayer;
import com.jalnoren.utils.TimeUtil;
import com.jalnoren.utils.ToastUtils;
import com.jalnoren.utils.UrlUtil;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Title: 爱奇艺视频播放页面
 */
public class IqiyiVideoActivity extends BaseActivity implements View.OnClickListener, VideoAnimationCallback, VideoEventCallback, BBSeekBar.OnSeekChangeListener, OlVideoView.StateChangeListener {

    /**
     * 屏幕默认宽度，用于控制布局
     */
    private static final int DESIGN_WIDTH = 1290;
    /**
     * 屏幕默认高度，用于控制布局
     */
    private static final int DESIGN_HEIGHT = 726;
    /**
     * 上面留下的空间
     */
    private static final int MARGIN_TOP = 260;
    /**
     * 播放窗口相对于屏幕左边的距离
     */
    private static final int PLAYER_LEFT_MARGIN = 90 + App.getScreenInfo().getLeftOffset() / 3;
    /**
     * Both player margins are static finals, so App.getScreenInfo() is read once when the class is
     * initialised; the top margin is the 260 design units of MARGIN_TOP plus the device top
     * offset.
     */
    private static final int PLAYER_TOP_MARGIN = MARGIN_TOP + App.getScreenInfo().getTopOffset();
    /**
     * Sent once, with the group id, the first time onResult builds the recommend tile.
     */
    private static final String EVENT_ID_RECOMMEND_CLICK = "dd96d8f98b7740199f5ed04f3cc45556";
    /**
     * 初始化view用到的延时
     */
    private static final int INIT_DELAY_MS = 500;
    /**
     * Sent from onPlaying with the name of the playlist item at currentIndex.
     */
    private static final String EVENT_ID_PLAY = "878a14f036134fa19e5586be0d60dd87";

    /**
     * Set true in onStart and false in onStop; playRawSound checks it so that sound prompts are
     * not played while the page is hidden.
     */
    private boolean isActivityVisible = true;
    /**
     * Stays null until the overlay's PlayerControl calls play or resume; onResume and onPause
     * check for null before using it.
     */
    private LocalAdController adController;
    private PlaylistPlayer videoPresenter;
    private AdOverlay adOverlay;

    /**
     * Index into videoPresenter.getPlaylist() of the selected item; the adapter marks this row as
     * selected, and the retry and result handlers replay this index.
     */
    private int currentIndex = 0;
    private RelativeLayout playLayout;
    private RelativeLayout otherLayout;
    private RelativeLayout loadingLayout;

    private OlVideoView videoView;

    /**
     * SMALL shows the framed player next to the list and bottom bar; BIG hides otherLayout and the
     * bottom bar and stretches playLayout to the screen.
     */
    private enum ScreenMode {
        BIG, SMALL
    }

    private ScreenMode screenMode = ScreenMode.SMALL;

    private ImageView playButton;
    private BBSeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private RelativeLayout bottomLayout;
    private RecyclerView episodeList;

    private VideoListAdapter episodeAdapter;

    private View backButton;

    /**
     * Decoded full background image; croppedBitmap is the slice shown on screen, and both are
     * recycled and cleared in onDestroy.
     */
    private Bitmap sourceBitmap;
    private Bitmap croppedBitmap;

    private RelativeLayout recommendLayout;
    private RelativeLayout recommendAppLayout;

    @Override
    protected View inflateContentView() {
        return View.inflate(this, R.layout.act_iqiyi_video, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.log("iqyactivity onStart");
        isActivityVisible = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BannerManager.getInstance().enabled = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.log("iqyactivity onResume");
        videoView.resume();
        if (adController != null) {
            adController.showAd();
        }
        // The banner is shown only when the overlay has no local ad and the flag set in onCreate
        // is still on.
        if (!adOverlay.hasLocalAd() && BannerManager.getInstance().enabled) {
            showBannerOnLargeScreen();
        }
        adOverlay.setPaused(false);
        ActivityWatcher.get().onResume();
        // 记录恢复时间，用于播放时长统计
        resumeTimeMillis = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        LogUtil.log("iqyactivity onPause");
        videoView.pause();
        if (adController != null) {
            adController.stopPulse();
        }
        adOverlay.setPaused(true);
        adOverlay.stopAudio();

        super.onPause();
        ActivityWatcher.get().onPause();

        // 播放时长统计
        long playDuration = System.currentTimeMillis() - resumeTimeMillis;
        playDurationMillis += playDuration;
    }

    @Override
    protected void onStop() {
        LogUtil.log("iqyactivity onStop");
        isActivityVisible = false;
        // isActivityVisible is cleared before playback stops so that any sound triggered on the
        // way out is suppressed by playRawSound.
        videoView.stopPlayback();
        SoundPlayer.get().stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        App.get().releaseVideo();
        hideBanner();
        // 回收图片
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        if (croppedBitmap != null) {
            croppedBitmap.recycle();
            croppedBitmap = null;
        }
        this.videoView.destroy();
        // Cancelling removes the ticker's pending runs, so it does not keep reading a destroyed
        // videoView every 200 ms.
        if (progressTicker != null) {
            progressTicker.cancel();
            progressTicker = null;
        }
        super.onDestroy();
        // Runs after super.onDestroy and only reads the accumulated playDurationMillis.
        reportPlayDuration();
    }

    @Override
    protected void initViews() {
        // Both extras go straight to the presenter as its album id and request URL; a missing
        // extra arrives as null.
        String category = getIntent().getStringExtra("CATEGORY");
        String url = getIntent().getStringExtra("URL");
        // 记录页面创建时间，刚进入时屏蔽返回键
        createdMillis = System.currentTimeMillis();
        App.get().setVideoState(false);
        this.videoPresenter = new PlaylistPlayer(this);
        this.videoPresenter.setAlbumId(category);
        this.videoPresenter.setRequestUrl(url);
        LogUtil.log("curPlay:" + currentIndex);
        playLayout = (RelativeLayout) findView(R.id.rl_play);
        otherLayout = (RelativeLayout) findView(R.id.rl_others);
        loadingLayout = (RelativeLayout) findView(R.id.rl_loading);
        errorLayout = (RelativeLayout) findView(R.id.rl_error);

        backButton = findView(R.id.iv_back);
        playButton = (ImageView) findView(R.id.iv_play);
        seekBar = (BBSeekBar) findView(R.id.bbsb);
        currentTimeText = (TextView) findView(R.id.tv_current);
        totalTimeText = (TextView) findView(R.id.tv_total);
        videoView = (OlVideoView) findView(R.id.olvv);
        bottomLayout = (RelativeLayout) findView(R.id.rl_window_bottom);
        episodeList = (RecyclerView) findView(R.id.rv);
        // Kept in a field because scrollToCurrent needs scrollToPositionWithOffset, which the
        // plain RecyclerView does not offer.
        layoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(layoutManager);
        episodeAdapter = new VideoListAdapter();
        episodeList.setAdapter(episodeAdapter);

        errorText = (TextView) findView(R.id.tv_error);
        retryButton = (Button) findView(R.id.btn_error);

        // Captured because inside the anonymous PlayerControl below, this refers to the
        // PlayerControl and not to the activity.
        final VideoAnimationCallback activity = this;
        // Overlay callbacks: resume shows a fresh local ad and reloads the playlist, stop halts the
        // video and refreshes it, and play only replaces the ad controller.
        adOverlay = new AdOverlay(new PlayerControl() {

            @Override
            public void play() {
                adController = new LocalAdController(activity);
            }

            @Override
            public void stop() {
                videoView.setCanPlay(false);
                videoView.stopPlayback();
                videoPresenter.refreshPlaylist();
            }

            @Override
            public void resume() {
                adController = new LocalAdController(activity);
                adController.showAd();
                videoView.setCanPlay(true);
                videoPresenter.loadPlaylist();

            }

            @Override
            public boolean isPlaying() {
                // Playing is reported as the negation of the view's pause flag, so any state the
                // view does not count as paused counts as playing.
                return !videoView.getIsPause();
            }
        }, this, DESIGN_WIDTH, DESIGN_HEIGHT);

    }

    // ---------------------------------------------------------------------------------------------
    // region Layout adjust

    private RelativeLayout errorLayout;
    private TextView errorText;
    private Button retryButton;

    @Override
    protected void adjustLayout() {

        // The overlay is shown before the background is loaded, and loadBackgroundImage asks the
        // overlay whether it supplies a background image.
        adOverlay.show();
        // 背景
        loadBackgroundImage();

        // 返回按钮
        adjustLayoutSize(backButton, 180, 180, 24 + App.getScreenInfo().getLeftOffset() / 3, 50 + App.getScreenInfo().getTopOffset() >> 1);
        int backPadding = ActivityUtil.scale(20);
        backButton.setPadding(backPadding, backPadding, backPadding, backPadding);

        // 视频播放窗口
        setupWindowBackground();

        // 播放与暂停按钮
        adjustLayoutParams(playButton, 120, 120, 30, 24, 24, 24);

        // 控制bar窗口
        adjustLayoutWithRightMargin(seekBar, 0, 50, 0, 0, 30);
        // Uses the same size and margins as setSmallScreen, so the page opens in the state that
        // matches ScreenMode.SMALL.
        adjustLayoutSize(playLayout, DESIGN_WIDTH, DESIGN_HEIGHT, PLAYER_LEFT_MARGIN, PLAYER_TOP_MARGIN);

        // 视频播放控件
        adjustSize(videoView, DESIGN_WIDTH, DESIGN_HEIGHT);

        // 底部栏
        adjustSize(bottomLayout, 0, 168);

        // 当前时间提示
        adjustTextViewSize(currentTimeText, 12);
        adjustTextViewSize(totalTimeText, 12);

        // 右边视频列表
        adjustLayoutParams(episodeList, 0, 0, 55, 40, 60 + App.getScreenInfo().getLeftOffset() / 3, 40);

        // 加载动画
        ImageView loadingImage = (ImageView) findView(R.id.iv_loding);
        // The cast requires the layout to give this ImageView an AnimationDrawable; any other
        // drawable throws ClassCastException here.
        AnimationDrawable animationDrawable = (AnimationDrawable) loadingImage.getDrawable();
        animationDrawable.start();
        adjustSize(loadingImage, 730, 530);
        adjustTextViewSize((TextView) findView(R.id.tv_loading), 12);

        // 网络错误时的提示层
        ImageView errorImage = (ImageView) findView(R.id.iv_error);
        adjustLayoutSize(errorImage, 0, 400, 0, 80);

        adjustTextViewSize(errorText, 13);
        adjustLayoutParams(errorText, 0, 0, 20, 5, 20, 5);
        adjustLayoutSize(retryButton, 230, 75, 0, 20);
    }

    /**
     * Draws a frame 60 design units larger than the player (1350 by 786), placed 30 units left of
     * and above it: the left margin is 60 + offset/3 against the player's 90 + offset/3, and the
     * top is 230 + offset against 260 + offset. The outer stroke is 2 × scale(15) with corner
     * radius 3 × scale(15), the inner layout is inset by one stroke and gets its own stroke + 1
     * line at radius 2 × scale(15), and both fills are transparent.
     */
    private void setupWindowBackground() {
        RelativeLayout videoWindow = (RelativeLayout) findView(R.id.rl_window);
        // 1350 786
        adjustLayoutSize(videoWindow, DESIGN_WIDTH + 60, DESIGN_HEIGHT + 60, 60 + App.getScreenInfo().getLeftOffset() / 3, MARGIN_TOP - 30 + App.getScreenInfo().getTopOffset());
        int stroke = ActivityUtil.scale(15);
        int radius = ActivityUtil.scale(15);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0x00000000);
        shape.setCornerRadius(3 * radius);
        shape.setStroke(stroke * 2, ActivityUtil.getColor(R.color.green_dark));
        videoWindow.setBackgroundDrawable(shape);

        // 内部窗口背景
        RelativeLayout insideVideoWindow = (RelativeLayout) findView(R.id.rl_window_inner);
        adjustLayoutParams(insideVideoWindow, 0, 0, stroke, stroke, stroke, stroke);

        GradientDrawable inner = new GradientDrawable();
        inner.setColor(0x00000000);
        inner.setCornerRadius(2 * radius);
        inner.setStroke(stroke + 1, ActivityUtil.getColor(R.color.green));
        insideVideoWindow.setBackgroundDrawable(inner);
    }
    // endregion Layout adjust


    // ---------------------------------------------------------------------------------------------
    // region Event

    @Override
    protected void setListeners() {
        // The back button only gets its listener after INIT_DELAY_MS; together with onBackPressed
        // this keeps back from acting during the first 500 ms.
        ActivityUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                backButton.setOnClickListener(IqiyiVideoActivity.this);
            }
        }, INIT_DELAY_MS);

        playButton.setOnClickListener(this);
        videoView.setOnClickListener(this);
        videoView.setOlVideoStateChangeListener(this);
        retryButton.setOnClickListener(this);
        errorLayout.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        bottomLayout.setOnClickListener(this);
        // The activity is the overlay's click listener, and onClick forwards every click that
        // passes the debounce to adOverlay.onViewClick.
        adOverlay.setClickListener(this);
    }

    @Override
    protected void startPlayback() {
        videoPresenter.loadPlaylist();
    }

    @Override
    public void onClick(View v) {

        // Clicks less than 200 ms apart are dropped before any branch runs, so the dropped click
        // is not forwarded to the overlay either; lastClickTimeMillis starts at 0, so the first
        // click always passes.
        long now = System.currentTimeMillis();
        if (now - lastClickTimeMillis < 200) {
            // 防止快速点击
            return;
        } else {
            lastClickTimeMillis = now;
        }

        if (v == playButton) {
            videoView.togglePause();
            adOverlay.refreshPause();
        } else if (v == videoView) {
            toggleScreenMode();
        } else if (v == recommendLayout) {
            adController.launchOrInstall(this);
        } else if (v == errorLayout || v == retryButton) {
            // Replays currentIndex through the presenter only when the view does not report its
            // error state.
            if (!videoView.isError()) {
                videoPresenter.play(currentIndex);
            }
        } else if (v == backButton) {
            finish();
        }

        // Reached for every view that passes the debounce, including ones matched by none of the
        // branches above.
        adOverlay.onViewClick(v);
    }


    /**
     * Uses the overlay's background file when it has one and falls back to the bundled image when
     * it has none or decoding throws. It keeps the bottom strip whose aspect matches the screen: a
     * 1920 × 1200 image on a 16:9 screen gives height 1920 / 1.777 = 1080 and starts at y = 120.
     * The image must be at least width / ratio tall, or the start row is negative and createBitmap
     * throws.
     */
    private void loadBackgroundImage() {

        // 背景图
        ImageView background = (ImageView) findView(R.id.iv_bg);
        try {
            if (adOverlay.hasBgImage()) {
                sourceBitmap = BitmapUtils.decodeFile(adOverlay.getBgImage());
            } else {
                sourceBitmap = loadDefaultBackground();
            }
        } catch (Exception e) {
            e.printStackTrace();
            sourceBitmap = loadDefaultBackground();
        }


        int width = sourceBitmap.getWidth();
        float ratio = ActivityUtil.getScreenRatio();

        int height = (int) (width / ratio);

        LogUtil.log("width = " + width);
        LogUtil.log("mSourceBitmap.getHeight() = " + sourceBitmap.getHeight());
        LogUtil.log("height = " + height);
        LogUtil.log("width = " + width);

        // 截取图片
        croppedBitmap = Bitmap.createBitmap(sourceBitmap, 0, sourceBitmap.getHeight() - height, sourceBitmap.getWidth(), height);
        background.setImageBitmap(croppedBitmap);
    }

    private Bitmap loadDefaultBackground() {
        return BitmapUtils.decodeResource(this, R.mipmap.act_bg);
    }


    /**
     * Creates the ticker on first use, so callers like onPlaybackFailed can cancel it before
     * playback has ever started.
     */
    private ProgressTicker getProgressTicker() {
        if (progressTicker == null) {
            progressTicker = new ProgressTicker();
        }
        return progressTicker;
    }

    //---------------------------------------------视频状态实时监测------------------------------------------------//

    private void onPlaybackFailed() {
        getProgressTicker().cancel();
        this.videoView.release();
        StatsEvent.launch(4, 9002, false, "在线视频");
    }

    /**
     * Hides the error layer and the bottom bar while loading; onPlaying and onPaused bring the bar
     * back.
     */
    @Override
    public void showLoading() {
        errorLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.GONE);
    }

    @Override
    public void hideLoading() {
        // Only refreshes the list; the loading layer is hidden later by playLocalVideo,
        // playOnlineVideo or onPlaying.
        episodeAdapter.notifyDataSetChanged();
    }

    /**
     * The highlight always moves to the new index, but while the overlay runs a countdown the view
     * is not reset and no playback starts; only the list is scrolled.
     */
    @Override
    public void selectVideo(int index) {
        this.currentIndex = index;
        episodeAdapter.notifyDataSetChanged();
        if (!this.adOverlay.hasCountdown()) {
            videoView.reset();
            videoPresenter.playItem(this.currentIndex);
        }
        scrollToCurrent();
    }

    @Override
    public void showPlayError() {

        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        playRawSound(R.raw.web_error);
        errorText.setText(ActivityUtil.getString(R.string.web_error));
    }

    /**
     * Skips the sound while the page is between onStop and onStart.
     */
    private void playRawSound(int rawId) {
        if (!isActivityVisible) {
            return;
        }
        SoundPlayer.get().play(rawId);
    }

    @Override
    public void playLocalVideo(String path) {
        loadingLayout.setVisibility(View.GONE);
        videoView.playUrl(path);
    }

    @Override
    public void playOnlineVideo(String onLineUrl) {
        LogUtil.log("playOlUrl:" + onLineUrl);
        loadingLayout.setVisibility(View.GONE);
        videoView.playOnlineUrl(onLineUrl);

    }

    /**
     * Goes back to small mode, releases the player and stops the ticker, so no stale progress is
     * drawn behind the error layer.
     */
    @Override
    public void showNetworkError() {
        setSmallScreen();
        this.videoView.release();
        errorText.setText(ActivityUtil.getString(R.string.wifi_error));
        playRawSound(R.raw.nonet);
        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        getProgressTicker().cancel();
    }

    /**
     * Same as showNetworkError but without the sound or a toast.
     */
    private void showWifiErrorState() {
        setSmallScreen();
        this.videoView.release();
        errorText.setText(ActivityUtil.getString(R.string.wifi_error));
        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        getProgressTicker().cancel();
    }

    @Override
    public void onNoNetwork() {
        // The toast is shown before the sound starts, because showToast drops toasts while
        // SoundPlayer is playing.
        showToast(ActivityUtil.getString(R.string.wifi_error));
        playRawSound(R.raw.nonet);
    }

    @Override
    public void showNoNetwork() {
        onNoNetwork();
    }

    @Override
    public void showMobileNetworkTip() {
        // While the overlay's countdown runs, the tip is skipped; code 9003 comes back through
        // onActivityResult to handleRetryResult.
        if (this.adOverlay.hasCountdown()) {
            return;
        }
        StatsEvent.launch(4, 9003, false, "在线视频");
    }

    @Override
    public void showMobileNetworkDialog() {
        // Code 9004 comes back through onActivityResult to handleWebResult.
        StatsEvent.launch(4, 9004, false, "在线视频");
    }

    @Override
    public void onPreparing() {
        showLoading();
    }

    @Override
    public void onPlayCompleted() {
        // The play time is reported before moving on, closing the span opened in onPlaying; the
        // presenter then decides what follows currentIndex.
        Analytics.get().sendEvent("E96FFA10DB6AE408312AA2BB4D48E0F3");
        reportPlayTime();
        videoPresenter.playNext(currentIndex);
    }

    @Override
    public void onPlayError() {
        showNetworkError();
    }

    @Override
    public void onPlayFailed() {
        showToast("加载视频错误！");
        showNetworkError();
    }

    @Override
    public void onBufferingEnd() {
        episodeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPlaying() {
        // The bottom bar is shown only in small mode, matching what setBigScreen and
        // setSmallScreen do.
        SoundPlayer.get().stop();
        if (screenMode == ScreenMode.SMALL) {
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
        loadingLayout.setVisibility(View.GONE);
        playButton.setImageResource(R.drawable.selector_press_play);
        getProgressTicker().start();
        SoundPlayer.get().stop();

        // Requires a non-null playlist with currentIndex in range; playStartSeconds then opens a
        // new span for reportPlayTime.
        Analytics.get().sendEventWithParam(EVENT_ID_PLAY, videoPresenter.getPlaylist().get(currentIndex).getName());
        playStartSeconds = System.currentTimeMillis() / 1000;
    }

    @Override
    public void onPaused() {
        // Unlike onPlaying, the bar is shown in both screen modes so the play button stays
        // reachable; the ticker stops and the open play span is reported.
        bottomLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        playButton.setImageResource(R.drawable.selector_press_pause);
        getProgressTicker().cancel();
        reportPlayTime();
    }

    @Override
    public void onMobileNetwork() {
        onPlaybackFailed();
    }

    private LinearLayoutManager layoutManager;

    /**
     * An offset of 0 puts the current item at the top of the list; any exception is only logged.
     */
    private void scrollToCurrent() {
        try {
            episodeAdapter.notifyDataSetChanged();
            layoutManager.scrollToPositionWithOffset(currentIndex, 0);
        } catch (Exception e) {
            LogUtil.log(e.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        episodeAdapter.notifyDataSetChanged();
        // The list is refreshed for every request code, and codes not listed below are otherwise
        // ignored.
        switch (requestCode) {
            case 8412:
                handleRecommendResult(resultCode);
                break;
            case 8413:
                // Request codes match those passed to StatsEvent.launch in this class: 8412 from
                // onMobileNetworkTip, 9002 from onPlaybackFailed, 9003 from showMobileNetworkTip and
                // 9004 from showMobileNetworkDialog. A result code of 1 means the user accepted.
                if (adOverlay != null && 1 == resultCode) {
                    adOverlay.openClickedAd();
                }
                break;
            case 9002:
                handleTrafficResult(resultCode);
                break;
            case 9003:
                handleRetryResult(resultCode);
                break;
            case 9004:
                handleWebResult(resultCode);
                break;
        }
    }

    /**
     * Reached for request code 8412, which onMobileNetworkTip launches; only result 1 opens the ad
     * link.
     */
    private void handleRecommendResult(int resultCode) {
        if (resultCode == 1) {
            adController.openAdLink();
        }
    }

    /**
     * Result 1 switches the presenter to sequential mode, allows mobile traffic and replays
     * currentIndex through play; handleTrafficResult instead restarts the view directly and caches
     * the item, and handleRetryResult uses playItem.
     */
    private void handleWebResult(int resultCode) {
        if (resultCode == 1) {
            videoPresenter.setSequential(true);
            videoView.setCanUseTraffic(true);
            videoPresenter.play(currentIndex);
        } else {
            showWifiErrorState();
        }
    }

    private void handleTrafficResult(int resultCode) {
        if (resultCode == 1) {
            videoPresenter.setSequential(true);
            videoView.setCanUseTraffic(true);
            videoView.prepareAndPlay();
            videoPresenter.cacheItem(currentIndex);
        } else {
            showWifiErrorState();
        }
    }

    private void handleRetryResult(int resultCode) {
        if (resultCode == 1) {
            videoPresenter.setSequential(true);
            videoView.setCanUseTraffic(true);
            videoPresenter.playItem(currentIndex);
        } else {
            showWifiErrorState();
        }

    }

    /**
     * The transition is set after super.finish, which is when overridePendingTransition takes
     * effect for the closing animation.
     */
    @Override
    public void finish() {
        super.finish();
        // 退出动画
        overridePendingTransition(R.anim.fade_in, R.anim.slide_null);
    }

    /**
     * Closes the page once the presenter reports the end of the album.
     */
    @Override
    public void onAlbumFinished() {
        finish();
    }

    @Override
    public void onResult(String recommendImage, String groupId) {
        // The tile is built and the event sent only on the first call; later calls only make it
        // visible again, so a later recommendImage is not applied.
        if (recommendLayout == null) {

            Analytics.get().sendEventWithParam(EVENT_ID_RECOMMEND_CLICK, groupId);

            recommendLayout = (RelativeLayout) findView(R.id.rl_video_recommend);
            recommendAppLayout = (RelativeLayout) findView(R.id.rl_video_recommend_app);
            LogUtil.log("path:" + recommendImage);
            ActivityUtil.setBackground(recommendAppLayout, recommendImage);
            adjustLayoutSize(recommendLayout, 198, 182, 0, MARGIN_TOP + 16 + App.getScreenInfo().getTopOffset());
            adjustLayoutSize(recommendAppLayout, 144, 144, 32, 20);
            recommendLayout.setOnClickListener(this);
        }
        recommendLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideAd() {
        // Null before the first onResult, in which case there is nothing to hide.
        if (recommendLayout != null) {
            recommendLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMobileNetworkTip() {
        StatsEvent.launch(4, 8412, false, "在线视频");
    }

    @Override
    public void onScaleAnimation(ScaleAnimation scaleAnimation) {
        // Relies on onResult having created recommendAppLayout first.
        recommendAppLayout.startAnimation(scaleAnimation);
    }

    private void toggleScreenMode() {
        // Ignored while the loading or error layer is visible, so those layers cannot be hidden
        // behind a full-screen player.
        if (loadingLayout.getVisibility() == View.VISIBLE || errorLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        if (screenMode == ScreenMode.SMALL) {
            setBigScreen();
        } else {
            setSmallScreen();
        }
    }

    /**
     * Restores exactly the player size and margins set in adjustLayout.
     */
    private void setSmallScreen() {
        screenMode = ScreenMode.SMALL;
        adjustLayoutSize(playLayout, DESIGN_WIDTH, DESIGN_HEIGHT, PLAYER_LEFT_MARGIN, PLAYER_TOP_MARGIN);
        adjustSize(videoView, DESIGN_WIDTH, DESIGN_HEIGHT);
        otherLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * playLayout takes the real screen size from ScreenInfo while the video view is sized by the
     * App design constants.
     */
    private void setBigScreen() {
        screenMode = ScreenMode.BIG;
        otherLayout.setVisibility(View.GONE);
        adjustSize(playLayout, App.getScreenInfo().getScreenWidth(), App.getScreenInfo().getScreenHeight());
        adjustSize(videoView, App.DESIGN_WIDTH, App.DESIGN_HEIGHT);
        bottomLayout.setVisibility(View.GONE);
    }

    /**
     * 数值低于4.7时不处理，否则（或读取失败时）启动服务
     */
    private void showBannerOnLargeScreen() {
        try {
            if (ActivityUtil.getScreenInches(this) < 4.7) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        BannerManager.getInstance().showBanner(2);
    }

    private void showToast(final String toastText) {
        // Drops the toast whenever SoundPlayer reports it is playing, so a voice prompt and a
        // toast never show together.
        if (SoundPlayer.get().isPlaying()) {
            return;
        }
        ToastUtils.show(toastText);
    }

    @Override
    public void onNoWifi() {
        showToast(ActivityUtil.getStringByName("network_not_available"));
        // Mutes the video while the prompt plays and sets volume back to 1.0 on completion, stop
        // or error, so every way the prompt can end restores sound.
        SoundPlayer.get().playWithCallback(R.raw.nowifi_mm, new SoundCallback() {

            @Override
            public void onComplete() {
                setVideoVolume(1.0f);
            }

            @Override
            public void onStart() {
                setVideoVolume(0.0f);
            }

            @Override
            public void onStop() {
                setVideoVolume(1.0f);
            }

            @Override
            public void onError() {
                setVideoVolume(1.0f);
            }

        });
    }

    /**
     * Null-safe because the sound callbacks may fire before initViews or after the page is torn
     * down.
     */
    public void setVideoVolume(float v) {
        if (videoView != null) {
            videoView.setVolume(v);
        }
    }


    // region seekBar

    @Override
    public void onProgressChanged(int seek, boolean fromUser) {
        // Seeks whatever fromUser is, then resumes playback and hides the pause ad.
        LogUtil.log("onProgressChanged");
        videoView.seek(seek);
        videoView.play();
        adOverlay.hidePauseAd();
    }

    /**
     * 进度播放器
     */
    private ProgressTicker progressTicker;

    /**
     * A Handler that posts itself as a Runnable: start posts it once, run reposts it every 200 ms,
     * and cancel removes every pending callback (the null token matches all), which is the only
     * way the loop stops.
     */
    private class ProgressTicker extends Handler implements Runnable {
        SimpleDateFormat simpleDateFormat;
        private String totalTimeString;
        private long duration;

        /**
         * Needs start to have run at least once, because formatTime uses the format created there.
         */
        public void reset() {
            cancel();
            seekBar.setProgress(0L);
            currentTimeText.setText(formatTime(0L));
            totalTimeText.setText(formatTime(0L));
        }

        public void cancel() {
            removeCallbacksAndMessages(null);
        }

        /**
         * Over 3,600,000 ms (one hour) the labels use HH:mm:ss, otherwise mm:ss; a 5,400,000 ms
         * video shows 01:30:00 as its total.
         */
        public void start() {
            cancel();
            duration = videoView.getDuration();
            if (duration > 3600000) {
                simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
            } else {
                simpleDateFormat = new SimpleDateFormat("mm:ss");
            }
            totalTimeString = formatTime(duration);
            seekBar.setMaxProgress(duration);
            post(this);
        }

        @Override
        public void run() {
            // The next tick is scheduled before reading the position, so the period stays about
            // 200 ms however long the update takes.
            postDelayed(this, 200);
            long currentProgress = videoView.getCurrentPosition();
            seekBar.setProgress(currentProgress);
            totalTimeText.setText(totalTimeString);
            currentTimeText.setText(formatTime(currentProgress));
        }

        /**
         * Treats the millisecond count as a Date and subtracts the zone's raw offset so that
         * formatting in the default zone prints elapsed time; at UTC+8, 90,000 ms becomes local
         * 00:01:30 and prints 01:30.
         */
        private String formatTime(long time) {
            long zone = time - TimeZone.getDefault().getRawOffset();
            Date d = new Date(zone);
            return simpleDateFormat.format(d);
        }
    }

    // endregion seekBar


    // region adapter
    private class VideoListAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((VideoItemHolder) holder, position);
        }

        public VideoItemHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(App.get()).inflate(R.layout.item_video, parent, false);
            return new VideoItemHolder(view);
        }

        /**
         * setSelected drives the StateListDrawable built in VideoItemHolder. The image URL is the
         * image base URL plus the item's path, with rounded corners of scale(45), and the download
         * icon is shown when isPlayable is true. A click hides the pause ad, is ignored while
         * loading or on the current row, and otherwise goes through selectVideo.
         */
        public void bindItem(VideoItemHolder holder, final int position) {
            holder.rootView.setSelected(position == currentIndex);
            LogUtil.log("onBindViewHolder curPlay:" + currentIndex);
            VideoListBean.VideoItem videoItem = videoPresenter.getPlaylist().get(position);
            LogUtil.log(UrlUtil.getImageBaseUrl() + videoItem.getImageUrl());
            Glide.with(App.get()).load(UrlUtil.getImageBaseUrl() + videoItem.getImageUrl())
                    .placeholder(R.mipmap.ic_default_circle)
                    .bitmapTransform(new RoundedTransformation(App.get(), ActivityUtil.scale(45), 0, RoundedTransformation.CornerType.ALL))
                    .into(holder.iconView);
            boolean playable = videoPresenter.isPlayable(videoItem);
            holder.downloadIcon.setVisibility(playable ? View.VISIBLE : View.GONE);
            holder.nameText.setText(videoItem.getName());
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adOverlay.hidePauseAd();
                    if (loadingLayout.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    //点击同一个item，不处理
                    if (position == currentIndex) {
                        return;
                    }
                    selectVideo(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reports 0 items while the presenter has no playlist yet.
            return videoPresenter.getPlaylist() == null ? 0 : videoPresenter.getPlaylist().size();
        }
    }
    // endregion

    // region viewholder

    private class VideoItemHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public RelativeLayout itemLayout;
        public TextView nameText;
        public ImageView iconView;
        public ImageView downloadIcon;


        public VideoItemHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.rl_item);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            downloadIcon = (ImageView) itemView.findViewById(R.id.iv_download);

            // Sizes are design units passed to the activity's adjust helpers, so rows scale with
            // the rest of the page.
            adjustLayoutSize(itemLayout, 0, 0, 0, 36);
            adjustLayoutParams(iconView, 360, 228, 20, 20, 20, 10);
            adjustLayoutParams(nameText, 360, 0, 20, 0, 20, 20);
            adjustLayoutSize(downloadIcon, 65, 65, 310, 182);

            adjustTextViewSize(nameText, 14);

            setItemBackground();

        }

        /**
         * The selected state has a yellow fill and an orange stroke, and the default has a green
         * fill. The empty state set matches every state, so it must be added last; added first, it
         * would always win and the selected look would never show.
         */
        private void setItemBackground() {
            StateListDrawable bgDrawable = new StateListDrawable();

            GradientDrawable selectedDrawable = new GradientDrawable();
            int stroke = ActivityUtil.scale(10);
            int radius = ActivityUtil.scale(15);
            selectedDrawable.setColor(ActivityUtil.getColor(R.color.yellow));
            selectedDrawable.setCornerRadius(3 * radius);
            selectedDrawable.setStroke(stroke, ActivityUtil.getColor(R.color.orange));

            GradientDrawable normalDrawable = new GradientDrawable();
            normalDrawable.setColor(ActivityUtil.getColor(R.color.green_light));
            normalDrawable.setCornerRadius(3 * radius);

            bgDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
            bgDrawable.addState(new int[]{}, normalDrawable);

            itemLayout.setBackgroundDrawable(bgDrawable);
        }

    }


    @Override
    public void onBackPressed() {
        // 页面刚创建时屏蔽返回键
        long currentTime = System.currentTimeMillis();
        // createdMillis is only set in initViews and never updated here, so this blocks back
        // presses only during the first 500 ms after the views are set up.
        if (currentTime - createdMillis < INIT_DELAY_MS) {
            // createdMillis starts at -1, so a back press before initViews gives a huge difference
            // and is not blocked.
            return;
        }
        super.onBackPressed();
    }

    private void hideBanner() {
        BannerManager.getInstance().hideBanner();
    }

    // 上次点击时间，防止快速重复点击
    private long lastClickTimeMillis;
    // 页面创建时间，用于刚进入时屏蔽返回键
    private long createdMillis = -1;

    // 本次 onResume 的时间
    private long resumeTimeMillis;
    // 播放时长统计(onPause对应)
    private long playDurationMillis;

    /**
     * Converts the total to whole seconds, 125,000 ms giving 125, and sends it only when TimeUtil
     * returns a non-empty bucket key.
     */
    private void reportPlayDuration() {
        if (playDurationMillis > 0) {
            String durationKey = TimeUtil.getDurationKey(playDurationMillis / 1000);
            if (!TextUtils.isEmpty(durationKey)) {
                Analytics.get().sendEventWithParam("3F38A19F221ECEA9DBE8B26A324E72E5", durationKey);
            }
        }
    }

    // 视频播放开始时间（统计）
    private long playStartSeconds;

    /**
     * 统计视频播放时长
     */
    private void reportPlayTime() {
        // A span counts only if one is open and lasted at least a second; a start of 1000 s and an
        // end of 1090 s report 90 s. If TimeUtil returns no key, the start is kept and a later
        // call measures from the same start.
        long playEnd = System.currentTimeMillis() / 1000;
        long duration = playEnd - playStartSeconds;
        if (playStartSeconds != 0 && duration > 0) {
            String dkey = TimeUtil.getDurationKey(duration);
            if (!TextUtils.isEmpty(dkey)) {
                Analytics.get().sendEventWithParam("30D95761F9BE6E5F10AF467201340C21", dkey);
                playStartSeconds = 0;
            }
        }
    }

    @Override
    protected void onLayoutReady() {
    }

}
