/*
 * Base for SDK requests: sendPostRequest turns getParams into JSON, encrypts it with MD5Util and
 * posts {"data": ciphertext}. The reply map from RequestListener lands in onResponseSuccess, which
 * checks code, runs the subclass's parseData and reports to the one callback set; transport
 * failures arrive in onResponseDefeat.
 */
package com.galravex.campaign.network

import com.galravex.campaign.callback.RequestCallback
import com.galravex.lib.network.common.BaseRequest
import com.galravex.lib.network.common.RequestType
import org.json.JSONObject

/**
 * SDK接口请求基类：参数加密后POST，返回 {"code":0,"msg":..,"data":{..}}
 */
abstract class BaseHttpRequest<T> : BaseRequest() {
    private var mCallback: RequestCallback<T>? = null

    fun setCallback(callback: RequestCallback<T>) {
        mCallback = callback
    }

    override fun setType(): RequestType = RequestType.POST

    /** 请求参数 */
    protected abstract fun getParams(): Map<String, Any>

    /** 解析返回的data */
    protected abstract fun parseData(data: Map<*, *>?): T

    fun sendPostRequest() {
        val encrypted = MD5Util.encrypt(JSONObject(getParams()).toString())
        sendPostRequest(JSONObject().put("data", encrypted).toString())
    }

    override fun onResponseSuccess(requestId: Int, method: String?, params: Map<*, *>?) {
        val code = params?.get("code")
        // Only a numeric code of 0 passes, so a missing code or the string "0" both fail.
        if ((code as? Number)?.toInt() != 0) {
            mCallback?.onFailure("code: $code, msg: ${params?.get("msg")}")
            return
        }
        // Exceptions from parseData, such as a missing field, become a failure instead of escaping
        // into the reply thread.
        val value = try {
            parseData(params["data"] as? Map<*, *>)
        } catch (e: Exception) {
            mCallback?.onFailure("unreadable data: ${params["data"]}")
            return
        }
        mCallback?.onSuccess(value)
    }

    override fun onResponseDefeat(throwable: Throwable?) {
        mCallback?.onFailure(throwable?.toString() ?: "request failed")
    }
}
