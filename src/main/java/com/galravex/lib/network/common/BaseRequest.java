/*
 * Base class for app requests. The constructor asks the subclass hooks once for the base URL,
 * path, method, headers and URL-encoding flag. It binds them to a per-request HttpManager whose
 * response handler reports to a RequestListener wrapping this object. Each send method picks an
 * ApiService call by verb and body shape, joins base URL and path by plain concatenation, and
 * enqueues the call on that handler. The header-taking overload is used only when
 * addRequestHeaders returned a map. Every send method returns silently when the path is empty or
 * the static Retrofit instance is not yet set.
 */
package com.galravex.lib.network.common;

import android.text.TextUtils;

import com.galravex.campaign.network.BaseHttpRequest;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * APP自定义请求基类
 */
public abstract class BaseRequest {

    /**
     * 请求的基地址
     */
    protected String mBaseUrl;

    /**
     * 请求URL
     */
    protected final String mUrl;
    /**
     * post or get
     */
    protected RequestType mType;
    /**
     * url是否编码，这里的是对于get方式
     */
    protected boolean isUrlEncode;
    /**
     * 请求头
     */
    protected final Map<String, String> mHeaders;

    protected boolean mIsCacheData = false;

    /**
     * 处理请求的管理类
     */
    protected final HttpManager mHttpManager;

    /**
     * 请求时间
     */
    protected long mSendTime;

    /**
     * The hooks are called here, before any subclass constructor body or field initializer runs,
     * so overrides must return values without relying on subclass instance fields, and their
     * results stay fixed for the life of the request. The cast means every concrete subclass must
     * also be a BaseHttpRequest, or construction throws ClassCastException.
     */
    public BaseRequest() {
        mHttpManager = new HttpManager();
        mHttpManager.setRequestListener(new RequestListener((BaseHttpRequest) this));
        mBaseUrl = setBaseUrl();
        mUrl = setUrl();
        mType = setType();
        mHeaders = addRequestHeaders();
        isUrlEncode = isNeedUrlEncode();
        // DEFAULT_BASE_URL is read only at construction, so it must be set before a request object
        // is created; a later change does not reach existing requests.
        if (TextUtils.isEmpty(mBaseUrl)) {
            mBaseUrl = HttpManager.DEFAULT_BASE_URL;
        }
        mHttpManager.setBaseUrl(mBaseUrl);
    }

    /**
     * 设置请求基地址 配置静态变量HttpManager.DEFAULT_BASE_URL后可为空
     *
     * @return 请求基地址
     */
    public String setBaseUrl() {
        // Null here makes the constructor fall back to HttpManager.DEFAULT_BASE_URL.
        return null;
    }

    /**
     * 设置请求url
     *
     * @return 请求url
     */
    public abstract String setUrl();

    /**
     * 设置请求类型 默认get
     *
     * @return 请求类型
     */
    public RequestType setType() {
        return RequestType.GET;
    }

    /**
     * get编码，默认不需要，若url中有参数是汉字，则需把参数部分单独URLEncoder
     *
     * @return 是否需要url编码
     */
    public boolean isNeedUrlEncode() {
        return false;
    }

    /**
     * 请求响应成功回调
     */
    public abstract void onResponseSuccess(int requestId, String method, Map params);

    /**
     * 配置Http 请求头
     *
     * @return Map or null
     */
    public Map<String, String> addRequestHeaders() {
        // Returning null selects the header-less ApiService overloads in every send method.
        return null;
    }

    /**
     * 请求失败回调
     */
    public abstract void onResponseDefeat(Throwable throwable);

    /**
     * Always issues DELETE with params, whatever mType says. The URL is plain concatenation, e.g.
     * base "api/" and path "user" give "api/user", so exactly one side must carry the slash.
     */
    public void sendDeleteRequestNew(Map<String, Object> params) {
        if (TextUtils.isEmpty(mUrl)) {
            // 如果没有Url则不请求
            return;
        }
        ApiService service = HttpManager.getApiService();
        if (null == service) {
            return;
        }
        String deleteUrl = mHttpManager.baseUrl + mUrl;
        if (null == mHeaders) {
            service.delete(deleteUrl, params).enqueue(mHttpManager.responseHandler);
        } else {
            service.delete(deleteUrl, params, mHeaders).enqueue(mHttpManager.responseHandler);
        }
    }


