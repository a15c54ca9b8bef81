/*
 * Writes error and debug messages to the Android log under the caller's tag.
 */
package com.galravex.campaign.utils

import android.util.Log

/**
 * 日志工具
 */
object LogUtil {
    @JvmStatic
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
