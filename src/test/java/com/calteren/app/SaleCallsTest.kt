/*
 * Robolectric tests of the "sale" method calls MainActivity answers for Dart: push alias binding,
 * the launcher badge, opening the store, saving images and videos, scanning codes, and WeChat
 * login, sharing and payment. Each test builds a Dart helper that starts the activity and records
 * replies, then checks what the call left in Robolectric's shadows, such as sent broadcasts,
 * started activities, requested permissions, toasts and files. The WeChat tests run once with the
 * default api, where the app falls back to a system share or a toast, and once with the
 * installedWeChat proxy, which records each request passed to sendReq.
 */
package com.calteren.app

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Environment
import cn.jpush.android.api.JPushInterface
import com.calteren.app.activity.ScanCodeActivity
import com.calteren.app.util.WXUtil
import com.google.zxing.Result
import java.io.ByteArrayOutputStream
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SaleCallsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun setPushBindsAndDeletesTheAlias() {
        val dart = Dart()
        // Binding sets the alias to agentUuid with its dashes removed, under sequence 1000.
        dart.call("setPush", mapOf("agentUuid" to "ab-cd-ef", "isBinding" to true), 0)
        assertEquals("abcdef" to 1000, JPushInterface.alias to JPushInterface.aliasSequence)
        // isBinding false deletes the alias.
        dart.call("setPush", mapOf("isBinding" to false), 0)
        assertNull(JPushInterface.alias)
        // With isBinding absent the alias is bound again from the agentUuid stored by the first
        // call.
        dart.call("setPush", mapOf<String, Any>(), 0)
        assertEquals("abcdef", JPushInterface.alias)
    }

    @Test
    fun setBadgeReachesTheLauncher() {
        // A launcher is registered as the home activity with MAIN, HOME and DEFAULT categories, so
        // the badge code has a launcher to send to.
        val launcher = ComponentName("com.vivo.launcher", "com.vivo.launcher.Launcher")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        })
        val dart = Dart()
        // A num given as a string sends nothing; an integer num sends one badge broadcast carrying
        // it as notificationNum.
        dart.call("setBadge", mapOf("num" to "3"), 0)
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
        dart.call("setBadge", mapOf("num" to 3), 0)
        val badge = shadowOf(app).broadcastIntents.single()
        assertEquals("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM", badge.action)
        assertEquals(3, badge.getIntExtra("notificationNum", 0))
    }

    @Test
    fun openStoreStartsTheStoreOrTheFallback() {
        val dart = Dart()
        // checkActivities(true) makes starting an intent that no activity handles fail, so with no
        // store installed nothing is recorded as started.
        shadowOf(app).checkActivities(true)
        dart.call("openStore", null, 0)
        assertNull(shadowOf(dart.activity).nextStartedActivity)
        val link = ComponentName("com.tencent.android.qqdownloader", "com.tencent.pangu.link.LinkProxyActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(link)
        // Once a store activity handles market: view intents, openStore starts it with the app's
        // package id in the data.
        shadowOf(app.packageManager).addIntentFilterForActivity(link, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("market")
        })
        dart.call("openStore", null, 0)
        val store = shadowOf(dart.activity).nextStartedActivity
        assertEquals("market://details?id=com.calteren.app", store.dataString)
        assertEquals("com.tencent.pangu.link.LinkProxyActivity", store.component?.className)
    }

    @Test
    fun saveImagesSavesImagesAndVideosThenReplies() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val image = server.put("a.PNG", png())
        // Of the four URLs, the two image URLs each add a picture, the mp4 goes to Movies under
        // its own name and the missing jpg adds nothing, yet the call still replies "保存成功" once.
        val images = listOf(image, "$image?v=2", server.put("clip.mp4", byteArrayOf(1, 2, 3)), "${server.url}/static/gone.jpg")
        val replies = Dart().call("saveImages", mapOf("images" to images), 10)
        assertEquals(listOf("保存成功"), replies)
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        // The latest dialog must be closed by the time the reply has come.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(2, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list()!!.size)
        val video = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).resolve("clip.mp4")
        // The video can still be writing after the reply, so the test waits until all three bytes
        // are there.
        idleUntil { video.length() == 3L }
        assertEquals(listOf<Byte>(1, 2, 3), video.readBytes().toList())
        // A single video and an empty list each reply "保存成功" too.
        assertEquals(listOf("保存成功"), Dart().call("saveImages", mapOf("images" to listOf(server.put("b.mp4", byteArrayOf(4))))))
        assertEquals(listOf("保存成功"), Dart().call("saveImages", mapOf("images" to emptyList<String>())))
    }

    @Test
    fun saveImagesWithoutStorageRequestsIt() {
        val dart = Dart()
        // Without storage permission nothing replies within a second, and the permission is
        // requested under code 1, the code whose refusal shows the storage toast.
        assertEquals(emptyList<Any?>(), dart.call("saveImages", mapOf("images" to listOf("x.jpg")), 1))
        assertEquals(1, shadowOf(dart.activity).lastRequestedPermission.requestCode)
    }

    @Test
    fun scanCodeRepliesTheScannedText() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val dart = Dart()
        // send rather than call, because the reply only comes after the scanner's result is
        // delivered, so replies is read at the end.
        val replies = dart.send("scanCode")
        val started = shadowOf(dart.activity).nextStartedActivityForResult
        // 2 is also the request code used for the camera permission.
        assertEquals(2, started.requestCode)
        val scan = Robolectric.buildActivity(ScanCodeActivity::class.java, started.intent).setup().get()
        assertEquals(1, scan.findViewById<android.widget.FrameLayout>(R.id.content_frame).childCount)
        // An empty result keeps the scanner open; a non-empty one finishes it with a result.
        scan.handleResult(Result("", null, null, null))
        assertFalse(scan.isFinishing)
        scan.handleResult(Result("code-1", null, null, null))
        assertTrue(scan.isFinishing)
        // Delivering the scanner's result code and intent to MainActivity makes it reply with the
        // scanned text.
        shadowOf(dart.activity).receiveResult(started.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        assertEquals(listOf("code-1"), replies)
    }

    @Test
    fun scanCodeWithoutCameraRequestsIt() {
        val dart = Dart()
        dart.call("scanCode", null, 0)
        assertEquals(2, shadowOf(dart.activity).lastRequestedPermission.requestCode)
        // All started activities are drained to check that the scanner is not among them.
        val started = generateSequence { shadowOf(dart.activity).nextStartedActivity }.toList()
        assertTrue(started.none { it.component?.className == ScanCodeActivity::class.java.name })
    }

    @Test
    fun weChatCallsWithoutWeChatFallBack() {
        val dart = Dart()
        // With WeChat not installed, login only shows a toast.
        dart.call("bindingWx", null, 0)
        assertEquals("您的设备未安装微信客户端", ShadowToast.getTextOfLatestToast())
        // Sharing a link falls back to starting the share activity with the link as EXTRA_TEXT and
        // the text as Kdescription, and still replies "发送成功".
        assertEquals(listOf("发送成功"), dart.call("shareLink", mapOf("link" to "https://s.example/1", "text" to "T")))
        val link = shadowOf(dart.activity).nextStartedActivity
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", link.component?.className)
        assertEquals("https://s.example/1" to "T", link.getStringExtra(Intent.EXTRA_TEXT) to link.getStringExtra("Kdescription"))
        assertEquals(listOf("发送成功"), dart.call("shareMiniProgram", mapOf("url" to "https://s.example/2")))
        assertEquals("https://s.example/2", shadowOf(dart.activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
        shadowOf(app).checkActivities(true)
        ShadowToast.reset()
        // Once unhandled intents fail, shareLink shows the not-installed toast but still replies
        // success; the toast reset above makes sure that toast is new.
        assertEquals(listOf("发送成功"), dart.call("shareLink", mapOf("link" to "https://s.example/1")))
        assertEquals("您的设备未安装微信客户端", ShadowToast.getTextOfLatestToast())
        // Without WeChat, shareGoodsApplets neither replies nor starts anything.
        assertEquals(emptyList<Any?>(), dart.call("shareGoodsApplets", mapOf("goodsUuid" to "g1"), 0))
        assertNull(shadowOf(dart.activity).nextStartedActivity)
    }

    /** A camera photo's JPEG: 2000x1500 pixels of fine detail. */
    private fun photo(): ByteArray {
        // Red follows the column and green the row, each with up to 39 of noise from a Random
        // seeded with 1, so the bytes are the same on every run and the image holds fine detail.
        val random = java.util.Random(1)
        val pixels = IntArray(2000 * 1500) { android.graphics.Color.rgb(it % 2000 / 8 + random.nextInt(40), it / 2000 / 6 + random.nextInt(40), 90) }
        return ByteArrayOutputStream().also {
            Bitmap.createBitmap(pixels, 2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
    }

    @Test
    fun weChatCallsWithWeChatSendItRequests() {
        val dart = Dart()
        val sent = mutableListOf<BaseReq>()
        // Only sendReq calls are kept, and their first argument is the request.
        MyApplication.api = installedWeChat { method, args -> if (method == "sendReq") sent += args!![0] as BaseReq }
        dart.call("bindingWx", null, 0)
        // bindingWx sends one auth request with scope "snsapi_userinfo".
        assertEquals("snsapi_userinfo", (sent.single() as SendAuth.Req).scope)
        dart.call("shareLink", mapOf("link" to "https://s.example/1", "text" to "T", "des" to "D"))
        val link = (sent.last() as SendMessageToWX.Req).message
        assertEquals(Triple("https://s.example/1", "T", "D"), Triple((link.mediaObject as WXWebpageObject).webpageUrl, link.title, link.description))
        assertTrue(link.thumbData.isNotEmpty())
        dart.call("shareMiniProgram", mapOf("name" to "n1", "text" to "M"))
        val mini = (sent.last() as SendMessageToWX.Req).message
        // The mini program path ends with the name argument appended.
        assertTrue((mini.mediaObject as WXMiniProgramObject).path.endsWith("&name=n1"))
        assertEquals(listOf<Byte>(-119, 80, 78, 71), mini.thumbData.take(4))
        // The goods share fetches its cover from the server before sending, so the test waits for
        // the fourth request: auth, link, mini program, then goods.
        dart.call("shareGoodsApplets", mapOf("goodsUuid" to "g1", "img" to server.put("cover.jpg", photo())), 0)
        idleUntil { sent.size == 4 }
        val goods = (sent.last() as SendMessageToWX.Req).message
        assertTrue((goods.mediaObject as WXMiniProgramObject).path.contains("goodsUuid=g1"))
        assertEquals(listOf<Byte>(-1, -40), goods.thumbData.take(2))
        // checkArgs must accept the goods request built from the large photo cover.
        assertTrue((sent.last() as SendMessageToWX.Req).checkArgs())
        // Paying with "wx" sends a PayReq whose prepayId the server derives from order o-7, with
        // "Sign=WXPay" as the package value and the app's WeChat id.
        dart.call("pay", mapOf("token" to "t", "payWay" to "wx", "otherSysOrderNumber" to "o-7"), 2)
        val pay = sent.last() as PayReq
        assertEquals(listOf("prepay_o-7", "Sign=WXPay", WXUtil.APP_ID), listOf(pay.prepayId, pay.packageValue, pay.appId))
    }
}
