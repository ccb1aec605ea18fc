// Stand-in for the app's server (not served here): a small server on the loopback address, on OkHttp's
// MockWebServer, that answers the endpoints the app calls, computed from each request, in the
// {"status": "0", "result": ...} envelope NetWork reads; a refusal is another status with a "message".
// It is a plain stand-in: no real signing, payment or login; the "sign" values are digests of the order.
package com.calteren.server

import com.google.gson.Gson
import java.net.InetAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class AppServer : Dispatcher() {
    private val server = MockWebServer()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val gson = Gson()

    fun start(): AppServer {
        server.dispatcher = this
        server.start(InetAddress.getLoopbackAddress(), 0)
        return this
    }

    val url: String get() = server.url("/").toString().removeSuffix("/")

    /** Serves bytes under /static/name and returns their URL. */
    fun put(name: String, bytes: ByteArray): String {
        files[name] = bytes
        return "$url/static/$name"
    }

    /** Every request answered so far, in order. */
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests += request
        val path = request.requestUrl?.encodedPath ?: ""
        return when {
            request.method == "GET" && path.startsWith("/static/") ->
                files[path.removePrefix("/static/")]?.let { MockResponse().setBody(Buffer().write(it)) }
                    ?: MockResponse().setResponseCode(404)
            request.method != "POST" -> MockResponse().setResponseCode(405)
            path == "/file/app" -> upload(request)
            path == "/thirdpay/initPayData" -> pay(request)
            path == "/dispatcher/callback/authAli" ->
                ok("apiname=com.alipay.account.auth&app_id=standin&target_id=${UUID.randomUUID()}&scope=kuaijie")
            path == "/dispatcher/callback/appAli" -> bind(request, "aliName", "ali")
            path == "/dispatcher/callback/app" -> bind(request, "wxName", "wx")
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun upload(request: RecordedRequest): MockResponse {
        if (request.bodySize <= 0) return refuse("文件为空")
        val ext = request.requestUrl?.queryParameter("ext") ?: "bin"
        return ok(mapOf("imgUrl" to put("${UUID.randomUUID()}.$ext", request.body.clone().readByteArray())))
    }

    private fun pay(request: RecordedRequest): MockResponse {
        if (request.getHeader("token").isNullOrEmpty()) return refuse("请先登录")
        val order = json(request)["Data"] as? Map<*, *> ?: return refuse("缺少订单")
        val number = order["otherSysOrderNumber"]?.toString() ?: return refuse("缺少订单号")
        val amount = order["totalAmount"]?.toString() ?: ""
        return if (order["payWay"] == "wx") {
            val fields = linkedMapOf(
                "appid" to "standin", "partnerid" to order["merchantNumber"]?.toString(),
                "prepayid" to "prepay_$number", "noncestr" to digest(number + System.nanoTime()).take(32),
                "timeStamp" to (System.currentTimeMillis() / 1000).toString(), "packAge" to "Sign=WXPay")
            ok(fields + ("sign" to digest(fields.values.joinToString("&"))))
        } else {
            val fields = "out_trade_no=$number&total_amount=$amount&subject=${order["goodBody"] ?: ""}"
            ok(mapOf("signedStr" to "$fields&sign=${digest(fields)}"))
        }
    }

    private fun bind(request: RecordedRequest, nameKey: String, prefix: String): MockResponse {
        if (request.getHeader("token").isNullOrEmpty()) return refuse("请先登录")
        val code = json(request)["code"] as? String
        if (code.isNullOrEmpty()) return refuse("授权码无效")
        return ok(mapOf(nameKey to "${prefix}_$code"))
    }

    private fun json(request: RecordedRequest): Map<*, *> =
        gson.fromJson(request.body.clone().readUtf8(), Map::class.java) ?: emptyMap<Any, Any>()

    private fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun ok(result: Any) = MockResponse().setBody(gson.toJson(mapOf("status" to "0", "result" to result)))

    private fun refuse(message: String) = MockResponse().setBody(gson.toJson(mapOf("status" to "1", "message" to message)))
}