    public void sendGetRequestNew() {
        if (TextUtils.isEmpty(mUrl)) {
            // 如果没有Url则不请求
            return;
        }
        // Goes through HttpManager.get, which prefixes the base URL itself and repeats the service
        // and empty-path checks.
        if (null == mHeaders) { // get Url and Params
            mHttpManager.get(mUrl);
        } else {
            mHttpManager.get(mUrl, mHeaders);
        }
    }

    /**
     * Builds a multipart body: String values become text/plain parts, File values become
     * octet-stream parts, and values of any other type are dropped without error.
     */
    public void sendPostFileRequest(Map<String, Object> params) {
        if (TextUtils.isEmpty(mUrl)) {
            // 如果没有Url则不请求
            return;
        }
        ApiService service = HttpManager.getApiService();
        if (null == service) {
            return;
        }
        String postUrl = mHttpManager.baseUrl + mUrl;
        Map<String, RequestBody> bodyParams = new HashMap<>();
        RequestBody requestBody;
        MediaType MEDIA_TYPE_STREAM = MediaType.parse("application/octet-stream");

        // 字符串作为普通表单字段，文件按原文件名上传
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() instanceof String) {
                requestBody = RequestBody.create(MediaType.parse("text/plain;charset=UTF-8"), (String) entry.getValue());
                bodyParams.put(entry.getKey(), requestBody);
            } else if (entry.getValue() instanceof File) {
                File file = (File) entry.getValue();
                requestBody = RequestBody.create(MEDIA_TYPE_STREAM, file);
                // The key is widened into a header fragment so a filename clause follows the field
                // name. E.g. key "avatar" and file "a.png" give the key avatar"; filename="a.png,
                // which closes the quoted name and adds the original file name once the key is
                // placed inside the part's quoted name.
                bodyParams.put(String.format("%s\"; filename=\"%s", entry.getKey(), file.getName()), requestBody);
            }
        }
        if (null == mHeaders) {
            service.postMultipart(postUrl, bodyParams).enqueue(mHttpManager.responseHandler);
        } else {
            service.postMultipart(postUrl, bodyParams, mHeaders).enqueue(mHttpManager.responseHandler);
        }
    }



    /**
     * The two branches encode differently. Without headers, every non-File value is sent as text
     * via String.valueOf, and files go as image/jpeg named by the current millis plus ".jpg". With
     * headers, only String and File values are kept, files go as image/png, and the generated name
     * has no extension.
     */
    public void sendPostImageRequest(Map<String, Object> params) {
        if (TextUtils.isEmpty(mUrl)) {
            // 如果没有Url则不请求
            return;
        }
        ApiService service = HttpManager.getApiService();
        if (null == service) {
            return;
        }
        String postUrl = mHttpManager.baseUrl + mUrl;
        Map<String, RequestBody> bodyParams = new HashMap<>();
        RequestBody requestBody;
        if (null == mHeaders) {
            MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() instanceof File) {
                    File file = (File) entry.getValue();
                    requestBody = RequestBody.create(MEDIA_TYPE_JPG, file);
                    // Files handled in the same millisecond get the same generated name; their
                    // part keys still differ because the map key prefixes it.
                    bodyParams.put(String.format("%s\"; filename=\"%s", entry.getKey(), System.currentTimeMillis() + ".jpg"), requestBody);
                } else {
                    requestBody = RequestBody.create(MediaType.parse("text/plain;charset=UTF-8"), String.valueOf(entry.getValue()));
                    bodyParams.put(entry.getKey(), requestBody);
                }
            }
            service.postMultipart(postUrl, bodyParams).enqueue(mHttpManager.responseHandler);
        } else {
            MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() instanceof String) {
                    requestBody = RequestBody.create(MediaType.parse("text/plain;charset=UTF-8"), (String) entry.getValue());
                    bodyParams.put(entry.getKey(), requestBody);
                } else if (entry.getValue() instanceof File) {
                    File file = (File) entry.getValue();
                    requestBody = RequestBody.create(MEDIA_TYPE_PNG, file);
                    bodyParams.put(String.format("%s\"; filename=\"%s", entry.getKey(), System.currentTimeMillis()), requestBody);
                }
            }
            service.postMultipart(postUrl, bodyParams, mHeaders).enqueue(mHttpManager.responseHandler);
        }
    }

    /**
     * Sends the given string as a JSON body with POST, whatever mType says.
     */
    public void sendPostRequest(String json) {
        if (TextUtils.isEmpty(mUrl)) {
            // 如果没有Url则不请求
            return;
        }
        ApiService service = HttpManager.getApiService();
        if (null == service) {
            return;
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), json);
        if (null == mHeaders) { // post Url and body
            service.post(mHttpManager.baseUrl + mUrl, body).enqueue(mHttpManager.responseHandler);
        } else {
            service.post(mHttpManager.baseUrl + mUrl, body, mHeaders).enqueue(mHttpManager.responseHandler);
        }
    }

    /**
     * POST with no body and no parameters; only the path and headers are sent.
     */
    public void sendPostRequestNew (){
        if (TextUtils.isEmpty(mUrl)) {
            // 如果没有Url则不请求
            return;
        }
        ApiService service = HttpManager.getApiService();
        if (null == service) {
            return;
        }
        if (null == mHeaders) {
            service.post(mHttpManager.baseUrl + mUrl).enqueue(mHttpManager.responseHandler);
        } else {
            service.post(mHttpManager.baseUrl + mUrl, mHeaders).enqueue(mHttpManager.responseHandler);
        }
    }

    /**
     * Dispatches on mType without parameters: POST sends no body and GET goes through
     * HttpManager.get. Any other type matches no case, so nothing is sent, though mSendTime is
     * still updated.
     */
    public void sendRequestNew() {
        if (TextUtils.isEmpty(mUrl)) {
            // 如果没有Url则不请求
            return;
        }
        // Only the two sendRequestNew overloads record the send time, and they do so before the
        // service check.
        mSendTime = System.currentTimeMillis();

        switch (mType) {
            case POST: {
                ApiService service = HttpManager.getApiService();
                if (null == service) {
                    break;
                }
                if (null == mHeaders) {
                    service.post(mHttpManager.baseUrl + mUrl).enqueue(mHttpManager.responseHandler);
                } else {
                    service.post(mHttpManager.baseUrl + mUrl, mHeaders).enqueue(mHttpManager.responseHandler);
                }
                break;
            }
            case GET:

                if (null == mHeaders) { // get Url and Params
                    mHttpManager.get(mUrl);
                } else {
                    mHttpManager.get(mUrl, mHeaders);
                }
                break;
        }
    }

    public void sendGetRequest(String mode) {
        if (TextUtils.isEmpty(mUrl)) {
            // 如果没有Url则不请求
            return;
        }

        // Appends a path segment: path "user" and mode "list" give "user/list", and HttpManager
        // then prefixes the base URL.
        String requestUrl = mUrl + "/" + mode;
        if (null == mHeaders) { // get Url and Params
            mHttpManager.get(requestUrl);
        } else {
            mHttpManager.get(requestUrl, mHeaders);
        }
    }

    /**
     * 转码
     */
    public static void encodeList(List list) {

        // Walks the list by index and replaces each String element with its UTF-8 URL-encoded
        // form, e.g. "a b&c" becomes "a+b%26c". Nested maps and lists are encoded recursively in
        // place; other elements are left as they are.
        for (int i = 0; i < list.size(); i++) {
            // encode Map
            if (list.get(i) instanceof Map<?, ?>) {
                encodeMap((Map) list.get(i));
            } else if (list.get(i) instanceof List) {
                // encode List
                encodeList((List) list.get(i));
            } else if (list.get(i) instanceof String) {
                // encode String
                String encodeStr = "";
                try {
                    encodeStr = URLEncoder.encode((String) list.get(i), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If encoding throws, the element is replaced by the empty string rather than
                // kept.
                list.set(i, encodeStr);
            }
        }
    }

    /**
     * 转码
     */
    public static void encodeMap(Map map) {
        // Same walk as encodeList, over the map's values. Keys must be Strings, and only values of
        // existing keys are overwritten, so no key is added while the key set is iterated.
        for (String key : (Set<String>) map.keySet()) {
            // encode Map
            if (map.get(key) instanceof Map<?, ?>) {
                encodeMap((Map) map.get(key));
            } else if (map.get(key) instanceof List) {
                // encode List
                encodeList((List) map.get(key));
            } else if (map.get(key) instanceof String) {
                // encode String
                String encodeStr = "";
                try {
                    encodeStr = URLEncoder.encode((String) map.get(key), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // On encoding failure the value becomes the empty string.
                map.put(key, encodeStr);
            }
        }
    }

    /**
     * Full dispatcher: POST sends json as the body and ignores params, GET passes params to
     * getWithParams, and DELETE sends params. json is unused for GET and DELETE.
     */
    public void sendRequestNew(Map<String, Object> params, String json) {

        if (TextUtils.isEmpty(mUrl)) {
            // 如果没有Url则不请求
            return;
        }
        mSendTime = System.currentTimeMillis();
        switch (mType) {
            case POST: {
                ApiService service = HttpManager.getApiService();
                if (null == service) {
                    break;
                }
                RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), json);
                if (null == mHeaders) { // post Url and body
                    service.post(mHttpManager.baseUrl + mUrl, body).enqueue(mHttpManager.responseHandler);
                } else {
                    service.post(mHttpManager.baseUrl + mUrl, body, mHeaders).enqueue(mHttpManager.responseHandler);
                }
                break;
            }
            case GET: {
                // Encoding mutates the caller's map in place and runs before the service check, so
                // the map changes even when no request is sent. Reusing the same map encodes it
                // again, e.g. "a b" becomes "a+b" and then "a%2Bb".
                if (isUrlEncode) {
                    encodeMap(params);
                }
                ApiService service = HttpManager.getApiService();
                if (null == service) {
                    break;
                }
                if (null == mHeaders) { // get Url and Params
                    service.getWithParams(mHttpManager.baseUrl + mUrl, params).enqueue(mHttpManager.responseHandler);
                } else {
                    service.getWithParams(mHttpManager.baseUrl + mUrl, params, mHeaders).enqueue(mHttpManager.responseHandler);
                }
                break;
            }
            case DELETE: {
                ApiService service = HttpManager.getApiService();
                if (null == service) {
                    break;
                }
                if (null == mHeaders) {
                    service.delete(mHttpManager.baseUrl + mUrl, params).enqueue(mHttpManager.responseHandler);
                } else {
                    service.delete(mHttpManager.baseUrl + mUrl, params, mHeaders).enqueue(mHttpManager.responseHandler);
                }
                break;
            }

        }
    }

    /**
     * Unlike the GET branch of sendRequestNew(Map, String), this never applies isUrlEncode; params
     * are sent as given.
     */
    public void sendGetRequestNew(Map<String, Object> params) {
        if (TextUtils.isEmpty(mUrl)) {
            // 如果没有Url则不请求
            return;
        }
        ApiService service = HttpManager.getApiService();
        if (null == service) {
            return;
        }
        if (null == mHeaders) { // get Url and Params
            service.getWithParams(mHttpManager.baseUrl + mUrl, params).enqueue(mHttpManager.responseHandler);
        } else {
            service.getWithParams(mHttpManager.baseUrl + mUrl, params, mHeaders).enqueue(mHttpManager.responseHandler);
        }
    }

}
