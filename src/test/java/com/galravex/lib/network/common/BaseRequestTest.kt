/*
 * Tests the request library's send methods through a minimal BaseHttpRequest subclass against
 * MockWebServer: each test sets the companion fields that choose verb, headers and URL encoding,
 * sends, and inspects the recorded request. The last tests check that replies reach
 * onResponseSuccess or onResponseDefeat, and that encodeMap encodes nested strings in place. setUp
 * reinitialises HttpManager with the server's address and resets the companion fields, which are
 * shared across instances and tests.
 */
package com.galravex.lib.network.common

import com.galravex.campaign.CampaignConstant
import com.galravex.campaign.idleUntil
import com.galravex.campaign.network.BaseHttpRequest
import com.galravex.campaign.network.HttpManager as CampaignHttpManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.TimeUnit

/** A request as an app writes one; BaseRequest reads these hooks in its constructor. */
class ItemsRequest : BaseHttpRequest<Map<*, *>?>() {
    /**
     * Shared by every instance; tests change them between sends and setUp restores the defaults.
     */
    companion object {
        var type = RequestType.GET
        var headers: Map<String, String>? = null
        var encode = false
    }

    /**
     * Filled by the overrides below; tests poll them because replies arrive later on the main
     * thread.
     */
    var success: Triple<Int, String?, Map<*, *>?>? = null
    var defeat: Throwable? = null

    override fun setUrl() = "api/items"
    override fun setType() = type
    override fun addRequestHeaders() = headers
    override fun isNeedUrlEncode() = encode
    override fun getParams(): Map<String, Any> = emptyMap()
    override fun parseData(data: Map<*, *>?) = data

    /**
     * Overriding skips BaseHttpRequest's code check and parseData, so the raw map is kept.
     */
    override fun onResponseSuccess(requestId: Int, method: String?, params: Map<*, *>?) {
        success = Triple(requestId, method, params)
    }

    override fun onResponseDefeat(throwable: Throwable?) {
        defeat = throwable
    }
}

