package com.calteren.app

import android.graphics.Bitmap
import android.os.Looper
import com.calteren.server.AppServer
import com.tencent.mm.opensdk.openapi.IWXAPI
import io.flutter.plugin.common.MethodCall
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** One server stand-in for the run: NetWork reads its address once. */
val server: AppServer by lazy {
    AppServer().start().also {
        System.setProperty("app.baseUrl", it.url)
        System.setProperty("app.payUrl", it.url)
    }
}

/** Runs the main looper until [done] holds or [seconds] pass. */
fun idleUntil(seconds: Int = 5, done: () -> Boolean = { false }) {
    val end = System.currentTimeMillis() + seconds * 1000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    } while (System.currentTimeMillis() < end)
}

/** A small PNG image's bytes. */
fun png(): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

/** Plays the WeChat app being installed: the API answers true to every call and shows each to [seen]. */
fun installedWeChat(seen: (method: String, args: Array<out Any?>?) -> Unit): IWXAPI =
    Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
        seen(method.name, args)
        true
    } as IWXAPI

/** A user's pause: the picture selector ignores a second opening within 800 ms of the last. */
fun userPause() = Thread.sleep(850)

/** MainActivity as the host starts it, with the Dart side played: what the app sends to Dart is kept. */
class Dart {
    /** NetWork reads the server stand-in's address when it is first used, so the server starts first. */
    val serverUrl = server.url
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val events = mutableListOf<Any?>()
    val invoked = mutableListOf<MethodCall>()
    private val executor = activity.flutterEngine.dartExecutor

    init {
        executor.setDartMessageHandler("sale") { message, _ -> invoked += message as MethodCall }
        executor.setDartMessageHandler("pickerImageUpdateEventChannel") { event, _ -> events += event }
        executor.sendFromDart("pickerImageUpdateEventChannel", MethodCall("listen", null), null)
    }

    /** Sends a call on "sale"; its replies come into the list returned. */
    fun send(method: String, args: Map<String, Any?>? = null): List<Any?> =
        mutableListOf<Any?>().also { replies -> executor.sendFromDart("sale", MethodCall(method, args)) { replies += it } }

    /** Sends a call on "sale"; returns its replies once one came, or none after [seconds]. */
    fun call(method: String, args: Map<String, Any?>? = null, seconds: Int = 5): List<Any?> =
        send(method, args).also { replies -> idleUntil(seconds) { replies.isNotEmpty() } }
}
