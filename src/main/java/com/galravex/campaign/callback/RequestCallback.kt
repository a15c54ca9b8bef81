/*
 * Receives one request's outcome: parsed data on success, or a failure message.
 */
package com.galravex.campaign.callback

/**
 * 接口请求回调
 */
interface RequestCallback<T> {
    fun onSuccess(value: T)

    fun onFailure(msg: String)
}
