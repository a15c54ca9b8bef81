/*
 * Holds one shared campaign session: it checks and stores the ids and key, fetches the campaign
 * page URL with a POST request, and opens a full-screen web dialog on that URL, passing the
 * dialog's events to a callback the game supplies. init must run first. It stores the values in
 * CampaignConstant, sets up MD5Util and HttpManager, then requests the URL with isOpenDialog
 * false, so the reply is only cached in mWebUrl. showClaimGameRewardsDialog shows the dialog at
 * once when a URL is cached. Otherwise it requests the URL again and lets
 * GetCampaignWebUrlCallback open the dialog when the reply arrives. The open dialog is reached
 * only through a WeakReference, which setPropResource and release read.
 */
package com.galravex.campaign

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import com.galravex.campaign.callback.IClaimGameRewardsCallback
import com.galravex.campaign.callback.RequestCallback
import com.galravex.campaign.network.HttpManager
import com.galravex.campaign.network.MD5Util
import com.galravex.campaign.request.CampaignWebUrlRequest
import com.galravex.campaign.utils.LogUtil
import com.galravex.campaign.view.CampaignWebDialog
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import kotlin.jvm.JvmStatic

/**
 * 开箱SDK：招财猫 猫箱和开箱统一接入管理类
 */
object ClaimGameRewardsManager {
    /** 日志TAG */
    private const val TAG: String = "ClaimGameRewardsManager"

    /** 判断是否初始化完成 */
    private var isInit: Boolean = false

    /** 开箱的URL接口 */
    private var mWebUrl: String = ""

    /** 回调接口 */
    private var mCampaignCallback: IClaimGameRewardsCallback? = null

    /** 猫箱、开箱的Dialog对象 */
    private var claimGameRewardsDialog: WeakReference<CampaignWebDialog>? = null

