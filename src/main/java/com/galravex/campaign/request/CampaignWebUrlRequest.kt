/*
 * Asks the server for the page address, sending the stored game and user ids.
 */
package com.galravex.campaign.request

import com.galravex.campaign.CampaignConstant
import com.galravex.campaign.network.BaseHttpRequest

/**
 * 获取开箱页面链接
 */
class CampaignWebUrlRequest : BaseHttpRequest<String>() {
    override fun setUrl(): String = "campaign/webUrl"

    override fun getParams(): Map<String, Any> =
        mapOf("gameId" to CampaignConstant.GAME_ID, "userId" to CampaignConstant.USER_ID)

    /**
     * Null data or a url that is not a string throws, which BaseHttpRequest reports as unreadable
     * data.
     */
    override fun parseData(data: Map<*, *>?): String = data!!["url"] as String
}
