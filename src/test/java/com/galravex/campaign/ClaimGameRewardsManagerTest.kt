/*
 * Checks ClaimGameRewardsManager end to end under Robolectric with a MockWebServer: init sends the
 * encrypted ids and stores the returned address, opening the dialog loads it with cookies, bridge
 * messages reach the game, and release detaches the game. setUp points BASE_URL at the server and
 * resets the manager's private isInit and mWebUrl so each test starts uninitialised. Replies
 * arrive from OkHttp threads, so tests wait with idleUntil.
 */
package com.galravex.campaign

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import com.galravex.campaign.callback.H5Callback
import com.galravex.campaign.callback.IClaimGameRewardsCallback
import com.galravex.campaign.view.CampaignWebDialog
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

@RunWith(RobolectricTestRunner::class)
class ClaimGameRewardsManagerTest {
    /**
     * At least 8 bytes, as DESKeySpec requires; the first test decrypts the request body with this
     * same key.
     */
    private val key = "game-key-2026"
    private val page = "http://rewards.test/page?game=g1"
    private val server = MockWebServer()
    /**
     * Records game callbacks in call order as text, so onShowTitle("1", "2") appears as "title 1
     * 2".
     */
    private val calls = mutableListOf<String>()
    private val game = object : IClaimGameRewardsCallback {
        override fun onClose() { calls += "close" }
        override fun onShowTitle(myTitleState: String, othersTitleState: String) { calls += "title $myTitleState $othersTitleState" }
        override fun onGetGiftResource(giftId: String) { calls += "gift $giftId" }
    }
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        server.start()
        // Must be set before init, which reads it when building Retrofit; server.url("/") keeps
        // the trailing slash Retrofit needs.
        CampaignConstant.BASE_URL = server.url("/").toString()
        // Properties of a Kotlin object are backed by static fields, so reflection sets them with
        // a null receiver.
        managerField("isInit").set(null, false)
        managerField("mWebUrl").set(null, "")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        ClaimGameRewardsManager.release()
        server.shutdown()
    }

    private fun managerField(name: String) =
        ClaimGameRewardsManager::class.java.getDeclaredField(name).apply { isAccessible = true }

    private fun reply(body: String) = server.enqueue(MockResponse().setBody(body))

    private fun pageReply() = reply("""{"code":0,"msg":"ok","data":{"url":"$page"}}""")

    private fun initOnPage() {
        pageReply()
        ClaimGameRewardsManager.init(activity, key, "g1", "u1")
        // Returns once the reply has been parsed and stored, since the request itself completes on
        // another thread.
        idleUntil { managerField("mWebUrl").get(null) == page }
    }

    private fun show() = ClaimGameRewardsManager.showClaimGameRewardsDialog(
        activity, "u1", "g1", "Game", "s1", "r1", "Role", 1, 2, 3, 0, game
    )

    private fun openDialog(): CampaignWebDialog {
        show()
        idleUntil { ShadowDialog.getLatestDialog() is CampaignWebDialog }
        return ShadowDialog.getLatestDialog() as CampaignWebDialog
    }

    private fun webView(dialog: CampaignWebDialog) = dialog.requireViewById<WebView>(R.id.webView)

    private fun bridge(dialog: CampaignWebDialog) =
        shadowOf(webView(dialog)).getJavascriptInterface("WebToGameGiftMobile") as H5Callback

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun initSendsTheEncryptedIdsAndKeepsTheAddress() {
        // The empty-key init sends nothing, so the request taken below is the one initOnPage
        // caused.
        ClaimGameRewardsManager.init(activity, "", "g1", "u1")
        assertEquals(0, server.requestCount)

        initOnPage()
        val request = server.takeRequest()
        assertEquals("/campaign/webUrl", request.path)
        val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(DESKeySpec(key.toByteArray())))
        // Reverses what init sent: the body's data field is Base64 of the DES ciphertext of the
        // JSON ids.
        val data = JSONObject(request.body.readUtf8()).getString("data")
        val params = JSONObject(String(cipher.doFinal(java.util.Base64.getDecoder().decode(data))))
        assertEquals("g1", params.getString("gameId"))
        assertEquals("u1", params.getString("userId"))
    }

    @Test
    fun dialogOpensAfterInitOnTheAddressWithItsCookies() {
        show()
        // Before init nothing opens, and the request count of 1 below shows that show sent no
        // request either.
        assertNull(ShadowDialog.getLatestDialog())

        initOnPage()
        val dialog = openDialog()
        assertTrue(dialog.isShowing)
        assertEquals(1, server.requestCount)
        assertEquals(page, shadowOf(webView(dialog)).lastLoadedUrl)
        val cookies = CookieManager.getInstance().getCookie(page)
        assertTrue(cookies, cookies.contains("boxConfig={") && cookies.contains("\"roleId\":\"r1\""))
        assertTrue(cookies, cookies.contains("gameTitleConfig={") && cookies.contains("\"othersTitleState\":3"))
    }

    @Test
    fun dialogFetchesTheAddressAgainWhenInitGotNone() {
        // A non-zero code fails the request; the manager logs the server msg under its tag and
        // keeps no address.
        reply("""{"code":1,"msg":"bad key"}""")
        ClaimGameRewardsManager.init(activity, key, "g1", "u1")
        server.takeRequest()
        idleUntil { ShadowLog.getLogsForTag("ClaimGameRewardsManager").any { it.msg.contains("bad key") } }

        pageReply()
        // With no stored address, showing the dialog fetches it again, which makes the second
        // request.
        val dialog = openDialog()
        assertEquals(2, server.requestCount)
        assertEquals(page, shadowOf(webView(dialog)).lastLoadedUrl)
    }

    @Test
    fun pageMessagesReachTheGame() {
        initOnPage()
        val dialog = openDialog()
        val bridge = bridge(dialog)
        // The type argument is left empty, and the action field in the JSON selects the handling.
        bridge.sendData("", """{"action":"showTitle","data":{"myTitleState":1,"othersTitleState":2}}""")
        bridge.sendData("", """{"action":"propId","data":"p7"}""")
        idle()
        // Numeric title states arrive as strings, and each propId asks the game for that gift.
        assertEquals(listOf("title 1 2", "gift p7"), calls)

        // Three download cases: empty data shows one toast, an address nothing can open shows
        // another, and a resolvable one starts a view intent.
        bridge.sendData("", """{"action":"boxDownloadPage","data":""}""")
        idle()
        assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast())
        bridge.sendData("", """{"action":"boxDownloadPage","data":"http://nobrowser.test/app"}""")
        idle()
        assertEquals("未找到可用浏览器", ShadowToast.getTextOfLatestToast())
        val download = Intent(Intent.ACTION_VIEW, Uri.parse("http://download.test/app"))
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        // Registering a resolving activity makes this intent openable, which the previous address
        // was not.
        shadowOf(activity.packageManager).addResolveInfoForIntent(download, browser)
        bridge.sendData("", """{"action":"boxDownloadPage","data":"http://download.test/app"}""")
        idle()
        assertEquals(download.data, shadowOf(activity).nextStartedActivity.data)

        // Closing dismisses the dialog, tells the game last, and clears the dialog's cookies;
        // orEmpty covers a null result once none remain.
        bridge.sendData("", """{"action":"close"}""")
        idle()
        assertFalse(dialog.isShowing)
        assertEquals("close", calls.last())
        assertFalse(CookieManager.getInstance().getCookie(page).orEmpty().contains("{"))
    }

    @Test
    fun propResourceReachesThePageAsPng() {
        initOnPage()
        val dialog = openDialog()
        // The manager answers by calling the page through loadUrl, which the shadow records as the
        // last loaded URL.
        ClaimGameRewardsManager.setPropResource("p7", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "<plist/>")
        val js = shadowOf(webView(dialog)).lastLoadedUrl
        assertTrue(js, js.startsWith("javascript:GameGiftToWebGetPropUrl(") && js.endsWith(")"))
        // The argument between the first ( and the final ) is a JSON object with id, plist and
        // url.
        val prop = JSONObject(js.substringAfter("(").dropLast(1))
        assertEquals("p7", prop.getString("id"))
        assertEquals("<plist/>", prop.getString("plist"))
        val png = Base64.decode(prop.getString("url"), Base64.DEFAULT)
        // url holds a Base64 PNG, whose signature bytes 1 to 3 spell PNG.
        assertEquals("PNG", String(png, 1, 3))
    }

    @Test
    fun closeButtonTellsTheGameAndDismisses() {
        initOnPage()
        val dialog = openDialog()
        dialog.requireViewById<View>(R.id.btn_logout).performClick()
        assertEquals(listOf("close"), calls)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun loadingShowsAfterThreeSecondsUntilThePageFinishes() {
        initOnPage()
        var dialog = openDialog()
        val loading = dialog.requireViewById<View>(R.id.cl_loading)
        // At 2.9 s the loading overlay is still hidden; by 3.1 s it shows, with an animation on
        // iv_loading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertEquals(View.GONE, loading.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(View.VISIBLE, loading.visibility)
        assertTrue(dialog.requireViewById<View>(R.id.iv_loading).animation != null)
        shadowOf(webView(dialog)).webViewClient.onPageFinished(webView(dialog), page)
        assertEquals(View.GONE, loading.visibility)

        // A page finished before 3 s keeps the overlay hidden even after 4 s.
        dialog = openDialog()
        shadowOf(webView(dialog)).webViewClient.onPageFinished(webView(dialog), page)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(View.GONE, dialog.requireViewById<View>(R.id.cl_loading).visibility)
    }

    @Test
    fun releaseDismissesAndDropsTheGame() {
        initOnPage()
        val dialog = openDialog()
        ClaimGameRewardsManager.release()
        assertFalse(dialog.isShowing)
        // After release the bridge still accepts messages, but none reaches the game.
        bridge(dialog).sendData("", """{"action":"propId","data":"p7"}""")
        idle()
        assertTrue(calls.isEmpty())
    }
}