    /**
     * Bitmap转Base64的String
     *
     * @param bitmap 需要转换的图片
     * @return Base64编码的String
     */
    private fun bitmapToStrByBase64(bitmap: Bitmap): String {
        // Quality 100 has no effect for PNG, which is lossless, so the bitmap is kept pixel for
        // pixel.
        val bStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bStream)
        val imageBytes = bStream.toByteArray()
        // Base64.DEFAULT inserts line breaks into long output, so the returned string holds
        // newlines.
        return Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }

    /**
     * 获取开箱的URL接口
     */
    private fun getCampaignWebUrl(
        context: Context,
        isOpenDialog: Boolean,
        userId: String = "",
        gameId: String = "",
        gameName: String = "",
        serverId: String = "",
        roleId: String = "",
        roleName: String = "",
        activeState: Int = 0,
        myTitleState: Int = 0,
        othersTitleState: Int = 0,
        isBox: Int = 0
    ) {
        // The callback carries the role data, so isOpenDialog alone decides whether a success only
        // caches the URL or also opens the dialog with that data.
        CampaignWebUrlRequest().apply {
            setCallback(
                GetCampaignWebUrlCallback(
                    context,
                    isOpenDialog,
                    userId = userId,
                    gameId = gameId,
                    gameName = gameName,
                    serverId = serverId,
                    roleId = roleId,
                    roleName = roleName,
                    activeState = activeState,
                    myTitleState = myTitleState,
                    othersTitleState = othersTitleState,
                    isBox = isBox
                )
            )
        }.sendPostRequest()
    }

    /**
     * 初始化，获取开箱的URL接口
     */
    @JvmStatic
    fun init(context: Context, encryptionKey: String, gameId: String, userId: String) {
        // Each required argument is checked before anything is stored, so a failed call leaves
        // isInit false and showClaimGameRewardsDialog will refuse to run.
        if (encryptionKey.isEmpty()) {
            Log.e(TAG, "encryptionKey cannot be empty")
            return
        }
        if (gameId.isEmpty()) {
            Log.e(TAG, "gameId cannot be empty")
            return
        }
        if (userId.isEmpty()) {
            Log.e(TAG, "userId cannot be empty")
            return
        }
        CampaignConstant.GAME_ID = gameId
        CampaignConstant.USER_ID = userId
        CampaignConstant.ENCRYPTION_KEY = encryptionKey
        // The key and HttpManager are set up before the request below is sent.
        MD5Util.setDesEcbKey(encryptionKey)
        HttpManager.init(context)

        getCampaignWebUrl(context = context, isOpenDialog = false) // 调用接口获取活动链接
        // isInit turns true as soon as the request is sent, not when it succeeds, so mWebUrl can
        // still be empty when showClaimGameRewardsDialog runs.
        isInit = true
        Log.e(TAG, "init success")
    }

    /**
     * 释放内存资源
     */
    @JvmStatic
    fun release() {
        // isInit and mWebUrl are kept, so the dialog can be shown again without calling init.
        claimGameRewardsDialog?.get()?.dismiss()
        mCampaignCallback = null
        claimGameRewardsDialog = null
    }

    /**
     * 调用软件资源需要合作游戏提供的图片资源
     *
     * @param propId        道具id
     * @param propBitmap    道具资源转换的Bitmap对象
     * @param propPlistStr  道具资源的纹理图片plist文件
     */
    @JvmStatic
    fun setPropResource(propId: String, propBitmap: Bitmap, propPlistStr: String) {
        LogUtil.e(TAG, propPlistStr)
        // When no dialog is alive, the safe call skips the whole expression and the bitmap is
        // never encoded.
        claimGameRewardsDialog?.get()?.setPropResource(propId, bitmapToStrByBase64(propBitmap), propPlistStr)
    }

    /**
     * 显示开箱界面
     */
    @JvmStatic
    fun showClaimGameRewardsDialog(
        context: Context,
        userId: String,
        gameId: String,
        gameName: String,
        serverId: String,
        roleId: String,
        roleName: String,
        activeState: Int,
        myTitleState: Int,
        othersTitleState: Int,
        isBox: Int,
        callback: IClaimGameRewardsCallback
    ) {
        if (!isInit) {
            Log.e(TAG, "Not initialized")
            return
        }
        // The new callback replaces the old one before the old dialog is dismissed, and dismiss()
        // does not fire the close listener, so the previous owner gets no onClose.
        mCampaignCallback = callback
        claimGameRewardsDialog?.get()?.dismiss()
        claimGameRewardsDialog = null
        // Every call made while the URL is empty sends a new request, and a failed request only
        // logs, so nothing is shown.
        if (mWebUrl.isEmpty()) { // 如果链接为空，就直接重新请求一次链接接口
            LogUtil.d(TAG, "URL为空，重新请求")
            // The second positional argument is isOpenDialog, so a successful reply opens the
            // dialog with the role data given here.
            getCampaignWebUrl(
                context = context, true,
                userId = userId,
                gameId = gameId,
                gameName = gameName,
                serverId = serverId,
                roleId = roleId,
                roleName = roleName,
                activeState = activeState,
                myTitleState = myTitleState,
                othersTitleState = othersTitleState,
                isBox = isBox
            )
        } else {
            showDialog(
                context, userId, gameId, gameName, serverId, roleId, roleName,
                activeState, myTitleState, othersTitleState, isBox
            )
        }
    }

    /**
     * 显示WebDialog
     */
    private fun showDialog(
        context: Context,
        userId: String = "",
        gameId: String = "",
        gameName: String = "",
        serverId: String = "",
        roleId: String = "",
        roleName: String = "",
        activeState: Int = 0,
        myTitleState: Int = 0,
        othersTitleState: Int = 0,
        isBox: Int = 0
    ) {
        // The dialog copies mWebUrl when it is built, so later changes to the cached URL do not
        // affect a dialog that is already open.
        val dialog = CampaignWebDialog(
            context, mWebUrl, userId, gameId, gameName, serverId, roleId, roleName,
            activeState, myTitleState, othersTitleState, isBox
        )
        // Each handler reads mCampaignCallback at event time, so a later show call or release
        // redirects or silences events from this dialog.
        dialog.setOnClickListener(object : CampaignWebDialog.CampaignWebListener {
            override fun close() {
                if (mCampaignCallback != null) {
                    mCampaignCallback!!.onClose()
                }
            }

            override fun showTitle(myTitleStatus: String, othersTitleStatus: String) {
                if (mCampaignCallback != null) {
                    mCampaignCallback!!.onShowTitle(myTitleStatus, othersTitleStatus)
                }
            }

            override fun getGiftResource(giftId: String) {
                if (mCampaignCallback != null) {
                    mCampaignCallback!!.onGetGiftResource(giftId)
                }
            }
        })
        dialog.show()
        // The reference is stored only after show(), and being weak it does not keep the dialog
        // alive.
        claimGameRewardsDialog = WeakReference(dialog)
    }

    /**
     * 开箱URL接口回调：保存链接，需要时打开WebDialog
     */
    class GetCampaignWebUrlCallback(
        private val context: Context,
        private val isOpenDialog: Boolean,
        private val userId: String = "",
        private val gameId: String = "",
        private val gameName: String = "",
        private val serverId: String = "",
        private val roleId: String = "",
        private val roleName: String = "",
        private val activeState: Int = 0,
        private val myTitleState: Int = 0,
        private val othersTitleState: Int = 0,
        private val isBox: Int = 0
    ) : RequestCallback<String> {
        override fun onSuccess(value: String) {
            // Every success overwrites the cached URL, including the one started by init.
            mWebUrl = value
            if (isOpenDialog) {
                showDialog(
                    context, userId, gameId, gameName, serverId, roleId, roleName,
                    activeState, myTitleState, othersTitleState, isBox
                )
            }
        }

        override fun onFailure(msg: String) {
            // On failure no callback is told and no dialog appears, so the caller sees nothing
            // happen.
            LogUtil.e(TAG, "getCampaignWebUrl failed: $msg")
        }
    }
}
