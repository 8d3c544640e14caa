/*
 * A SurfaceView that wraps one MediaPlayer, plays a URL or an asset file, keeps pause, error and
 * buffering flags, and reports each state change to a StateChangeListener. Each play method sets
 * the source and calls prepareAndPlay, which resets the player and calls prepareAsync. onPrepared
 * then either starts playback or stays paused, seeks back to savedPosition and attaches the
 * surface. Pause, stop and network loss save the current position, so the next prepare can resume
 * from it. The surface callbacks tie the player's life to the surface: destroying the surface
 * releases the player, and creating it prepares the player again. A "WIFI" event from RxBus can
 * cut off an online stream that is still buffering once Wi-Fi is lost.
 */
package com.jalnoren.plugin.videool.widget;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalnoren.analytics.Analytics;
import com.jalnoren.app.App;
import com.jalnoren.utils.LogUtil;
import com.jalnoren.utils.NetworkUtils;
import com.jalnoren.utils.RxBus;
import com.jalnoren.utils.network.PlaybackTracker;

import java.io.File;
import java.io.FileDescriptor;

import rx.Observable;
import rx.functions.Action1;

/**
 * 描述	：视频播放器
 */
public class OlVideoView extends SurfaceView implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {
    private static final String TAG = "OlVideoView";
    private StateChangeListener listener;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private int bufferPercent;
    /**
     * An outside gate: while false, prepareAndPlay, resumePlayback and onPrepared do nothing.
     */
    private boolean canPlay = true;
    /**
     * Cleared while a prepare is running and by pause(); set again by onPrepared, a failed
     * prepare, resume() and setCanPlay(true). resumePlayback does nothing while it is false.
     */
    private boolean canResume = true;
    private boolean buffering = false;// 是否正在缓冲
    private Observable<Boolean> wifiObservable;
    /**
     * Set only by playOnlineUrl. It turns on buffering tracking and lets the Wi-Fi handler act.
     */
    private boolean isOnline = false;
    private boolean isPaused = false;
    /**
     * Set by notifyError and cleared by notifyStart; while true, resumePlayback refuses to run.
     */
    private boolean isError = false;
    private boolean canUseTraffic = false;
    private String filePath;
    private String url;
    /**
     * In milliseconds as returned by getCurrentPosition; -1 means nothing is saved.
     */
    private int savedPosition = -1;
    /**
     * Set by onError for code -38; the following onCompletion then prepares the source again
     * instead of reporting completion.
     */
    private boolean needRetry = false;
    /**
     * Set by releaseOnError so the completion callback that follows an error does not also report
     * a finished play.
     */
    private boolean ignoreCompletion = false;

    /**
     * 是否允许使用流量播放
     *
     * @param canUseTraffic
     */
    public void setCanUseTraffic(boolean canUseTraffic) {
        // Read only by playIfNetworkOk and the Wi-Fi handler when deciding whether to play over
        // mobile data.
        this.canUseTraffic = canUseTraffic;
    }


    public OlVideoView(Context context) {
        super(context);
        initSurface();
    }

