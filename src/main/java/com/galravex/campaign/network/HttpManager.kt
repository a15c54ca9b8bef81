/*
 * Sets up the shared request library: the base address from BASE_URL, one OkHttpClient with the
 * logging interceptor, and a Retrofit on that client. BASE_URL is read only here.
 */
package com.galravex.campaign.network

import android.content.Context
import android.os.Handler
import com.galravex.campaign.CampaignConstant
import com.galravex.lib.network.common.HttpInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import com.galravex.lib.network.common.HttpManager as CommonHttpManager

/**
 * 网络初始化：配置请求库的基地址、拦截器、OkHttpClient和Retrofit
 */
object HttpManager {
    @JvmStatic
    fun init(context: Context) {
        val handler = Handler(context.mainLooper)
        CommonHttpManager.DEFAULT_BASE_URL = CampaignConstant.BASE_URL
        CommonHttpManager.interceptor = HttpInterceptor()
        CommonHttpManager.client = OkHttpClient.Builder().addInterceptor(CommonHttpManager.interceptor).build()
        CommonHttpManager.retrofit = Retrofit.Builder()
            .baseUrl(CampaignConstant.BASE_URL)
            .client(CommonHttpManager.client)
            .callbackExecutor { handler.post(it) }
            .build()
    }
}
