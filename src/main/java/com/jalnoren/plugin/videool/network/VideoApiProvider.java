package com.jalnoren.plugin.videool.network;

import android.os.Handler;
import android.os.Looper;

import com.jalnoren.utils.ConfigUtil;

import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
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
            final Handler main = new Handler(Looper.getMainLooper());
            api = new Retrofit.Builder()
                    .baseUrl(ConfigUtil.getConfigValue("content_host") + "/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            main.post(command);
                        }
                    })
                    .build()
                    .create(VideoApi.class);
        }
        return api;
    }
}
