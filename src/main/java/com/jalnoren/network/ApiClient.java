package com.jalnoren.network;

import com.jalnoren.bean.ThirdPartyADBean;
import com.jalnoren.utils.UrlUtil;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * The framework's HTTP API; relative URLs go to the content host.
 */
public class ApiClient {

    public interface Api {
        @GET
        Call<ThirdPartyADBean> getThirdPartyAd(@Url String url);
    }

    private static Api api;

    public static synchronized Api get() {
        if (api == null) {
            api = new Retrofit.Builder()
                    .baseUrl(UrlUtil.getImageBaseUrl() + "/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(Api.class);
        }
        return api;
    }
}
