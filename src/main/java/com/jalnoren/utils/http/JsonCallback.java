package com.jalnoren.utils.http;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A Retrofit callback that hands a successful response with a body to onSuccess and anything
 * else, failures included, to onFail.
 */
public abstract class JsonCallback<T> implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful() && response.body() != null) {
            onSuccess(call, response);
        } else {
            onFail("HTTP " + response.code());
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onFail(String.valueOf(t.getMessage()));
    }

    protected abstract void onSuccess(Call<T> call, Response<T> response);

    protected abstract void onFail(String msg);
}
