/*
 * Adapts Retrofit's callback to the HttpManager's requestListener, which is read when each reply
 * arrives; with no listener the reply is dropped.
 */
package com.galravex.lib.network.common;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit回调，交给HttpManager的RequestListener处理
 */
public class ResponseHandler implements Callback<ResponseBody> {

    private final HttpManager mHttpManager;

    public ResponseHandler(HttpManager httpManager) {
        mHttpManager = httpManager;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        RequestListener listener = mHttpManager.requestListener;
        if (null == listener) {
            return;
        }
        // Non-2xx replies fail with their status, e.g. "HTTP 500 " plus the reason phrase, without
        // reading the body.
        if (!response.isSuccessful()) {
            listener.onFailure(new IOException("HTTP " + response.code() + " " + response.message()));
            return;
        }
        try {
            ResponseBody body = response.body();
            // A null body passes an empty string, which RequestListener rejects as invalid JSON;
            // string() reads the whole body and closes it.
            listener.onSuccess(response.code(), call.request().method(), null == body ? "" : body.string());
        } catch (IOException e) {
            listener.onFailure(e);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        if (null != mHttpManager.requestListener) {
            mHttpManager.requestListener.onFailure(t);
        }
    }
}
