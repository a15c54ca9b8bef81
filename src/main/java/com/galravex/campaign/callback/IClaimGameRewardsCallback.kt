package com.galravex.campaign.callback

/**
 * 开箱界面回调，由接入的游戏实现
 */
interface IClaimGameRewardsCallback {
    /** 关闭开箱界面 */
    fun onClose()

    /** 职位状态 */
    fun onShowTitle(myTitleState: String, othersTitleState: String)

    /** 页面需要道具资源 */
    fun onGetGiftResource(giftId: String)
}
