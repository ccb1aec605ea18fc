package com.calteren.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import cn.jpush.android.api.JPushInterface
import com.calteren.server.AppServer
import com.google.gson.Gson
import io.flutter.plugin.common.MethodCall
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The app's start. Robolectric makes MyApplication and MainActivity from the manifest; the server stand-in runs
 * on loopback, with NetWork's address settings pointing at it; this plays the Dart side. Each line of the calls
 * file (-Dcalls=FILE) is {"method": ..., "args": {...}}, sent on "sale", or {"view": TYPE, "args": {...}},
 * which creates a platform view. "${server}" in a line is the server's address, and the files beside the calls
 * file are served under ${server}/static/. One line a call is printed with its reply, waited for up to
 * -Dwait seconds (5), and what the app did meanwhile: what it sent to Dart, toasts, started activities and
 * broadcasts, and the push alias. As the device's user, it grants the permissions the manifest asks for, or
 * refuses them with -Drefuse=true.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private var toasts = 0
    private var alias: String? = null

    @Test
    fun start() {
        val calls = File(System.getProperty("calls") ?: error("Name the calls file with -Dcalls=FILE"))
        val server = AppServer().start()
        System.setProperty("app.baseUrl", server.url)
        System.setProperty("app.payUrl", server.url)
        calls.absoluteFile.parentFile.listFiles()?.filter { it != calls.absoluteFile }?.forEach { server.put(it.name, it.readBytes()) }
        val refuse = System.getProperty("refuse") == "true"
        val app = RuntimeEnvironment.getApplication()
        val asked = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        if (!refuse) shadowOf(app).grantPermissions(*asked.orEmpty())

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine.dartExecutor
        dart.setDartMessageHandler("sale") { message, _ ->
            val call = message as MethodCall
            println("  app -> dart: ${call.method} ${call.arguments}")
        }
        dart.setDartMessageHandler("pickerImageUpdateEventChannel") { event, _ -> println("  event: $event") }
        dart.sendFromDart("pickerImageUpdateEventChannel", MethodCall("listen", null), null)
        val wait = (System.getProperty("wait") ?: "5").toLong() * 1000
        var viewId = 0

        calls.readLines().filter { it.isNotBlank() }.forEach { line ->
            val json = Gson().fromJson(line.replace("\${server}", server.url), Map::class.java)
            val args = codec(json["args"])
            var replied = false
            var reply: Any? = null
            if (json["view"] != null) {
                val view = activity.flutterEngine.platformViewsController.createForDart(json["view"] as String, viewId++, args)
                println("view ${json["view"]} $args")
                replied = true
                reply = view.view.javaClass.simpleName
            } else {
                println("call ${json["method"]} $args")
                dart.sendFromDart("sale", MethodCall(json["method"] as String, args)) { replied = true; reply = it }
            }
            val end = System.currentTimeMillis() + wait
            do {
                shadowOf(Looper.getMainLooper()).idle()
                val request = shadowOf(activity).peekNextStartedActivityForResult()?.intent
                if (refuse && request?.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
                    shadowOf(activity).nextStartedActivityForResult
                    val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
                    println("  permission refused: ${names.joinToString()}")
                    val denied = IntArray(names.size) { PackageManager.PERMISSION_DENIED }
                    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent(request)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", denied))
                }
                report(activity)
                if (!replied) Thread.sleep(20)
            } while (!replied && System.currentTimeMillis() < end)
            println(when {
                !replied -> "  no reply within ${wait / 1000} s"
                json["view"] != null -> "  created: $reply"
                else -> "  reply: $reply"
            })
        }
        server.stop()
    }

    /** Prints the toasts, push alias, started activities and broadcasts that came since the last report. */
    private fun report(activity: MainActivity) {
        if (JPushInterface.alias != alias) {
            alias = JPushInterface.alias
            println("  push alias: $alias (sequence ${JPushInterface.aliasSequence})")
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        val app = shadowOf(activity.application)
        generateSequence { shadowOf(activity).nextStartedActivity ?: app.nextStartedActivity }
            .forEach { println("  started activity: ${describe(it)}") }
        app.broadcastIntents.forEach { println("  broadcast: ${describe(it)}") }
        app.clearBroadcastIntents()
    }

    private fun describe(intent: Intent) = listOfNotNull(intent.action, intent.component?.className, intent.dataString,
        intent.extras?.let { extras -> extras.keySet().associateWith { extras.get(it) } }).joinToString(" ")

    /** JSON values as StandardMessageCodec hands them over: whole numbers as Integer, or Long past 32 bits. */
    private fun codec(value: Any?): Any? = when (value) {
        is Double -> if (value % 1.0 != 0.0) value else if (value.toLong().toInt().toLong() == value.toLong()) value.toInt() else value.toLong()
        is Map<*, *> -> value.mapValues { codec(it.value) }
        is List<*> -> value.map { codec(it) }
        else -> value
    }
}
