/*
 * Holds the video list: a cached copy, an asynchronous fetch by URL, and saving a fetched list.
 */
package com.jalnoren.plugin.videool.repository;

import com.jalnoren.utils.http.JsonCallback;
import com.jalnoren.plugin.videool.network.VideoListBean;

import java.util.List;

public interface VideoListRepository {

    List<VideoListBean.VideoItem> getVideoList();

    void fetchVideoList(String url, JsonCallback<VideoListBean> callback);

    void saveVideoList(List<VideoListBean.VideoItem> videoList);

}
