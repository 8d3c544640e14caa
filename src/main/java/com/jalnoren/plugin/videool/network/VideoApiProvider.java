package com.jalnoren.plugin.videool.network;

import com.jalnoren.network.ApiClient;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * The video list API on the content host named in the settings. Callbacks run on the main thread.
 */
public class VideoApiProvider {

    public interface VideoApi {
        @GET
        Call<VideoListBean> requestVideoList(@Url String url);
    }

    private static VideoApi api;

    public static synchronized VideoApi getApi() {
        if (api == null) {
            api = ApiClient.create(VideoApi.class);
        }
        return api;
    }
}
