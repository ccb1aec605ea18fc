/*
 * Drives the app's payment, login and image-picking paths under Robolectric and checks what they
 * send to the test server and what they reply. Each test sends a call through Dart, then plays the
 * outside party itself: the picker's static listener, an AliUtil handler through answer, or onResp
 * on a WXEntryActivity. It then waits with idleUntil, because replies and callbacks come back
 * later. Server traffic is read from server.requests, newest last. User.token is shared state: an
 * appVersion call supplies the token and agent id that later posts carry, and tests clear it to
 * reach the not-logged-in branches.
 */
package com.calteren.app

import android.os.Handler
import android.os.Message
import com.calteren.app.base.User
import com.calteren.app.util.AliUtil
import com.calteren.app.util.AuthResultListener
import com.calteren.app.util.PayResultListener
import com.calteren.app.wxapi.WXEntryActivity
import com.google.gson.Gson
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayResp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Plays the Alipay SDK's answer: hands [result] to the AliUtil handler named [handler], as the SDK's thread does. */
fun AliUtil.answer(handler: String, result: Map<String, String>) {
    // The handler fields are private, so they are opened by reflection. sendMessage only queues
    // the message, so the listener runs later, not within this call.
    val field = AliUtil::class.java.getDeclaredField(handler).apply { isAccessible = true }
    (field.get(this) as Handler).sendMessage(Message.obtain().apply { obj = result })
}

@RunWith(RobolectricTestRunner::class)
class ServerCallsTest {
    /**
     * This order has no payWay entry, so it goes out as an Alipay payment, as the Alipay test
     * checks. totalAmount is already a Double, so it reads back from JSON as 9.9.
     */
    private val order = mapOf("token" to "t-1", "goodBody" to "茶", "merchantNumber" to "m1", "otherSysOrderNumber" to "o-9", "totalAmount" to 9.9)

    /** Sends selectImage, then plays the picker: [media] is picked, or null cancels. */
    private fun pick(args: Map<String, Any>, media: LocalMedia?): List<Any?> {
        userPause()
        val replies = Dart().send("selectImage", args)
        // The pick is delivered by calling the picker's static listener directly: null media
        // stands for the user backing out (onCancel), and anything else for a one-item pick.
        PictureSelectionConfig.listener.run { if (media == null) onCancel() else onResult(mutableListOf(media)) }
        // A reply can arrive only after the server answers an upload, so the test waits for the
        // list to fill rather than reading it at once.
        idleUntil { replies.isNotEmpty() }
        return replies
    }