    public OlVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSurface();
    }


    //--------------------------------------------------------------------------------
    //	初始化
    //--------------------------------------------------------------------------------

    // 初始化Surface
    private void initSurface() {
        // Both the surface callback and the bus subscription are undone in destroy().
        surfaceHolder = getHolder();
        // 回调接口
        surfaceHolder.addCallback(this);
        // 注册事件
        subscribeWifi();
    }


    //--------------------------------------------------------------------------------
    //	播放控制
    //--------------------------------------------------------------------------------

    /**
     * 继续播放
     */
    public void resume() {
        LogUtil.log(isPaused + " mIsPause  onResume");
        // Both gates are opened before resumePlayback, which would otherwise return early after
        // pause() or setCanPlay(false).
        canPlay = true;
        canResume = true;
        resumePlayback();
    }

    public void stopPlayback() {
        // Because isPaused stays true, a later prepare ends in onPrepared with notifyPaused
        // instead of start, then seeks to the saved position.
        isPaused = true;
        try {
            if (mediaPlayer != null) {
                int pos = mediaPlayer.getCurrentPosition();
                // A position of 0 is not saved, so savedPosition keeps any earlier value.
                if (pos > 0) {
                    savedPosition = pos;
                }
                stopPlayer();
                notifyPaused();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public void destroy() {
        try {
            // The listener is cleared first, so none of the teardown steps below reach it.
            listener = null;
            if (mediaPlayer != null) {
                stopPlayer();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // 删除注册事件
            unsubscribeWifi();
            // The player is already null here, so this call only logs.
            surfaceDestroyed(surfaceHolder);
            surfaceHolder.removeCallback(this);
            getHolder().getSurface().release();
            surfaceHolder = null;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * 开始播放
     */
    public void play() {
        try {
            // Skipped while already playing, so a second call does not send another onPlaying.
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                isPaused = false;
                notifyPlaying();
            }
        } catch (Exception e) {
            LogUtil.printException(e);
        }
    }

    public void setCanPlay(boolean canPlay) {
        this.canPlay = canPlay;
        if (this.canPlay) {
            canResume = true;
        }
    }

    public boolean getIsPause() {
        return isPaused;
    }

    public boolean isError() {
        return isError;
    }

    public void seek(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    private void resumePlayback() {
        // The guards run in order: an error or canPlay false, then no source, then canResume
        // false; any one of them ends the call silently.
        if (isError || !canPlay)
            return;
        if (TextUtils.isEmpty(url) && TextUtils.isEmpty(filePath))
            return;
        if (!canResume) return;

        try {
            if (mediaPlayer != null) {
                Log.e(TAG, "Play-continue");
                if (!isPaused) {
                    mediaPlayer.start();
                    notifyPlaying();
                } else {
                    notifyPaused();
                }
                // Unlike onPrepared, a saved position of 0 is also applied here.
                if (savedPosition >= 0) {
                    mediaPlayer.seekTo(savedPosition);
                    savedPosition = -1;
                }
            } else {
                // No player exists after stopPlayback, release, an error or a destroyed surface,
                // so the source is prepared again from scratch.
                prepareAndPlay();
            }
        } catch (Exception e) {
            notifyError();
        }
    }

    /**
     * 监听wifi
     */
    private void subscribeWifi() {
        // Listens for Boolean "WIFI" events on RxBus; destroy() unregisters them through
        // unsubscribeWifi.
        wifiObservable = RxBus.getInstance().register("WIFI", Boolean.class);
        wifiObservable.subscribe(new Action1() {
            @Override
            public void call(Object isWifi) {
                checkWifi(((Boolean) isWifi));
            }

            public void checkWifi(Boolean isWifi) {
                LogUtil.log("call:" + isError + "==" + buffering + "==" + isOnline);
                // wifi链接不可用时
                if (!isWifi && !NetworkUtils.isWifi()) {
                    try {
                        // Only an online URL that is still buffering and has no error is affected;
                        // local files and fully buffered streams keep playing.
                        if (TextUtils.isEmpty(url) || !isOnline || isError || !buffering)
                            return;
                        // If mobile data is allowed, or the device is not on a mobile network
                        // either, the position is saved, the player reset and an error reported.
                        // Otherwise the listener is asked about mobile data and the player is
                        // released.
                        if (canUseTraffic || !NetworkUtils.isMobileNetwork()) {
                            if (mediaPlayer != null) {
                                int pos = mediaPlayer.getCurrentPosition();
                                if (pos > 0) {
                                    savedPosition = pos;
                                }
                                mediaPlayer.reset();
                            }
                            buffering = false;
                            PlaybackTracker.getInstance().stop();

                            // 调用播放错误通知接口
                            notifyError();
                        } else {
                            notifyMobileNetwork();
                            release();
                        }
                    } catch (Exception e) {
                        buffering = false;
                        PlaybackTracker.getInstance().stop();

                        // 调用播放错误通知接口
                        notifyError();

                    }
                }
            }
        });
    }

    /**
     * 暂停播放
     */
    public void pause() {
        // pause() leaves isPaused unchanged but blocks resumePlayback until resume() or
        // setCanPlay(true).
        canResume = false;
        pauseMedia();
    }

    private void pauseMedia() {
        if (mediaPlayer != null) {
            try {
                // The position is saved before pausing so a later re-prepare can seek back to it.
                int pos = mediaPlayer.getCurrentPosition();
                if (pos > 0) {
                    savedPosition = pos;
                }
                mediaPlayer.pause();
                notifyPaused();
            } catch (Exception e) {
                notifyError();
            }
        }
    }

    /**
     * 删除wifi监听
     */
    private void unsubscribeWifi() {
        RxBus.getInstance().unregister("WIFI", wifiObservable);
    }

    public void playOnlineUrl(String videoUrl) {
        LogUtil.log("iqy playOlUrl");
        LogUtil.log("iqy playOlUrl:" + videoUrl);
        // filePath is cleared because prepareAndPlay picks filePath over url whenever filePath is
        // non-empty.
        filePath = null;
        url = videoUrl;
        isPaused = false;
        isOnline = true;
        savedPosition = -1;
        prepareAndPlay();
        LogUtil.log("url:" + videoUrl);
    }

    public void playUrl(String videoUrl) {
        LogUtil.log("iqy playUrl");
        filePath = null;
        url = videoUrl;
        // Same as playOnlineUrl, but with isOnline false there is no buffering tracking and the
        // Wi-Fi handler ignores it.
        isOnline = false;
        isPaused = false;
        savedPosition = -1;
        prepareAndPlay();
    }

    public void playLocalFile(String localUrl) {
        // 设置播放地址
        url = null;
        // The path is opened as an asset name through AssetManager.openFd in prepareAndPlay, not
        // as a file on storage.
        filePath = localUrl;
        isOnline = false;
        isPaused = false;
        savedPosition = -1;
        prepareAndPlay();
    }

    public void reset() {
        try {
            if (mediaPlayer != null) {
                // The sources are cleared, so resumePlayback and prepareAndPlay refuse to run
                // until a new play call; the player object is kept for reuse.
                clearUrl();

                stopPlayer();
                mediaPlayer.reset();
            }
        } catch (Exception e) {
            LogUtil.logWithTag(TAG, e.toString());
        }
    }

    public void release() {
        try {
            if (mediaPlayer != null) {
                // url and filePath are kept, so a later prepareAndPlay or resume creates a new
                // player for the same source.
                PlaybackTracker.getInstance().stop();

                stopPlayer();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            LogUtil.logWithTag(TAG, e.toString());
            // Set to null in the catch as well, so a player that threw is never used again.
            mediaPlayer = null;
        }
    }

    public void clearSource() {
        try {
            // Unlike release(), this drops the source too, so nothing can be prepared until a new
            // play call.
            url = null;
            filePath = null;
            if (mediaPlayer != null) {
                stopPlayer();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            LogUtil.logWithTag(TAG, e.toString());
        }
    }

    public void replay() {
        try {
            if (mediaPlayer != null) {
                // Reuses a live player from position 0. Without one the current source is prepared
                // again. A failure is reported as a failed play.
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
            } else {
                prepareAndPlay();
            }
        } catch (Exception e) {
            notifyPlayFailed();
        }
    }

    // stop() throws in the idle and error states, as after reset() or a playback error; reset()
    // and release() are allowed in every state.
    private void stopPlayer() {
        try {
            mediaPlayer.stop();
        } catch (IllegalStateException e) {
            LogUtil.logWithTag(TAG, e.toString());
        }
    }

    public void togglePause() {
        // Starts the player whenever it exists and is not playing, and reports onPlaying.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            isPaused = true;
            notifyPaused();
        } else if (mediaPlayer != null) {
            mediaPlayer.start();
            isPaused = false;
            notifyPlaying();
        }
    }

    /**
     * 获取当前播放时间
     *
     * @return 当前播放时间
     */
    public int getCurrentPosition() {
        try {
            // Returns 0 when there is no player or the call throws.
            if (mediaPlayer != null) {
                return mediaPlayer.getCurrentPosition();
            } else {
                return 0;
            }
        } catch (Exception e) {
            LogUtil.printException(e);
            return 0;
        }
    }

    /**
     * 获取当前视频总时间
     *
     * @return 视频总时间
     */
    public int getDuration() {
        try {
            // Returns 0 when there is no player or the call throws.
            if (mediaPlayer != null) {
                return mediaPlayer.getDuration();
            } else {
                return 0;
            }
        } catch (Exception e) {
            LogUtil.printException(e);
            return 0;
        }
    }

    /**
     * 设置播放状态变更监听事件
     *
     * @param listener 回调接口
     */
    public void setOlVideoStateChangeListener(StateChangeListener listener) {
        this.listener = listener;
    }

    public void clearUrl() {
        url = null;
        filePath = null;
        buffering = false;
    }

    /**
     * 当网络正常时播放
     */
    public boolean playIfNetworkOk() {
        // Returns false only when there is no source; no network (which reports an error) and the
        // mobile-data prompt both return true.
        isPaused = false;
        if (TextUtils.isEmpty(url) && TextUtils.isEmpty(filePath)) {
            LogUtil.logWithTag(TAG, "url error");
            return false;
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            notifyError();
            return true;
        } else {
            if (!NetworkUtils.isMobileNetwork() || canUseTraffic) {
                prepareAndPlay();
                return true;
            } else {
                notifyMobileNetwork();
                return true;
            }
        }
    }


    //--------------------------------------------------------------------------------
    //	播放准备
    //--------------------------------------------------------------------------------

    // 播放视频
    public void prepareAndPlay() {
        // Needs a source, a surface holder and canPlay; on success it reports onPreparing and
        // leaves the rest to onPrepared, onError and onCompletion.
        LogUtil.logWithTag(TAG, "playVideo");
        if (TextUtils.isEmpty(url) && TextUtils.isEmpty(filePath)) {
            LogUtil.logWithTag(TAG, "url error");
            return;
        }
        LogUtil.logWithTag(TAG, "mSurfaceHolder == null:" + (surfaceHolder == null));
        LogUtil.logWithTag(TAG, "" + surfaceHolder);
        if (surfaceHolder == null || !canPlay) return;
        LogUtil.logWithTag(TAG, "playVideo STARTPLAY");

        try {
            // Flags left over from a previous error are cleared, so they cannot act on the new
            // prepare.
            needRetry = false;
            ignoreCompletion = false;
            notifyStart();
            // Stays false until onPrepared, so resumePlayback cannot start a second prepare while
            // this one runs.
            canResume = false;
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }

            // 初始化播放参数
            mediaPlayer.setOnBufferingUpdateListener(null);
            // reset() returns a reused player to the idle state, where setDataSource is allowed.
            mediaPlayer.reset();

            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);

            // 网络视频
            if (isOnline) {
                buffering = true;
                mediaPlayer.setOnBufferingUpdateListener(this);
            } else {
                buffering = false;
            }


            if (TextUtils.isEmpty(filePath)) {
                // 设置播放地址
                mediaPlayer.setDataSource(url);
            } else {
                LogUtil.log(new File(filePath).exists() + "=====file.exists()");
                LogUtil.log(filePath);

                // 从assets读取视频
                AssetFileDescriptor assetFileDescriptor = App.getInstance().getAssets().openFd(filePath);
                FileDescriptor fileDescriptor = assetFileDescriptor.getFileDescriptor();
                try {
                    mediaPlayer.setDataSource(fileDescriptor, assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                } finally {
                    assetFileDescriptor.close();
                }
            }
            // Returns at once; onPrepared or onError follows on the player's callback thread.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // canResume is reopened so that a later resume() can try again.
            canResume = true;
            notifyPlayFailed();
            // 播放错误
            e.printStackTrace();
        }
    }


    //--------------------------------------------------------------------------------
    //	播放状态监听
    //--------------------------------------------------------------------------------

    public int getPercent() {
        // 未在缓冲时返回100
        if (!buffering) {
            // Local files and finished streams report 100.
            return 100;
        } else {
            return bufferPercent;
        }
    }

    // 缓冲状态变更监听
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercent = percent;
        // Only a full 100% ends buffering and sends onBufferingEnd.
        if (percent == 100) {
            buffering = false;
            notifyBufferingEnd();
        }
    }

    // 播放完成监听
    @Override
    public void onCompletion(MediaPlayer mp) {
        LogUtil.log("onCompletion " + ignoreCompletion + "==" + needRetry);
        // Checked before needRetry, so an error that released the player never triggers a retry.
        if (ignoreCompletion) {
            ignoreCompletion = false;
            return;
        }
        if (needRetry) {
            needRetry = false;
            prepareAndPlay();
            return;
        }
        notifyCompletion();
    }

    // 播放错误监听
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtil.log("============onError=====" + what + "  ==  " + extra);
        // Code -38 only marks a retry; any other code releases the player. Returning false makes
        // MediaPlayer call onCompletion next, which then reads these flags.
        if (what != -38) {
            releaseOnError();
        } else {
            // 播放完成后重新播放
            needRetry = true;
        }
        return false;
    }

    private void releaseOnError() {
        try {
            // Set before the release so that the completion following this error is swallowed.
            ignoreCompletion = true;
            notifyError();

            // 播放错误，回收media
            if (mediaPlayer != null) {
                stopPlayer();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        LogUtil.logWithTag(TAG, "onPrepared");
        // If canPlay is false, the prepared player is neither started nor attached, and canResume
        // stays false.
        if (!canPlay) return;
        LogUtil.logWithTag(TAG, "onPrepared  :" + isPaused);
        try {
            if (!isPaused) {
                // 开始播放
                notifyPlaying();
                mediaPlayer.start();
            } else {
                notifyPaused();
            }

            // Only a positive saved position is restored; otherwise an analytics event is
            // recorded.
            if (savedPosition > 0) {
                // 恢复到保存的播放位置
                mediaPlayer.seekTo(savedPosition);
                savedPosition = -1;
            } else {
                Analytics.getInstance().recordEvent("EEB756CD9B0A954749651EB73599B480");
            }

            canResume = true;

            // 重新设置surface
            mediaPlayer.setDisplay(surfaceHolder);

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }


    //--------------------------------------------------------------------------------
    //	回调接口
    //--------------------------------------------------------------------------------

    /**
     * 描述	：播放器变更通知公共接口
     */
    public interface StateChangeListener {

        /**
         * 描述	：播放完成
         */
        void onPlayCompleted();

        /**
         * 描述	：播放错误
         */
        void onPlayError();

        /**
         * 描述	：开始缓冲
         */
        void onPreparing();

        /**
         * 描述	：缓冲结束
         */
        void onBufferingEnd();

        /**
         * 描述	：播放失败
         */
        void onPlayFailed();

        /**
         * 描述	：播放中
         */
        void onPlaying();

        /**
         * 描述	：播放暂停
         */
        void onPaused();

        /**
         * 描述	：提醒使用流量
         */
        void onMobileNetwork();

    }

    private void notifyStart() {
        // The flag changes even when no listener is set.
        isError = false;
        if (listener == null) return;
        listener.onPreparing();
    }

    private void notifyCompletion() {
        if (listener == null) return;
        listener.onPlayCompleted();
    }

    private void notifyError() {
        // isError is set before the listener check, so resumePlayback stays blocked until the next
        // notifyStart.
        isError = true;
        if (listener == null) return;
        listener.onPlayError();
    }

    private void notifyPlayFailed() {
        if (listener == null) return;
        listener.onPlayFailed();
    }

    private void notifyBufferingEnd() {
        if (listener == null) return;
        listener.onBufferingEnd();
    }

    private void notifyPlaying() {
        if (listener == null) return;
        listener.onPlaying();
    }

    private void notifyPaused() {
        if (listener == null) return;
        listener.onPaused();
    }

    private void notifyMobileNetwork() {
        if (listener == null) return;
        listener.onMobileNetwork();
    }

    public void setVolume(float volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    //--------------------------------------------------------------------------------
    //	生命周期回调
    //--------------------------------------------------------------------------------

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A surface that is created again after surfaceDestroyed finds no player and prepares the
        // source again.
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
            LogUtil.logWithTag(TAG, "surfaceCreated playVideo");
            prepareAndPlay();
        }
        try {
            // Kept in try because the player is still null when prepareAndPlay returned early, for
            // example with no source.
            mediaPlayer.setDisplay(surfaceHolder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player is released without saving its position, so the next surfaceCreated prepares
        // again from any position saved earlier, or from the start.
        LogUtil.logWithTag(TAG, "surfaceDestroyed");
        try {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            LogUtil.printException(e);
        }
    }
}
