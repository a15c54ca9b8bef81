/*
 * Declares the generic Retrofit calls the request library uses: every method takes its path
 * through @Url, resolved against the Retrofit base URL, and returns the raw ResponseBody for the
 * caller to parse. Each verb comes with and without a @HeaderMap overload, so requests without
 * extra headers need not pass an empty map.
 */
package com.galravex.lib.network.common;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Retrofit请求接口
 */
public interface ApiService {

    @GET
    Call<ResponseBody> get(@Url String url);

    @GET
    Call<ResponseBody> get(@Url String url, @HeaderMap Map<String, String> headers);

    /**
     * 参数按原样拼接，需要编码时由BaseRequest先行URLEncoder
     */
    @GET
    Call<ResponseBody> getWithParams(@Url String url, @QueryMap(encoded = true) Map<String, Object> params);

    @GET
    Call<ResponseBody> getWithParams(@Url String url, @QueryMap(encoded = true) Map<String, Object> params,
                                     @HeaderMap Map<String, String> headers);

    @POST
    Call<ResponseBody> post(@Url String url);

    @POST
    Call<ResponseBody> post(@Url String url, @HeaderMap Map<String, String> headers);

    @POST
    Call<ResponseBody> post(@Url String url, @Body RequestBody body);

    @POST
    Call<ResponseBody> post(@Url String url, @Body RequestBody body, @HeaderMap Map<String, String> headers);

    /**
     * Unlike getWithParams, these query values are percent-encoded by Retrofit.
     */
    @DELETE
    Call<ResponseBody> delete(@Url String url, @QueryMap Map<String, Object> params);

    @DELETE
    Call<ResponseBody> delete(@Url String url, @QueryMap Map<String, Object> params,
                              @HeaderMap Map<String, String> headers);

    /**
     * Each map key names a part, and its RequestBody supplies the content and media type.
     */
    @Multipart
    @POST
    Call<ResponseBody> postMultipart(@Url String url, @PartMap Map<String, RequestBody> params);

    @Multipart
    @POST
    Call<ResponseBody> postMultipart(@Url String url, @PartMap Map<String, RequestBody> params,
                                     @HeaderMap Map<String, String> headers);
}