@RunWith(RobolectricTestRunner::class)
class BaseRequestTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        CampaignConstant.BASE_URL = server.url("/").toString()
        CampaignHttpManager.init(RuntimeEnvironment.getApplication())
        ItemsRequest.type = RequestType.GET
        ItemsRequest.headers = null
        ItemsRequest.encode = false
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Queues an empty JSON reply, sends once, and waits up to 5 s; the !! fails the test if
     * nothing arrived.
     */
    private fun send(block: ItemsRequest.() -> Unit): RecordedRequest {
        server.enqueue(MockResponse().setBody("{}"))
        ItemsRequest().block()
        return server.takeRequest(5, TimeUnit.SECONDS)!!
    }

    private fun withToken() {
        ItemsRequest.headers = mapOf("X-Token" to "t1")
    }

    @Test
    fun getRequestsWithAndWithoutHeaders() {
        // Without headers no X-Token is sent, and the id overload appends the id as a path
        // segment, giving /api/items/7.
        var request = send { sendGetRequestNew() }
        assertEquals("GET /api/items", "${request.method} ${request.path}")
        assertNull(request.getHeader("X-Token"))
        request = send { sendGetRequest("7") }
        assertEquals("GET /api/items/7", "${request.method} ${request.path}")
        request = send { sendRequestNew() }
        assertEquals("GET /api/items", "${request.method} ${request.path}")

        withToken()
        // With headers set, each GET variant carries the token.
        for (sent in listOf(send { sendGetRequestNew() }, send { sendGetRequest("7") }, send { sendRequestNew() })) {
            assertEquals("GET", sent.method)
            assertEquals("t1", sent.getHeader("X-Token"))
        }
    }

    @Test
    fun getWithParamsIsUrlEncodedOnlyWhenAsked() {
        // Without encoding the space still arrives intact, because OkHttp escapes it while
        // building the URL.
        var request = send { sendGetRequestNew(mutableMapOf<String, Any>("q" to "a b", "n" to 2)) }
        assertEquals("a b", request.requestUrl!!.queryParameter("q"))
        assertEquals("2", request.requestUrl!!.queryParameter("n"))

        ItemsRequest.encode = true
        val params = mutableMapOf<String, Any>("q" to "a+b&c=中")
        // With encoding on, the caller's map is rewritten in place: "a+b&c=中" becomes
        // "a%2Bb%26c%3D%E4%B8%AD", so &, = and + stay inside one value and 中 is sent as its UTF-8
        // bytes.
        request = send { sendRequestNew(params, "") }
        assertEquals("GET", request.method)
        assertEquals("a+b&c=中", request.requestUrl!!.queryParameter("q"))
        assertEquals("a%2Bb%26c%3D%E4%B8%AD", params["q"])
        withToken()
        // Both GET paths keep headers and parameters together.
        for (sent in listOf(send { sendGetRequestNew(mutableMapOf<String, Any>("q" to "a b")) },
                send { sendRequestNew(mutableMapOf<String, Any>("q" to "a b"), "") })) {
            assertEquals("t1", sent.getHeader("X-Token"))
            assertEquals("a b", sent.requestUrl!!.queryParameter("q"))
        }
    }

    @Test
    fun postRequestsCarryTheirJsonBody() {
        var request = send { sendPostRequest("""{"a":1}""") }
        assertEquals("POST", request.method)
        assertEquals("""{"a":1}""", request.body.readUtf8())
        // A string body is sent as JSON, while sendPostRequestNew posts an empty body.
        assertTrue(request.getHeader("Content-Type")!!.startsWith("application/json"))
        request = send { sendPostRequestNew() }
        assertEquals("POST", request.method)
        assertEquals(0L, request.bodySize)

        // With type POST the generic send posts its second argument as the body.
        ItemsRequest.type = RequestType.POST
        request = send { sendRequestNew(mutableMapOf(), """{"b":2}""") }
        assertEquals("""{"b":2}""", request.body.readUtf8())
        withToken()
        // All four POST variants target the bare path and carry the token.
        for (sent in listOf(send { sendPostRequest("{}") }, send { sendPostRequestNew() }, send { sendRequestNew() },
                send { sendRequestNew(mutableMapOf(), "{}") })) {
            assertEquals("POST /api/items", "${sent.method} ${sent.path}")
            assertEquals("t1", sent.getHeader("X-Token"))
        }
    }

    @Test
    fun deleteRequestsCarryTheirParams() {
        // DELETE parameters go in the query string, so id=3 gives ?id=3.
        var request = send { sendDeleteRequestNew(mutableMapOf<String, Any>("id" to 3)) }
        assertEquals("DELETE /api/items?id=3", "${request.method} ${request.path}")

        // The generic send follows type DELETE the same way.
        ItemsRequest.type = RequestType.DELETE
        withToken()
        request = send { sendRequestNew(mutableMapOf<String, Any>("id" to 4), "") }
        assertEquals("DELETE /api/items?id=4", "${request.method} ${request.path}")
        assertEquals("t1", request.getHeader("X-Token"))
        request = send { sendDeleteRequestNew(mutableMapOf<String, Any>("id" to 5)) }
        assertEquals("t1", request.getHeader("X-Token"))
    }

    @Test
    fun multipartUploadsNameTheirParts() {
        val file = File.createTempFile("avatar", ".txt").apply { writeText("file-bytes"); deleteOnExit() }
        // Strings become form parts, a File becomes a file part named after the file, and the Int
        // is left out.
        var body = send { sendPostFileRequest(mapOf("name" to "x", "file" to file, "skip" to 1)) }.body.readUtf8()
        assertTrue(body, body.contains("name=\"name\"") && body.contains("x"))
        assertTrue(body, body.contains("name=\"file\"; filename=\"${file.name}\"") && body.contains("file-bytes"))
        assertFalse(body.contains("name=\"skip\""))

        // The image upload names the file with digits and a .jpg extension, sends it as
        // image/jpeg, and keeps the Int part.
        body = send { sendPostImageRequest(mapOf("n" to 5, "img" to file)) }.body.readUtf8()
        assertTrue(body, Regex("name=\"img\"; filename=\"\\d+\\.jpg\"").containsMatchIn(body))
        assertTrue(body, body.contains("image/jpeg") && body.contains("name=\"n\""))

        // With headers the image upload instead uses a digits-only name and image/png, and drops
        // the Int part.
        withToken()
        val request = send { sendPostImageRequest(mapOf("n" to 5, "img" to file)) }
        body = request.body.readUtf8()
        assertEquals("t1", request.getHeader("X-Token"))
        assertTrue(body, Regex("name=\"img\"; filename=\"\\d+\"").containsMatchIn(body))
        assertTrue(body, body.contains("image/png") && !body.contains("name=\"n\""))
        assertEquals("t1", send { sendPostFileRequest(mapOf("a" to "b")) }.getHeader("X-Token"))
    }

    @Test
    fun repliesReachSuccessOrDefeat() {
        // The HTTP status arrives as the request id, and nested JSON arrives as maps, lists and
        // null.
        server.enqueue(MockResponse().setBody("""{"code":0,"data":{"list":[1,{"a":"b"}],"none":null}}"""))
        var request = ItemsRequest().apply { sendGetRequestNew() }
        idleUntil { request.success != null }
        val (code, method, map) = request.success!!
        assertEquals(200, code)
        assertEquals("GET", method)
        assertEquals(mapOf("list" to listOf(1, mapOf("a" to "b")), "none" to null), map!!["data"])

        // An HTTP 500 and a non-JSON body both end in onResponseDefeat and never in
        // onResponseSuccess.
        for (reply in listOf(MockResponse().setResponseCode(500).setBody("{}"), MockResponse().setBody("not json"))) {
            server.enqueue(reply)
            request = ItemsRequest().apply { sendGetRequestNew() }
            idleUntil { request.defeat != null }
            assertNull(request.success)
        }
    }

    @Test
    fun encodeMapAndListEncodeNestedStrings() {
        val list = mutableListOf<Any>("1&2", 3, mutableListOf("z z"))
        val map = mutableMapOf<String, Any>("a" to "x y", "m" to mutableMapOf<String, Any>("b" to "é"), "l" to list)
        // URL-encodes string values in place through nested maps and lists: a space becomes +, é
        // becomes %C3%A9, and the Int 3 is untouched.
        BaseRequest.encodeMap(map)
        assertEquals("x+y", map["a"])
        assertEquals(mapOf("b" to "%C3%A9"), map["m"])
        assertEquals(listOf("1%262", 3, listOf("z+z")), list)
    }
}
