/*
 * Wraps the WeChat open SDK calls the app makes: login authorization, payment, web link sharing,
 * opening a mini program and sending mini program cards. Every method builds an SDK request and
 * hands it to the shared MyApplication.api through sendReq. Results do not come back here; WeChat
 * delivers them later to WXEntryActivity.onResp. Most methods check first whether WeChat is
 * installed. They take the fallback branch only when api is non-null and reports WeChat missing.
 * With a null api they still build the request, but the ?. call sends nothing.
 */
package com.calteren.app.util

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.calteren.app.MyApplication
import com.calteren.app.R
import com.calteren.app.base.User
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import java.io.ByteArrayOutputStream

object WXUtil {

    /**
     * WXEntryActivity also passes this id to createWXAPI, so the sending and receiving sides
     * register under the same id.
     */
    const val APP_ID = "YOUR_WX_APP_ID"

    fun wxBinding() {
        // The !! cannot throw here, because the && has already checked that api is non-null.
        if (MyApplication.api != null && !(MyApplication.api?.isWXAppInstalled!!)) {
            Toast.makeText(
                MyApplication.context,
                "您的设备未安装微信客户端",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            val req = SendAuth.Req()
            // This scope asks for user-info authorization; the code WeChat returns is posted to
            // the server in WXEntryActivity.
            req.scope = "snsapi_userinfo"
            req.state = "wechat_sdk_demo_test"
            req.openId = APP_ID
            MyApplication.api?.sendReq(req)
        }
    }

    /**
     * Reads the server's prepay fields from dict under these exact keys, including the mixed-case
     * "timeStamp" and "packAge". A missing key or a non-String value becomes null through as? and
     * does not throw.
     */
    fun wxPay(dict: Map<*, *>) {
        if (MyApplication.api != null && !(MyApplication.api?.isWXAppInstalled!!)) {
            Toast.makeText(
                MyApplication.context,
                "您的设备未安装微信客户端",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            val req = PayReq()
            // appId always comes from APP_ID, while the "appid" value from the map goes into
            // openId.
            req.appId = APP_ID
            req.openId = dict["appid"] as? String
            req.partnerId = dict["partnerid"] as? String
            req.prepayId = dict["prepayid"] as? String
            req.nonceStr = dict["noncestr"] as? String
            req.timeStamp = dict["timeStamp"] as? String
            req.packageValue = dict["packAge"] as? String
            req.sign = dict["sign"] as? String
            MyApplication.api?.sendReq(req)
        }
    }

    /**
     * link is the target URL, text becomes the title and des the description.
     */
    fun wxShareLink(link: String, text: String, des: String) {
        if (MyApplication.api != null && !(MyApplication.api?.isWXAppInstalled!!)) {
            // The fallback sends link as plain text to an explicit WeChat component. If
            // MyApplication.activity is null, the ?. call starts nothing and no toast appears.
            val intent = Intent(Intent.ACTION_SEND).apply {
                action = Intent.ACTION_SEND
                component = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
                putExtra(Intent.EXTRA_TEXT, link)
                putExtra("Kdescription", text)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            try {
                MyApplication.activity?.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(MyApplication.context, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show()
            }
        } else {
            val webpage = WXWebpageObject().apply {
                webpageUrl = link
            }
            val msg = WXMediaMessage(webpage).apply {
                title = text
                description = des
                // The thumbnail comes from an app mipmap. When context is null, it is decoded
                // against the system Resources.
                setThumbImage(
                    BitmapFactory.decodeResource(
                        MyApplication.context?.resources ?: Resources.getSystem(),
                        R.mipmap.new_logo120
                    )
                )
            }
            val req = SendMessageToWX.Req().apply {
                transaction = "shareLink"
                message = msg
                // WXSceneSession sends the message to a single chat.
                scene = SendMessageToWX.Req.WXSceneSession
            }
            MyApplication.api?.sendReq(req)
        }
    }

    /**
     *打开小程序.
     */
    fun openMiniProgram() {
        // Unlike the other methods, this one has no install check and sends the request directly.
        val req = WXLaunchMiniProgram.Req()
        req.userName = "YOUR_MINI_PROGRAM_ID" // 填小程序原始id
        // The page path carries the current User.agentUuid as a query parameter.
        req.path = "pages/addConsign/addConsign?agentUuid=${User.agentUuid}" // 拉起小程序页面的可带参路径
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE// 0 正式版  1 测试版  2 体验版
        MyApplication.api?.sendReq(req)
    }

    /**
     * name goes into the mini program path, while url is used only by the link-share fallback when
     * WeChat is reported missing.
     */
    fun shareMiniProgram(name: String, text: String, des: String, url: String) {
        if (MyApplication.api != null && !(MyApplication.api?.isWXAppInstalled!!)) {
            wxShareLink(url, text, des)
        } else {
            val miniProgram = WXMiniProgramObject().apply {
                webpageUrl =
                    "https://www.shop.example/"
                miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE// 正式版:0，测试版:1，体验版:2
                userName = "YOUR_MINI_PROGRAM_ID" // 小程序原始id
                path =
                    "/pages/share/share?agentUuid=${User.agentUuid}&name=$name" //小程序页面路径
            }
            val msg = WXMediaMessage(miniProgram).apply {
                title = text
                description = des // 小程序消息描述

                // A cover is set only when the drawable is a BitmapDrawable. Any other drawable
                // type, or a null activity, leaves the message without a thumbnail.
                val drawable = MyApplication.activity?.getDrawable(R.drawable.new_logo216)
                if (drawable is BitmapDrawable) {
                    setThumbImage(drawable.bitmap)

                    val byteArrayOutputStream = ByteArrayOutputStream()
                    // PNG is lossless, so the quality value 100 has no effect on the output size.
                    drawable.bitmap?.compress(
                        Bitmap.CompressFormat.PNG,
                        100,
                        byteArrayOutputStream
                    )
                    val imageByteArray =
                        byteArrayOutputStream.toByteArray()
                    try {
                        byteArrayOutputStream.close()
                    } catch (e: Exception) {
                        e.printStackTrace();
                    }

                    // thumbData is assigned last, so these PNG bytes replace whatever
                    // setThumbImage stored.
                    thumbData = imageByteArray //小程序消息封面图片
                }

            }
            val req = SendMessageToWX.Req().apply {
                transaction = "miniProgram"
                message = msg
                scene = SendMessageToWX.Req.WXSceneSession
            }
            MyApplication.api?.sendReq(req)
        }
    }

    /**
     * Sharing is asynchronous: the method returns at once, and sendReq runs inside the Glide
     * callback only after the image has loaded.
     */
    fun shareGoods(goodsUuid: String, text: String, imgUrl: String) {
        if (MyApplication.api != null && !(MyApplication.api?.isWXAppInstalled!!)) {
            // 未安装微信时不分享
        } else {
            // Glide needs a non-null context, so a null context ends the call with nothing shared.
            if (MyApplication.context == null) return
            // preload loads the image into an internal target without a view, so the bitmap
            // reaches this code only through the listener.
            Glide.with(MyApplication.context!!)
                .asBitmap()
                .load(imgUrl)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                // Loaded within 500x400 (preload's size), the JPEG cover stays under the SDK's
                // 128 KB thumbnail limit.
                .centerInside()
                .listener(object : RequestListener<Bitmap> {
                    // Returning true consumes the failure. A bad or unreachable imgUrl leads to no
                    // share and no message for the user.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        return true
                    }

                    override fun onResourceReady(
                        resource: Bitmap?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // A null bitmap skips the share entirely, and true is still returned.
                        resource?.let {
                            val byteArrayOutputStream = ByteArrayOutputStream()
                            // The cover is re-encoded as JPEG at quality 80, and the byte count is
                            // logged for checking the size.
                            resource.compress(
                                Bitmap.CompressFormat.JPEG,
                                80, byteArrayOutputStream
                            )
                            val imageByteArray =
                                byteArrayOutputStream.toByteArray()
                            Log.d(
                                "byte====",
                                imageByteArray.size.toString()
                            )
                            val miniProgram = WXMiniProgramObject().apply {
                                webpageUrl =
                                    "https://www.shop.example"
                                miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE// 正式版:0，测试版:1，体验版:2
                                userName = "YOUR_MINI_PROGRAM_ID" // 小程序原始id
                                path =
                                    "pages/goods_details/goods_details?goodsUuid=$goodsUuid&agentUuid=${User.agentUuid}" // 小程序页面路径
                            }
                            val msg = WXMediaMessage(miniProgram).apply {
                                title = text
                                thumbData = imageByteArray //小程序消息封面图片
                            }
                            // No transaction tag is set here, unlike the other share methods.
                            val req = SendMessageToWX.Req().apply {
                                message = msg
                                scene =
                                    SendMessageToWX.Req.WXSceneSession
                            }
                            MyApplication.api?.sendReq(req)
                        }

                        // Returning true tells Glide the listener has handled the resource, so the
                        // preload target is not notified.
                        return true
                    }

                }

                ).preload(500, 400)
        }
    }
}
