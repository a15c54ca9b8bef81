/*
 * Runs ExampleActivity against whatever server BASE_URL names and prints a trace: SDK log lines,
 * the loaded address and its cookies, then the page's side played through the bridge, with any
 * JavaScript the SDK sends back and whether the dialog still shows. It asserts nothing, so it
 * reports outcomes rather than failing on them.
 */
package com.galravex.campaign.example

import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import com.galravex.campaign.CampaignConstant
import com.galravex.campaign.R
import com.galravex.campaign.callback.H5Callback
import com.galravex.campaign.idleUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * Runs the example against the stand-in server (stubs/CampaignServer.java, on
 * CampaignConstant.BASE_URL or -Dcampaign.baseUrl): `mvn -q test -Dtest=ExampleGame`.
 * Robolectric's WebView loads nothing, so this also plays the page's part through the bridge.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleGame {
    private fun sdkLog() = ShadowLog.getLogs().filter { it.tag == "ClaimGameRewardsManager" }

    @Test
    fun run() {
        // A -Dcampaign.baseUrl system property overrides the default address.
        System.getProperty("campaign.baseUrl")?.let { CampaignConstant.BASE_URL = it }
        println("server: ${CampaignConstant.BASE_URL}")
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        activity.openRewards()
        // Stops when a dialog opens or after two SDK log lines containing "failed", since both the
        // init fetch and the dialog's own fetch can fail.
        idleUntil { ShadowDialog.getLatestDialog() != null || sdkLog().count { "failed" in it.msg } >= 2 }
        sdkLog().forEach { println("sdk: ${it.msg}") }
        val dialog = ShadowDialog.getLatestDialog() ?: return println("no dialog opened")

        val webView = dialog.requireViewById<WebView>(R.id.webView)
        val page = shadowOf(webView).lastLoadedUrl
        println("WebView loaded: $page")
        println("cookies: ${CookieManager.getInstance().getCookie(page)}")
        // Finishing the page first keeps the loading overlay from appearing.
        shadowOf(webView).webViewClient.onPageFinished(webView, page)
        val bridge = shadowOf(webView).getJavascriptInterface("WebToGameGiftMobile") as H5Callback
        var sent = page
        for (message in listOf(
            """{"action":"showTitle","data":{"myTitleState":2,"othersTitleState":1}}""",
            """{"action":"propId","data":"gift-1001"}""",
            """{"action":"close"}"""
        )) {
            println("page: $message")
            bridge.sendData("", message)
            shadowOf(Looper.getMainLooper()).idle()
            // Prints the URL only when it changed, so messages that send no JavaScript print
            // nothing.
            shadowOf(webView).lastLoadedUrl.takeIf { it != sent }?.let { sent = it; println("JavaScript to the page: $it") }
        }
        println("dialog showing: ${dialog.isShowing}")
    }
}
