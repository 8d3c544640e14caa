/*
 * Supplies a video screen with a playlist and decides what to play next. The list is fetched from
 * requestUrl and saved through a repository; when albumId is set, getPlaylist narrows it to items
 * whose category equals the album id, and every index passed in or out refers to that filtered
 * view. Playback prefers a finished local download keyed by the video id, then one keyed by the
 * standby URL's cache key, and only then streams. Streaming resolves an MP4 link through the video
 * SDK on a background thread and posts results to the UI thread. The sequential flag relaxes the
 * mobile-data prompts and lets playNext advance in order.
 */
package com.jalnoren.plugin.videool.ad;

import android.text.TextUtils;

import media.Mp4Utils;

import com.video.open.sdk.api.client.IqiyiClient;
import com.video.open.sdk.api.client.IqiyiFormat;
import com.video.open.sdk.api.client.IqiyiResult;
import com.jalnoren.utils.ActivityUtil;
import com.jalnoren.utils.LogUtil;
import com.jalnoren.utils.NetworkUtils;
import com.jalnoren.utils.UrlUtil;
import com.jalnoren.utils.http.JsonCallback;
import com.jalnoren.utils.network.PlayResult;
import com.jalnoren.utils.network.PlaybackTracker;
import com.jalnoren.plugin.videool.network.VideoListBean;
import com.jalnoren.plugin.videool.listener.VideoEventCallback;
import com.jalnoren.plugin.videool.repository.VideoListRepository;
import com.jalnoren.plugin.videool.repository.VideoListRepositoryImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class PlaylistPlayer {

    /**
     * Passed to the SDK client when it is first created.
     */
    private static final String APP_ID = "YOUR_APP_ID";
    private static final String APP_SECRET = "YOUR_APP_SECRET";

    private VideoEventCallback view;

    private String albumId;

    private VideoListRepository dataSource;

    public void setSequential(boolean sequential) {
        this.sequential = sequential;
    }

    /**
     * When true, mobile data is not stopped by a prompt in play and playItem, and playNext moves
     * in order whenever any network is up.
     */
    private boolean sequential = false;

    private String requestUrl;

    public PlaylistPlayer(VideoEventCallback view) {
        this.view = view;
        dataSource = new VideoListRepositoryImpl();
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    private IqiyiClient iqiyiClient;

    /**
     * Created once and then shared by the authorization, play-info and URL-resolution calls.
     */
    private IqiyiClient getIqiyiClient() {
        if (iqiyiClient == null) {
            iqiyiClient = new IqiyiClient(APP_ID, APP_SECRET, null);
        }
        return iqiyiClient;
    }

    public void loadPlaylist() {
        // notEmpty and startIndex are captured before the fetch, so a cached list is shown at once
        // and the response only replaces the stored data. For example, with 5 cached items of
        // which the third is downloaded, selectVideo(2) runs now and the fresh list is saved
        // silently.
        boolean notEmpty = getPlaylist() != null && getPlaylist().size() > 0;
        int startIndex = findFirstPlayable();
        if (notEmpty) {
            view.hideLoading();
            view.selectVideo(startIndex);
        } else {
            view.showLoading();
        }
        dataSource.fetchVideoList(requestUrl, new JsonCallback<VideoListBean>() {
            @Override
            protected void onSuccess(Call<VideoListBean> call, Response<VideoListBean> response) {
                // A status of "1" marks success; any other status takes the same path as a failed
                // request.
                if (TextUtils.equals(response.body().getStatus(), "1")) {
                    dataSource.saveVideoList(response.body().getData());
                    if (!notEmpty) {
                        if (getPlaylist() != null && getPlaylist().size() > 0) {
                            view.hideLoading();
                            // startIndex was computed while the list was empty, so it is 0 here.
                            view.selectVideo(startIndex);
                        } else {
                            // The saved data produced no items, for example when the album filter
                            // matches nothing.
                            view.showPlayError();
                        }
                    }
                } else {
                    onFail("");
                }
            }

            @Override
            protected void onFail(String s) {
                if (!notEmpty) {
                    view.showNetworkError();
                }
            }
        });
    }

    public void refreshPlaylist() {
        // Only checks for a non-null list and never selects a video; the view changes only when
        // there was no list before.
        boolean notEmpty = getPlaylist() != null;
        if (notEmpty) {
            view.hideLoading();
        }
        dataSource.fetchVideoList(requestUrl, new JsonCallback<VideoListBean>() {
            @Override
            protected void onSuccess(Call<VideoListBean> call, Response<VideoListBean> response) {
                if (TextUtils.equals(response.body().getStatus(), "1")) {
                    dataSource.saveVideoList(response.body().getData());
                    if (!notEmpty) {
                        view.hideLoading();
                    }
                } else {
                    onFail("");
                }
            }

            @Override
            protected void onFail(String s) {
                if (!notEmpty) {
                    view.showNetworkError();
                }
            }
        });
    }

    /**
     * index must be valid for getPlaylist(). The order of checks is: no source gives an error; a
     * local file keyed by the video id; a local file keyed by the standby cache key; a mobile-data
     * prompt unless sequential; an offline error; then streaming, through the SDK when a video id
     * exists and otherwise from the standby URL.
     */
    public void playItem(final int index) {
        view.showLoading();
        VideoListBean.VideoItem item = getPlaylist().get(index);

        String iqyId = item.getIqiyiId();
        String standbyUrl = item.getStandbyUrl();


        if (TextUtils.isEmpty(iqyId) && TextUtils.isEmpty(standbyUrl)) {
            view.showPlayError();
            return;
        }
        String localPath = resolveLocalPath(iqyId);
        if (!TextUtils.isEmpty(localPath)) {
            view.playLocalVideo(localPath);
            return;
        }

        String standbyPath = null;
        if (!TextUtils.isEmpty(standbyUrl)) {
            String cacheKey = transformUrl(standbyUrl);
            standbyPath = resolveLocalPath(cacheKey);
            if (!TextUtils.isEmpty(standbyPath)) {
                view.playLocalVideo(standbyPath);
                return;
            }
        }
        if (!TextUtils.isEmpty(standbyPath)) {
            view.playLocalVideo(standbyPath);
            return;
        }

        // Local files are checked before network state, so downloaded items play offline and
        // without the mobile prompt.
        if (NetworkUtils.isMobileNetwork() && !sequential) {
            view.showMobileNetworkTip();
            return;
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            view.showNetworkError();
            return;
        }

        if (!TextUtils.isEmpty(iqyId)) {
            fetchIqiyiUrl(item);
        } else {
            playOnlineUrl(item);
        }
    }

    /**
     * Only a tracker task in STATE_DONE yields a path, built by joining path and fileName
     * directly; an empty key returns null without a lookup.
     */
    private String resolveLocalPath(String url) {
        if (TextUtils.isEmpty(url)) return null;
        PlayResult result = PlaybackTracker.getInstance().getTask(null, url);
        if (result.state == PlayResult.STATE_DONE) {
            LogUtil.d("play local9");
            return result.path + result.fileName;
        }
        return null;
    }

    public void playNext(int currentIndex) {
        // On Wi-Fi, or on any network when sequential is set, the next index is taken; otherwise
        // only downloaded items are candidates.
        boolean shouldAdvanceSequentially = NetworkUtils.isWifi()
                || (NetworkUtils.isNetworkAvailable() && sequential);
        if (shouldAdvanceSequentially) {
            LogUtil.d("playNextInOrder");
            playNextInOrder(currentIndex);
        } else {
            LogUtil.d("playNextDownloaded");
            playNextDownloaded(currentIndex);
        }
    }

    /**
     * Tries each index after startIndex, wrapping around. With size 4 and start 2, the candidates
     * are 3, 0, 1, 2, so the current item comes last. In album mode, reaching index 0 ends the
     * album instead of wrapping.
     */
    private void playNextDownloaded(int startIndex) {
        int listSize = getPlaylist().size();
        for (int step = 0; step < listSize; step++) {
            int candidate = (step + startIndex + 1) % listSize;
            if (candidate == 0 && hasAlbumId()) {
                view.onAlbumFinished();
                return;
            }
            if (isPlayable(getPlaylist().get(candidate))) {
                view.selectVideo(candidate);
                return;
            }
        }
        // No downloaded item was found, and without a good network nothing else can play.
        view.showNetworkError();

    }


    /**
     * At the end of the list it wraps to 0, except in album mode, where it signals that the album
     * is finished.
     */
    private void playNextInOrder(int currentIndex) {
        int nextIndex = currentIndex + 1;
        if (nextIndex == getPlaylist().size()) {
            if (hasAlbumId()) {
                view.onAlbumFinished();
                return;
            }
            nextIndex = 0;
        }
        view.selectVideo(nextIndex);
    }


    /**
     * 1.判断网络
     * 2.有列表？播放
     * 3.无列表，加载列表
     */
    public void play(int index) {
        // Network checks come before the list check, so unlike playItem, downloaded items cannot
        // start from here while offline.
        if (!NetworkUtils.isNetworkAvailable()) {
            view.showNoNetwork();
            return;
        }
        if (NetworkUtils.isMobileNetwork() && !sequential) {
            view.showMobileNetworkDialog();
            return;
        }
        if (getPlaylist() == null || getPlaylist().size() == 0) {
            // The load selects its own startIndex rather than the requested index.
            loadPlaylist();
            return;
        }
        playItem(index);
    }

    /**
     * The SDK calls run on a new thread, and every view update is posted to the UI thread. An
     * unauthorized client gives a play error; a failed return code falls back to the standby URL;
     * a resolved URL whose MP4 parse is non-null is streamed; any other result or exception gives
     * a play error.
     */
    private void fetchIqiyiUrl(VideoListBean.VideoItem item) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("get-iqy_url");
                try {
                    final String iqyId = item.getIqiyiId();
                    if (TextUtils.isEmpty(iqyId)) {
                        fetchIqiyiUrl(item);
                        return;
                    }
                    if (getIqiyiClient().getAuth().isAuthorized()) {
                        Map response = getIqiyiClient().getPlayInfo(iqyId, IqiyiFormat.MOBILE_MP4_SMOOTH);
                        final IqiyiResult resultCode = (IqiyiResult) response.get("return_code");
                        if (resultCode != null && resultCode.isSuccess()) {
                            Map<String, Map<String, String>> urlMap = (Map) response.get("url");
                            final String mp4Url = pickMp4Url(urlMap);
                            if (!TextUtils.isEmpty(mp4Url) && Mp4Utils.parseMp4(mp4Url) != null) {
                                ActivityUtil.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The tracker task keyed by the video id is what
                                        // resolveLocalPath and isPlayable later find as a finished
                                        // download.
                                        PlaybackTracker.getInstance().startTask(
                                                PlaybackTracker.getInstance().getTask(mp4Url, iqyId));
                                        view.playOnlineVideo(mp4Url);
                                    }
                                });
                            } else {
                                ActivityUtil.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.showPlayError();
                                    }
                                });
                            }
                        } else {
                            fallbackToOnline(item);
                        }
                    } else {
                        showNoPlayable();
                    }
                } catch (Exception e) {
                    onApiError();
                }
            }
        }).start();
    }

    /**
     * Takes the first non-empty entry under keys "96", "3", "2" and "1" of the "mp4" map, in that
     * order, and resolves it through the client. A missing "mp4" map throws, which the caller's
     * catch turns into a play error.
     */
    private String pickMp4Url(Map<String, Map<String, String>> urlMap) throws Exception {
        String mp4Url = urlMap.get("mp4").get("96");
        if (TextUtils.isEmpty(mp4Url)) {
            mp4Url = urlMap.get("mp4").get("3");
            if (TextUtils.isEmpty(mp4Url)) {
                mp4Url = urlMap.get("mp4").get("2");
                if (TextUtils.isEmpty(mp4Url)) {
                    mp4Url = urlMap.get("mp4").get("1");
                }
            }
        }
        return getIqiyiClient().resolveUrl(mp4Url);
    }

    private void fallbackToOnline(VideoListBean.VideoItem item) {
        LogUtil.d("网络异常或者IqyId有误");
        playOnlineUrl(item);
    }

    private void showNoPlayable() {
        ActivityUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.showPlayError();
            }
        });
    }

    private void onApiError() {
        LogUtil.d("爱奇艺接口异常:");
        ActivityUtil.runOnUiThread(new Runnable() {
            public void run() {
                view.showPlayError();
            }
        });
    }

    /**
     * 播放备用地址
     */
    private void playOnlineUrl(VideoListBean.VideoItem item) {
        // Can be reached from the SDK thread or from the UI thread, so all view work is posted.
        // The task is keyed by the standby URL's cache key, the same key that playItem and
        // isPlayable look up.
        final String fallback = item.getStandbyUrl();
        if (TextUtils.isEmpty(fallback)) {
            ActivityUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.showNetworkError();
                }
            });
            return;
        }
        LogUtil.d("play ol url");
        ActivityUtil.runOnUiThread(() -> {
            PlaybackTracker.getInstance().startTask(PlaybackTracker.getInstance().getTask(fallback, transformUrl(fallback)));
            view.playOnlineVideo(fallback);
        });
    }

    private String transformUrl(String url) {
        LogUtil.d("=======" + UrlUtil.toCacheKey(url) + " === " + url);
        return UrlUtil.toCacheKey(url);
    }

    /**
     * Starts a task for the item's video id with no URL; index refers to the filtered list.
     */
    public void cacheItem(int index) {
        PlaybackTracker.getInstance().startTask(PlaybackTracker.getInstance().getTask(null,
                getPlaylist().get(index).getIqiyiId()));
    }


    public List<VideoListBean.VideoItem> getPlaylist() {
        // In album mode, each call builds a new filtered list, so callers that call it several
        // times rescan the data each time.
        return hasAlbumId() ? filterByAlbum(albumId) : getDefaultList();
    }

    private boolean hasAlbumId() {
        return !TextUtils.isEmpty(albumId);
    }

    public List<VideoListBean.VideoItem> getDefaultList() {
        return dataSource.getVideoList();
    }

    /**
     * Returns an empty list, never null, whereas getDefaultList may return null.
     */
    private List<VideoListBean.VideoItem> filterByAlbum(String albumId) {
        List<VideoListBean.VideoItem> itemList = new ArrayList<>();
        if (dataSource.getVideoList() == null || dataSource.getVideoList().size() == 0) return itemList;
        for (VideoListBean.VideoItem item : dataSource.getVideoList()) {
            if (TextUtils.equals(albumId, item.getCategory())) {
                itemList.add(item);
            }
        }
        return itemList;
    }

    /**
     * Returns 0 when the list is null, empty, or has no downloaded item.
     */
    private int findFirstPlayable() {
        List<VideoListBean.VideoItem> itemList = getPlaylist();
        if (itemList != null) {
            for (int i = 0; i < itemList.size(); i++) {
                if (isPlayable(itemList.get(i))) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * True only when a finished download exists under the video id or under the standby cache key;
     * whether the item could stream is not considered.
     */
    public boolean isPlayable(VideoListBean.VideoItem item) {
        String iqiyiId = item.getIqiyiId();
        boolean iqiyiAvailable = !TextUtils.isEmpty(iqiyiId) && isLocalReady(iqiyiId);
        if (iqiyiAvailable) return true;
        String fallback = item.getStandbyUrl();
        return !TextUtils.isEmpty(fallback) && isLocalReady(transformUrl(fallback));
    }

    private boolean isLocalReady(String urlKey) {
        return PlaybackTracker.getInstance().getTask(null, urlKey).state == PlayResult.STATE_DONE;
    }
}
