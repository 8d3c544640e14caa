/*
 * Builds Retrofit services on the content host and keeps one shared instance of the ad API.
 * create() adds a trailing slash so relative @Url values without a leading slash resolve beneath
 * the configured path, parses JSON with Gson, and posts every callback to the main looper. get()
 * creates the Api lazily under the class lock, so concurrent first callers share one instance.
 */
package com.jalnoren.network;

import android.os.Handler;
import android.os.Looper;

import com.jalnoren.bean.ThirdPartyADBean;
import com.jalnoren.utils.UrlUtil;

import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * The framework's HTTP API; relative URLs go to the content host. Callbacks run on the main thread.
 */
public class ApiClient {

    public interface Api {
        @GET
        Call<ThirdPartyADBean> getThirdPartyAd(@Url String url);
    }

    private static Api api;

    public static synchronized Api get() {
        if (api == null) {
            api = create(Api.class);
        }
        return api;
    }

    /**
     * A Retrofit service on the content host.
     */
    public static <T> T create(Class<T> service) {
        final Handler main = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(UrlUtil.getImageBaseUrl() + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        // Posting here means Retrofit callbacks run on the main thread rather than
                        // on a network thread.
                        main.post(command);
                    }
                })
                .build()
                .create(service);
    }
}
