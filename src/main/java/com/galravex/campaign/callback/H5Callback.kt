/*
 * Bridges page JavaScript to the game: sendData, called on a WebView thread, is posted to the main
 * thread and handed to the last listener set, or dropped if none is set.
 */
package com.galravex.campaign.callback

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * H5页面调用游戏的接口对象
 */
class H5Callback {
    private var mListener: H5ActivityListener? = null

    interface H5ActivityListener {
        fun onH5Callback(type: String, jsonStr: String)
    }

    fun setOnClickListener(listener: H5ActivityListener) {
        mListener = listener
    }

    /**
     * H5页面在JS线程调用，切回主线程处理
     */
    @JavascriptInterface
    fun sendData(type: String, jsonStr: String) {
        Handler(Looper.getMainLooper()).post { mListener?.onH5Callback(type, jsonStr) }
    }
}
