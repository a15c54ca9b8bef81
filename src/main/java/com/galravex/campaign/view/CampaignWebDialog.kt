/*
 * Shows a full-screen dialog that cannot be cancelled and holds a transparent WebView. The WebView
 * loads webUrl, receives the user, role and title data through cookies, and sends page messages
 * back to the host. onCreate lays out the window and then calls initSetting. initSetting clears
 * the WebView's state, writes the cookies, applies the settings, registers a script bridge and
 * only then loads the URL. Messages sent through the bridge reach handleH5Message, which sends
 * them on by their "action" field to mClickListener or to a system intent. A spinner appears only
 * when the page has not finished after 3 seconds. dismiss destroys the WebView, so a dismissed
 * instance is not reused.
 */
package com.galravex.campaign.view

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.galravex.campaign.CampaignConstant
import com.galravex.campaign.R
import com.galravex.campaign.callback.H5Callback
import com.galravex.campaign.databinding.DialogGameRewardsWebBinding
import com.galravex.campaign.utils.LogUtil
import org.json.JSONObject

/**
 * 猫箱，开箱招财猫统一WebDialog
 */
class CampaignWebDialog(
    var mContext: Context,
    var webUrl: String,
    var userId: String,
    var gameId: String,
    var gameName: String,
    var serverId: String,
    var roleId: String,
    var roleName: String,
    var activeState: Int,
    var myTitleState: Int,
    var othersTitleState: Int,
    var isBox: Int,
) : Dialog(mContext, R.style.BaseDialog) {
    private val TAG = "CampaignWebDialog"

    /**
     * Inflation happens on first access, which is normally setContentView in onCreate.
     */
    private val binding: DialogGameRewardsWebBinding by lazy {
        DialogGameRewardsWebBinding.inflate(layoutInflater)
    }
    var h5Callback: H5Callback? = null
    /**
     * onPageFinished sets this flag and showLoading reads it, so a page that loads quickly never
     * shows the spinner.
     */
    private var isLoaded = false
    private var loadingAnimation: Animation? = null
    var mClickListener: CampaignWebListener? = null
    /**
     * One Runnable instance is kept so that dismiss can remove exactly the callback that
     * initSetting posted.
     */
    private val showLoadingRunnable = Runnable { showLoading() }

    interface CampaignWebListener {
        fun close()
        fun showTitle(myTitleStatus: String, othersTitleStatus: String)
        fun getGiftResource(giftId: String)
    }

    /**
     * 处理H5页面传来的消息
     */
    private fun handleH5Message(type: String, jsonStr: String) {
        // Malformed text makes this constructor throw JSONException, and this method does not
        // catch it.
        val jsonObject = JSONObject(jsonStr)
        LogUtil.e(TAG, "onH5Callback:  jsonStr: $jsonStr")
        if (jsonObject.has("action")) {
            // Actions with no branch, and messages without "action", are ignored.
            when (jsonObject.getString("action")) {
                "boxDownloadPage" -> {
                    if (jsonObject.has("data")) {
                        // toString() means non-string data is passed on as its JSON text.
                        val downloadUrl = jsonObject.get("data").toString()
                        if (downloadUrl.isNotEmpty()) {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
                            try {
                                // Without a matching app a toast is shown. The catch covers an
                                // activity that disappears between the check and the launch.
                                if (intent.resolveActivity(mContext.packageManager) != null) {
                                    mContext.startActivity(intent)
                                } else {
                                    Toast.makeText(mContext, "未找到可用浏览器", Toast.LENGTH_SHORT).show()
                                }
                            } catch (e: ActivityNotFoundException) {
                                e.printStackTrace()
                            }
                        } else {
                            Toast.makeText(mContext, "下载地址为空", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                "close" -> {
                    // 清空页面的cookie
                    val cookieManager = CookieManager.getInstance()
                    // getCookie can return null, which the check below handles. Each entry keeps
                    // its name and is rewritten with an empty value, so "a=1" becomes "a=".
                    val cookie = cookieManager.getCookie(webUrl)
                    if (!cookie.isNullOrEmpty()) {
                        val cookies = cookie.split(";").toTypedArray()
                        for (item in cookies) {
                            val emptyCookie = item.split("=").toTypedArray()[0] + "="
                            cookieManager.setCookie(webUrl, emptyCookie)
                        }
                        cookieManager.flush()
                    }
                    // Dismiss runs first and the listener is told afterwards. The close button
                    // does the same two steps in the other order, and both paths call close()
                    // once.
                    dismiss()
                    mClickListener?.close()
                }

                "propId" -> {
                    if (jsonObject.has("data")) {
                        val propId = jsonObject.get("data").toString()
                        // The host is expected to answer with setPropResource, which passes the
                        // image back into the page.
                        mClickListener?.getGiftResource(propId)
                    }
                }

                "showTitle" -> {
                    if (jsonObject.has("data")) {
                        // Converting data to a string and parsing it again accepts either a nested
                        // object or a string holding JSON, and the listener is called only when
                        // both title keys are present.
                        val titleObject = JSONObject(jsonObject.get("data").toString())
                        if (titleObject.has("myTitleState") && titleObject.has("othersTitleState")) {
                            mClickListener?.showTitle(
                                titleObject.get("myTitleState").toString(),
                                titleObject.get("othersTitleState").toString()
                            )
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initSetting() {
        binding.webView.apply {
            // 清除同一个进程中所有webview的缓存
            clearCache(true)
            // 清除历史记录
            clearHistory()
            // 进一步清理保存的表单数据
            clearFormData()
        }
        // Both JSON objects become cookie values, so the page receives them as text through its
        // cookies.
        val boxConfig = JSONObject().apply {
            put("userId", userId) // 用户编号
            put("gameId", gameId) // 游戏id
            put("gameName", gameName) // 游戏名称
            put("serverId", serverId) // 服务器编号
            put("roleId", roleId) // 角色编号
            put("roleName", roleName) // 角色名称
            put("isBox", isBox) // 页面区分
            put("key", CampaignConstant.ENCRYPTION_KEY) // 密钥
            put("sdkAppv", "1.0.0") // 版本
        }
        val titleConfig = JSONObject().apply {
            put("activeState", activeState) // 职位是否开放
            put("myTitleState", myTitleState) // 我的职位状态值
            put("othersTitleState", othersTitleState) // 他人的职位状态值
        }
        // The cookies are written and flushed before loadUrl runs, so the first request for webUrl
        // already carries them.
        CookieManager.getInstance().apply { // 使用 cookie 传递参数
            setCookie(webUrl, "boxConfig=$boxConfig")
            setCookie(webUrl, "gameTitleConfig=$titleConfig")
            flush()
        }
        // 各种设置
        val webSettings = binding.webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE // 不使用缓存
        webSettings.mediaPlaybackRequiresUserGesture = false //播放音频，多媒体需要用户手动？设置为false为可自动播放
        webSettings.blockNetworkImage = false // 不阻止加载网络图片
        webSettings.domStorageEnabled = true // 开启 DOM storage API 功能，HTML5 提供的一种标准的接口，主要将键值对存储在本地，在页面加载完毕后可以通过 JavaScript 来操作这些数据
        // 允许 Https 和 Http 混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW // 设置混合模式
        }
        // The bridge is wired to handleH5Message before it is exposed, so no message arrives
        // without a handler.
        h5Callback = H5Callback().also {
            it.setOnClickListener(object : H5Callback.H5ActivityListener {
                override fun onH5Callback(type: String, jsonStr: String) { // H5页面传来的消息
                    handleH5Message(type, jsonStr)
                }
            })
        }
        binding.webView.apply { // 获取webview控件的接口调用对象
            // Page scripts reach the bridge under this name, and it is added before loadUrl so the
            // first page can already see it.
            addJavascriptInterface(h5Callback!!, "WebToGameGiftMobile")
        }
        // 页面加载回调
        binding.webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Navigation requests are loaded into this same WebView instead of being handed to
                // another app.
                request?.url?.toString()?.let {
                    view?.loadUrl(it)
                }
                return false//返回 false 表示希望webview 加载url对应的内容
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Setting the flag stops a pending spinner from showing, and the two lines after
                // it hide and stop a spinner that is already running.
                isLoaded = true
                binding.clLoading.visibility = View.GONE
                loadingAnimation?.cancel()
            }
        }
        binding.webView.webChromeClient = object : WebChromeClient() {
            // Page alerts become toasts. confirm() lets the script continue, and returning true
            // stops the WebView from showing its own alert dialog.
            override fun onJsAlert(
                view: WebView?, url: String?, message: String?, result: JsResult?
            ): Boolean {
                LogUtil.e(TAG, "message:${message}")
                view?.context?.let {
                    Toast.makeText(it, message, Toast.LENGTH_SHORT).show()
                }
                result?.confirm()
                return true
            }
        }
        // 加载url
        binding.webView.loadUrl(webUrl)
        // 背景透明
        binding.webView.setBackgroundColor(Color.TRANSPARENT)
        // Together with the transparent colour, this lets the page show through to the dimmed game
        // screen behind it.
        binding.webView.background?.alpha = 0

        // 超时加载等待动画效果
        binding.webView.postDelayed(showLoadingRunnable, 3000)
        // The close button tells the listener and then dismisses.
        binding.btnLogout.setOnClickListener { onLogoutClick(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        window!!.let {
            it.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            it.attributes = it.attributes.apply {
                dimAmount = 0.5f // 设置背景遮罩透明度
            }
            // These flags hide the status and navigation bars. IMMERSIVE_STICKY makes bars
            // revealed by a swipe hide again on their own.
            it.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    )
        }
        // Neither an outside touch nor back can close the dialog, so only the page's "close"
        // action or the close button ends it.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        // initSetting runs after setContentView, so the binding it configures is already attached
        // to the window.
        initSetting()
    }

    /**
     * 调用软件资源需要合作游戏提供的图片资源
     */
    fun setPropResource(propId: String, base64Str: String, plistStr: String) {
        LogUtil.e(TAG, "base64Str:${base64Str},plistStr:${plistStr}")
        // This builds a javascript: URL that calls the page function with one object, for example
        // {"url":"<base64>","id":"7","plist":"..."}. JSONObject escapes the quotes and the
        // newlines from Base64 encoding, so the argument stays a valid literal.
        binding.webView.loadUrl(
            "javascript:GameGiftToWebGetPropUrl(" + JSONObject().apply {
                put("url", base64Str)
                put("id", propId)
                put("plist", plistStr)
            }.toString() + ")"
        )
    }

    /**
     * 关闭时释放WebView和等待动画的延时任务
     */
    override fun dismiss() {
        // The pending spinner task is removed before the WebView is destroyed, so it never runs
        // against a destroyed view.
        binding.webView.removeCallbacks(showLoadingRunnable)
        super.dismiss()
        binding.webView.destroy()
    }

    /**
     * 关闭按钮回调
     */
    private fun onLogoutClick(view: View) {
        mClickListener?.close()
        dismiss()
    }

    private fun showLoading() {
        // This runs 3 seconds after initSetting. The animation is stored so that onPageFinished
        // can cancel it if the page finishes later.
        if (!isLoaded) {
            binding.clLoading.visibility = View.VISIBLE
            loadingAnimation = AnimationUtils
                .loadAnimation(context, R.anim.xqhy_loading)
            loadingAnimation?.interpolator = LinearInterpolator()
            binding.ivLoading.startAnimation(loadingAnimation)
        }
    }

    fun setOnClickListener(listener: CampaignWebListener) {
        // Only one listener is held, and a new call replaces the previous one.
        this.mClickListener = listener
    }
}