    @Test
    fun selectImageRepliesThePickOrItsUpload() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "p.jpg").apply { writeBytes(byteArrayOf(7, 7)) }
        // path holds a content URI that is not a file, while androidQToPath names the real file,
        // and the reply is expected to carry androidQToPath.
        val media = LocalMedia().apply { path = "content://p"; androidQToPath = file.path }
        assertEquals(listOf(mapOf("path" to file.path)), pick(mapOf("isClip" to false), media))
        val config = PictureSelectionConfig.getInstance()
        // Without isClip the picker is set up for images, one at a time, with cropping off. The
        // next call shows that isClip true turns cropping on.
        assertEquals(Triple(PictureMimeType.ofImage(), 1, false), Triple(config.chooseMode, config.maxSelectNum, config.enableCrop))
        val uploaded = pick(mapOf("isClip" to true, "isUpload" to true), media).single() as Map<*, *>
        assertTrue(PictureSelectionConfig.getInstance().enableCrop)
        assertEquals(file.path, uploaded["path"])
        // An upload reply keeps the local path and adds the URL of the stored copy on the server.
        assertTrue((uploaded["url"] as String).startsWith(server.url))
        // A cropped pick (isCut) replies with cutPath, even though no androidQToPath is set.
        val cut = LocalMedia().apply { isCut = true; cutPath = "/cut.jpg" }
        assertEquals(listOf(mapOf("path" to "/cut.jpg")), pick(mapOf("isClip" to true), cut))
    }

    @Test
    fun selectImageRepliesNullOnCancelOrFailedUpload() {
        assertEquals(listOf(null), pick(mapOf(), null))
        val empty = File(RuntimeEnvironment.getApplication().cacheDir, "e.jpg").apply { writeBytes(byteArrayOf()) }
        // An empty file goes up as an empty body, the upload fails, and the reply is null rather
        // than the local path.
        assertEquals(listOf(null), pick(mapOf("isUpload" to true), LocalMedia().apply { androidQToPath = empty.path }))
    }

    @Test
    fun payPostsTheOrderAndHandsWeChatItsAnswer() {
        Dart().call("pay", order + ("payWay" to "wx"), 2)
        val request = server.requests.last()
        // The order's token goes out as the token header, not in the body.
        assertEquals("/thirdpay/initPayData" to "t-1", request.path to request.getHeader("token"))
        val body = Gson().fromJson(request.body.clone().readUtf8(), Map::class.java)
        // The order sits under Data in an envelope whose AppKey and Tag are fixed by the app.
        assertEquals("app" to "lq", body["AppKey"] to body["Tag"])
        val data = body["Data"] as Map<*, *>
        // Gson reads every JSON number into a Map as a Double, hence 2.0 for payType.
        assertEquals(listOf("wx", 2.0, "APP", "o-9", 9.9), listOf(data["payWay"], data["payType"], data["useScene"], data["otherSysOrderNumber"], data["totalAmount"]))
        // Robolectric has no WeChat app installed, hence the toast saying the WeChat client is
        // missing.
        assertEquals("您的设备未安装微信客户端", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun payWithAlipayRepliesUnpaidOrTheRefusal() {
        // The reply here is the payment-failed text.
        assertEquals(listOf("支付失败"), Dart().call("pay", order, 20))
        assertEquals("ali", (Gson().fromJson(server.requests.last().body.clone().readUtf8(), Map::class.java)["Data"] as Map<*, *>)["payWay"])
        // An empty token is refused ("please log in first"), and that refusal text becomes the
        // reply as it stands.
        assertEquals(listOf("请先登录"), Dart().call("pay", order - "token" + ("token" to "")))
    }

    @Test
    fun alipayAnswersArePaidOnly9000() {
        val paid = mutableListOf<Boolean>()
        // Only resultStatus 9000 reports success, and 6001 reports failure. Both messages go on
        // the same handler queue, so they are handled in the order sent.
        AliUtil().apply { initPay(Dart().activity, "s", object : PayResultListener { override fun payResult(isSuccess: Boolean) { paid += isSuccess } }) }
            .apply { answer("mPayHandler", mapOf("resultStatus" to "9000")) }.answer("mPayHandler", mapOf("resultStatus" to "6001"))
        idleUntil { paid.size >= 2 }
        assertEquals(listOf(true, false), paid.take(2))
    }

    @Test
    fun alipayAuthPostsTheAuthCode() {
        val dart = Dart()
        // This call supplies the token and agent id that the later auth posts carry.
        dart.call("appVersion", mapOf("token" to "t-1", "agentUuid" to "a-1"))
        // bindingAli posts to /dispatcher/callback/authAli and replies with an empty list.
        assertEquals(emptyList<Any?>(), dart.call("bindingAli", null, 3))
        assertEquals("/dispatcher/callback/authAli", server.requests.last().path)
        val names = mutableListOf<String>()
        val listener = object : AuthResultListener { override fun authResult(code: String) { names += code } }
        // A success=true result passes auth_code X1 on: the server gets agentUuid plus code, and
        // the listener receives the bound name ali_X1.
        AliUtil().apply { authV2(dart.activity, "auth", listener) }.answer("mHandler", mapOf("result" to "success=true&auth_code=X1&user_id=2"))
        idleUntil { names.isNotEmpty() }
        assertEquals(listOf("ali_X1"), names)
        assertEquals(mapOf("agentUuid" to "a-1", "code" to "X1"), Gson().fromJson(server.requests.last().body.clone().readUtf8(), Map::class.java))
        val posts = server.requests.size
        // success=false ends in the authorization-failed toast with no post, so the request count
        // stays the same.
        AliUtil().apply { authV2(dart.activity, "auth", listener) }.answer("mHandler", mapOf("result" to "success=false&result_code=1005"))
        idleUntil(1)
        assertEquals("授权失败" to posts, ShadowToast.getTextOfLatestToast() to server.requests.size)
        User.token = ""
        // With the token cleared, a result carrying only an auth_code still calls the listener,
        // but with an empty name.
        AliUtil().apply { authV2(dart.activity, "auth", listener) }.answer("mHandler", mapOf("result" to "auth_code=X2&"))
        idleUntil { names.size > 1 }
        assertEquals("", names.last())
    }

    /**
     * Builds and resumes a real WXEntryActivity, then hands it a response directly, as WeChat
     * would.
     */
    private fun weChatAnswers(resp: BaseResp): WXEntryActivity =
        Robolectric.buildActivity(WXEntryActivity::class.java).setup().get().apply { onResp(resp) }

    @Test
    fun weChatScreenFinishesPayAndShareWithResult10() {
        // errCode 0 means success and any other code means failure, so -2 on a share is reported
        // as failed.
        val answers = listOf(PayResp() to 0, PayResp() to -1, SendMessageToWX.Resp() to 0, SendMessageToWX.Resp() to -2)
        val messages = answers.map { (resp, code) ->
            val screen = weChatAnswers(resp.apply { errCode = code })
            assertTrue(screen.isFinishing)
            // Every pay or share answer ends the screen with result code 10 and puts the message
            // in the extra "mess".
            assertEquals(10, shadowOf(screen).resultCode)
            shadowOf(screen).resultIntent.getStringExtra("mess")
        }
        assertEquals(listOf("支付成功", "支付失败", "分享成功", "分享失败"), messages)
    }

    @Test
    fun weChatLoginPostsTheCodeAndFinishesWithWxName() {
        Dart().call("appVersion", mapOf("token" to "t-1", "agentUuid" to "a-1"))
        // A successful login posts the code to /dispatcher/callback/app with the token header. The
        // screen finishes with the bound name wx_c1 only once that reply is in.
        val screen = weChatAnswers(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "c1" })
        idleUntil { screen.isFinishing }
        assertEquals("wx_c1", shadowOf(screen).resultIntent.getStringExtra("mess"))
        val request = server.requests.last()
        assertEquals("/dispatcher/callback/app" to "t-1", request.path to request.getHeader("token"))
        User.token = ""
        // Without a token the login still ends the screen.
        val failed = weChatAnswers(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "c2" })
        idleUntil { failed.isFinishing }
        assertTrue(failed.isFinishing)
        // A denied login finishes at once, without waiting on the server, and shows the
        // authorization-failed toast.
        val refused = weChatAnswers(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_AUTH_DENIED })
        assertTrue(refused.isFinishing)
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast())
    }
}
