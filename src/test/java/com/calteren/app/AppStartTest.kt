/*
 * Robolectric tests of what the app sets up when it starts: the HTTP client and WeChat and push
 * setup in the application, the receiver and service declared in the manifest, the appVersion
 * reply, storing token and agentUuid from any Dart call, and the toasts for refused permissions.
 * Tests that need the activity build a Dart helper, which starts MainActivity and plays the Dart
 * side of the "sale" channel.
 */
package com.calteren.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import cn.jpush.android.api.JPushInterface
import com.calteren.app.base.User
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.log.LoggerInterceptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun applicationSetsUpClientWeChatAndJPush() {
        val client = OkHttpUtils.getInstance().okHttpClient
        assertTrue(client.interceptors.any { it is LoggerInterceptor })
        assertEquals(10000, client.connectTimeoutMillis)
        assertNotNull(MyApplication.api)
        val calls = mutableListOf<String>()
        // Replacing api with a recording proxy shows which IWXAPI methods run after the refresh
        // broadcast; only registerApp is expected.
        MyApplication.api = installedWeChat { method, _ -> calls += method }
        app.sendBroadcast(Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))
        // idleUntil(0) runs the main looper once, which delivers the broadcast to its receiver
        // before the calls are checked.
        idleUntil(0)
        assertEquals(listOf("registerApp"), calls)
        assertTrue(JPushInterface.started)
        assertFalse(JPushInterface.debugMode)
        val receivers = app.packageManager.queryBroadcastReceivers(Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").setPackage(app.packageName), 0)
        assertEquals("com.calteren.app.util.PushMessageReceiver", receivers.single().activityInfo.name)
        val services = app.packageManager.queryIntentServices(Intent("cn.jiguang.user.service.action").setPackage(app.packageName), 0)
        assertEquals("com.calteren.app.util.PushService", services.single().serviceInfo.name)
    }

    @Test
    fun appVersionRepliesTheManifestVersion() {
        // Dart.call collects every reply into a list, so exactly one version map is expected.
        assertEquals(listOf(mapOf("version" to "1.0.0", "build" to "1")), Dart().call("appVersion"))
    }

    @Test
    fun tokenAndAgentUuidOfAnyCallAreStored() {
        Dart().call("appVersion", mapOf("token" to "t-1", "agentUuid" to "ab-cd"))
        val prefs = app.getSharedPreferences("user", 0)
        assertEquals("t-1", prefs.getString("userToken", null))
        assertEquals("ab-cd", prefs.getString("agentUuid", null))
        assertEquals("t-1", User.token)
        // A token that is not a String, here 5, leaves the stored token as it was.
        Dart().call("appVersion", mapOf("token" to 5))
        assertEquals("t-1", User.token)
    }

    @Test
    fun refusedPermissionsToast() {
        val activity = Dart().activity
        // A granted result shows no toast, so the count stays 0.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(0, ShadowToast.shownToastCount())
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("请授予存储照片权限", ShadowToast.getTextOfLatestToast())
        // Request code 2 with an empty results array still counts as refused and shows the camera
        // message, just as a denial under code 1 shows the storage message.
        activity.onRequestPermissionsResult(2, arrayOf(Manifest.permission.CAMERA), intArrayOf())
        assertEquals("请授予相机使用二维扫描仪的权限", ShadowToast.getTextOfLatestToast())
    }
}
