package com.galravex.campaign

/**
 * SDK常量与配置
 */
object CampaignConstant {
    /** 服务器基地址（默认指向本机的活动服务器替身 stubs/CampaignServer.java） */
    var BASE_URL: String = "http://127.0.0.1:8080/"

    /** 游戏id */
    var GAME_ID: String = ""

    /** 用户id */
    var USER_ID: String = ""

    /** 密钥 */
    var ENCRYPTION_KEY: String = ""
}
