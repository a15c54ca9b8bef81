/*
 * Keeps the process-wide Retrofit setup in static fields. Each instance holds a base URL, a
 * listener and one response handler on which every call made through it is enqueued. No request
 * can be sent until retrofit is assigned.
 */
package com.galravex.lib.network.common;

import android.text.TextUtils;

import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class HttpManager {

    public static String DEFAULT_BASE_URL;

    public static HttpInterceptor interceptor;
    public static OkHttpClient client;
    public static Retrofit retrofit;

    public String baseUrl;
    public RequestListener requestListener;

    /**
     * 请求回调
     */
    public final ResponseHandler responseHandler = new ResponseHandler(this);

    /**
     * Returns null until retrofit is set; otherwise builds a fresh ApiService proxy on each call.
     */
    public static ApiService getApiService() {
        if (null == retrofit) {

            return null;
        }
        return retrofit.create(ApiService.class);
    }

    /**
     * Prefixes baseUrl by plain concatenation and silently drops empty paths.
     */
    public void get(String url) {

        ApiService service = getApiService();

        if (null == service || TextUtils.isEmpty(url)) {
            return;
        }
        service.get(baseUrl + url).enqueue(responseHandler);
    }

    /**
     * get请求，添加header
     */
    public void get(String url, Map<String, String> headers) {

        ApiService service = getApiService();

        if (null == service || TextUtils.isEmpty(url)) {
            return;
        }
        service.get(baseUrl + url, headers).enqueue(responseHandler);
    }

    /**
     * set RequestListener
     *
     * @param requestListener
     */
    public void setRequestListener(RequestListener requestListener) {
        this.requestListener = requestListener;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

}
