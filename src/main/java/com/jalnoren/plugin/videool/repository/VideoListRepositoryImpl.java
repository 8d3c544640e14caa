/*
 * Keeps the video list as JSON in preferences under IQIYI_JSON and also holds it in memory. The
 * constructor loads any saved JSON, fetchVideoList requests a fresh list through VideoApiProvider,
 * and the caller passes the result to saveVideoList.
 */
package com.jalnoren.plugin.videool.repository;

import android.text.TextUtils;

import com.jalnoren.app.App;
import com.jalnoren.utils.PrefsUtil;
import com.jalnoren.utils.UrlUtil;
import com.jalnoren.utils.LogUtil;
import com.jalnoren.utils.http.JsonCallback;
import com.jalnoren.plugin.videool.network.VideoApiProvider;
import com.jalnoren.plugin.videool.network.VideoListBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class VideoListRepositoryImpl implements VideoListRepository {

    private List<VideoListBean.VideoItem> videoList;
    private Gson gson;

    /**
     * Gson is created lazily, on the first parse or serialize, and then reused.
     */
    private Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    public VideoListRepositoryImpl() {
        String oldIqiyiJson = PrefsUtil.getString("IQIYI_JSON", "");
        // With no saved JSON the list stays null, so getVideoList returns null until a save sets
        // it.
        if (!TextUtils.isEmpty(oldIqiyiJson)) {
            LogUtil.debug(oldIqiyiJson);
            videoList = getGson().fromJson(oldIqiyiJson, new TypeToken<List<VideoListBean.VideoItem>>() {
            }.getType());
        }
    }

    @Override
    public List<VideoListBean.VideoItem> getVideoList() {
        return videoList;
    }

    @Override
    public void fetchVideoList(String url, JsonCallback<VideoListBean> callback) {
        // An empty URL falls back to the app's configured videoListUrl, passed through
        // UrlUtil.buildUrl.
        if (TextUtils.isEmpty(url)) {
            url = UrlUtil.buildUrl(App.getInstance().videoListUrl);
        }
        // The callback is handed to enqueue, so the response arrives through it rather than as a
        // return value.
        VideoApiProvider.getApi().requestVideoList(url).enqueue(callback);
    }

    @Override
    public void saveVideoList(List<VideoListBean.VideoItem> videoList) {
        // A null or empty list is ignored, so the saved JSON is never cleared this way.
        if (videoList == null || videoList.size() == 0) {
            return;
        }
        String newIqiyiJson = getGson().toJson(videoList);
        PrefsUtil.putString("IQIYI_JSON", newIqiyiJson);
        // A non-empty list always overwrites the saved JSON, but the in-memory list is set only
        // when none was loaded. getVideoList keeps returning the earlier list.
        if (this.videoList == null) {
            this.videoList = videoList;
        }
    }

}
