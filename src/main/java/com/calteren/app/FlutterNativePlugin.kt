/*
 * Answers one Flutter method-channel call per instance, on the Android side. handle() first copies
 * any token and agentUuid strings from the argument map into User, then dispatches on the method
 * name. The branches cover picking or uploading an image, saving media, scanning, paying, Alipay
 * and WeChat binding, sharing, version lookup, opening a store page, the push alias and the badge
 * count. Many replies are sent later through methodResult, from network, Glide, picker or payment
 * callbacks. Saving several files shares the uriCount field across callbacks, and finishSaving
 * replies once that count reaches zero.
 */
package com.calteren.app

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import cn.jpush.android.api.JPushInterface
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.calteren.app.activity.ScanCodeActivity
import com.calteren.app.base.GlideEngine
import com.calteren.app.base.NetWork
import com.calteren.app.base.NetWorkCallback
import com.calteren.app.base.User
import com.calteren.app.util.AliUtil
import com.calteren.app.util.AppUtil
import com.calteren.app.util.AuthResultListener
import com.calteren.app.util.PayResultListener
import com.calteren.app.util.WXUtil
import com.calteren.app.util.showToast
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import me.leolin.shortcutbadger.ShortcutBadger

/**
 * Each instance holds one call and its reply object, so the saving counter and the dialogs belong
 * to that single call.
 */
class FlutterNativePlugin (val activity: Activity, private val call: MethodCall, val methodResult: MethodChannel.Result) {

    fun handle(){
        // If the arguments are not a map, dict is null and every branch guarded by dict?.let does
        // nothing.
        val dict = call.arguments as? Map<*, *>
        // The argument map is logged with the token key removed.
        Log.d("Dict","dict====="+dict?.filterKeys { it != "token" })
        // User is updated before dispatch so that network requests in the branches below send the
        // newest token. Only string values overwrite the stored ones.
        dict?.let {
            (dict["token"] as? String)?.let {
                User.token = it
            }
            (dict["agentUuid"] as? String)?.let {
                User.agentUuid = it
            }
        }
        when (call.method) {
            // 选择图片
            "selectImage" -> {
                dict?.let {
                    picker(it["isClip"] as? Boolean ?: false, it["isUpload"] as? Boolean ?: false)
                }
            }

            // 保存图片
            "saveImages" -> {
                // When storage permission is lacking, the branch returns before any dialog or
                // reply.
                if (!(activity as MainActivity).hasStoragePermission()) {
                    return
                }
                dict?.let {
                    // This single dialog is passed to every callback below, and finishSaving
                    // closes it.
                    val dialog = ProgressDialog(activity)
                    dialog.setMessage("正在加载...")
                    dialog.show()
                    val images = it["images"] as? List<String>
                    // The counter starts at the number of URLs, and each URL lowers it exactly
                    // once: on Glide success, on Glide failure, or at once for a non-image
                    // download. With 3 URLs, 2 images and 1 video, the video drops it to 2 and the
                    // two image callbacks bring it to 0. Without URLs the call is answered at once.
                    uriCount = images?.size ?: 0
                    // With a null or empty list the count is zero, so finishSaving closes the
                    // dialog and replies "saved" at once.
                    if (images.isNullOrEmpty()) finishSaving(dialog)
                    images?.let { images ->
                        images.forEach { url ->
                            Log.d("url=====1111", url)
                            // This is a substring match anywhere in the URL, in any case spelling.
                            // Any other URL is downloaded instead of decoded.
                            if (url.contains(".jpg", true) || url.contains(".png", true) || url.contains(".jpeg", true)) {
                                // preload() fetches and decodes the bitmap without a view target.
                                // The result reaches only this listener.
                                Glide.with(activity)
                                    .asBitmap()
                                    .load(url)
                                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .listener(object : RequestListener<Bitmap> {
                                        // Returning true marks the event as handled by this
                                        // listener. Even when the bitmap is null, the count still
                                        // drops.
                                        override fun onResourceReady(
                                            resource: Bitmap?,
                                            model: Any?,
                                            target: Target<Bitmap>?,
                                            dataSource: DataSource?,
                                            isFirstResource: Boolean
                                        ): Boolean {
                                            resource?.let{
                                                saveImage(it)
                                            }
                                            // Each callback lowers the shared count and then tries
                                            // to finish. Only the callback that brings it to zero
                                            // closes the dialog and replies.
                                            uriCount = uriCount.minus(1)
                                            finishSaving(dialog)
                                            return true
                                        }

                                        override fun onLoadFailed(
                                            e: GlideException?,
                                            model: Any?,
                                            target: Target<Bitmap>?,
                                            isFirstResource: Boolean
                                        ): Boolean {
                                            uriCount = uriCount.minus(1)
                                            finishSaving(dialog)
                                            return true
                                        }
                                    }).preload()
                            }else{
                                // The count drops before the download is started, and the download
                                // outcome is not awaited. The reply can therefore come while the
                                // file is still loading.
                                uriCount = uriCount.minus(1)
                                download(activity, url)
                                finishSaving(dialog)
                            }
                        }
                    }
                }

            }

            "scanCode" -> {
                // The scanner starts only when the activity is a MainActivity that reports camera
                // permission. The scan text later comes back through onResult.
                if (activity is MainActivity && activity.hasCameraPermission()) {
                    val intent = Intent(activity, ScanCodeActivity::class.java)
                    activity.startActivityForResult(intent, 2)
                }
            }

            "pay" -> {
                dict?.let {
                    // Any payWay other than "wx", including a missing one, takes the Alipay path.
                    val isWx = (it["payWay"] as? String) == "wx"
                    // The request body takes some fields straight from the Flutter arguments, so
                    // missing keys are sent as null values. payType and useScene are fixed.
                    val params: Map<String, *> = mapOf(
                        "goodBody" to it["goodBody"],
                        "merchantNumber" to it["merchantNumber"],
                        "otherSysOrderNumber" to it["otherSysOrderNumber"],
                        "payType" to 2,
                        "payWay" to if (isWx) "wx" else "ali",
                        "systemSource" to it["systemSource"],
                        "totalAmount" to it["totalAmount"],
                        "useScene" to "APP"
                    )
                    val body = mapOf(
                        "AppKey" to "app",
                        "Data" to params,
                        "Tag" to "lq"
                    )
                    // The order is created on the pay server first. The reply then carries what
                    // the WeChat or Alipay SDK needs.
                    NetWork.post(NetWork.payUrl + "/thirdpay/initPayData", body, mapOf("token" to User.token), object: NetWorkCallback {
                        override fun onSuccess(result: Any?) {
                            // A reply that is not a map is answered as unpaid.
                            val dic = result as? Map<*, *>
                            Log.d("dic===", dic.toString())
                            dic?.let {
                                // On the WeChat path nothing is sent to methodResult in this
                                // callback.
                                if(isWx){
                                    WXUtil.wxPay(it)
                                }else{
                                    // The Alipay flow starts only when the server reply carries a
                                    // signedStr string; without one the call is answered as unpaid.
                                    (it["signedStr"] as? String)?.let { signedStr ->
                                        AliUtil().initPay(activity, signedStr, object : PayResultListener{
                                            override fun payResult(isSuccess: Boolean) {
                                                methodResult.success(if (isSuccess) "支付成功" else "支付失败")
                                            }
                                        })
                                    } ?: methodResult.success("支付失败")
                                }
                            } ?: methodResult.success("支付失败")
                        }

                        // A network error is passed back as a normal success value carrying the
                        // error text.
                        override fun onError(err: String) {
                            methodResult.success(err)
                        }

                    })
                }

            }

            "bindingAli" -> {
                // The server supplies the auth string that the Alipay auth call needs.
                NetWork.post(NetWork.baseUrl + "/dispatcher/callback/authAli", null, null, object : NetWorkCallback {
                    override fun onSuccess(result: Any?) {
                        // A reply that is not a string becomes an empty auth string, which is
                        // still handed to authV2.
                        val aliStr = result as? String ?: ""
                        AliUtil().authV2(activity, aliStr, object: AuthResultListener {
                            override fun authResult(code: String) {
                                methodResult.success(code)
                            }
                        })
                    }

                    // On a network error the call is answered with an empty string.
                    override fun onError(err: String) {
                        methodResult.success("")
                    }

                })
            }

            "bindingWx" -> {
                WXUtil.wxBinding()
            }

            "shareMiniProgram" -> {
                // Missing keys fall back to empty strings, and the title falls back to a fixed
                // default.
                dict?.let {
                    val name = (it["name"] as? String) ?: ""
                    val title = (it["text"] as? String) ?: "喜出"
                    val describe = (it["des"] as? String) ?: ""
                    val url = (it["url"] as? String) ?: ""
                    WXUtil.shareMiniProgram(name, title, describe, url)
                }
                // "Sent" is replied even when dict is null and nothing was shared.
                methodResult.success("发送成功")
            }

            "shareLink" -> {
                dict?.let {
                    val link = (it["link"] as? String) ?: ""
                    val title = (it["text"] as? String) ?: "喜出"
                    val describe = (it["des"] as? String) ?: ""
                    WXUtil.wxShareLink(link, title, describe)
                }
                methodResult.success("发送成功")
            }

            "shareGoodsApplets" -> {
                // The goods share falls back to the same defaults as the other shares, but this
                // branch sends no reply.
                dict?.let {
                    val uuid = (it["goodsUuid"] as? String) ?: ""
                    val title = (it["text"] as? String) ?: "喜出"
                    val coverImg = (it["img"] as? String) ?: ""
                    WXUtil.shareGoods(uuid, title, coverImg)
                }
            }

            "appVersion" -> {
                // A null version name becomes "1.0". The version code is sent as a string in the
                // map.
                val version = AppUtil.getAppVersionName(activity) ?: "1.0"
                val build = AppUtil.getAppVersionCode(activity)
                methodResult.success(mapOf("version" to version, "build" to build.toString()))
            }

            "openStore" -> {
                // A market: details URI for this app's own package.
                val uri = Uri.parse("market://details?id=" + activity.packageName)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // The intent is aimed explicitly at that store app's link activity. The package
                // manager's resolveActivity tells whether it is installed.
                intent.setClassName("com.tencent.android.qqdownloader", "com.tencent.pangu.link.LinkProxyActivity")
                // resolveActivity returning non-null means that activity exists, so startActivity
                // will not fail for lack of a handler.
                if (activity.packageManager.resolveActivity(intent, 0) != null) {
                    activity.startActivity(intent)
                } else {
                    // On the fallback the data is replaced with an empty URI, and the activity
                    // starts only if it still resolves.
                    intent.data = Uri.parse("")
                    if (activity.packageManager.resolveActivity(intent, 0) != null) activity.startActivity(intent)
                }
            }

            "setPush" -> {
                dict?.let {
                    // A missing or non-boolean isBinding counts as true, so the alias is set.
                    val isBinding = it["isBinding"] as? Boolean ?: true
                    if (isBinding) {
                        // The alias is the stored agentUuid with every dash removed. An empty
                        // agentUuid gives an empty alias.
                        val alias = User.agentUuid.replace("-", "")
                        JPushInterface.setAlias(activity,1000, alias)
                    } else {
                        // The same sequence value is used when setting and when deleting the
                        // alias.
                        JPushInterface.deleteAlias(activity, 1000)
                    }
                }
            }

            "setBadge" -> {
                dict?.let {
                    (it["num"] as? Int)?.let {
                        ShortcutBadger.applyCount(activity, it)
                    }
                }
            }

            else -> {
            }
        }
    }

    /**
     * resultCode is ignored, and the message is always forwarded as a success value. The scanCode
     * branch relies on this to return its result.
     */
    fun onResult(resultCode: Int, mess: String) {
        methodResult.success(mess)
    }

    /**
     * Shared by the saveImages callbacks. It is set to the URL count and lowered once per URL, and
     * finishSaving reads it.
     */
    private var uriCount = 0

    /**
     * Finishing waits until the count is zero or below. It then sends a media-scanner broadcast,
     * closes the dialog and replies once.
     */
    private fun finishSaving(dialog: Dialog) {
        if (uriCount > 0) {
            return
        }
        // The broadcast carries no file URI.
        activity.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE))
        dialog.cancel()
        methodResult.success("保存成功")
        activity.showToast("保存成功")
    }

    // 选择图片
    private fun picker(isClip: Boolean, isUpload: Boolean){
        // Opens the gallery for images only, with one selection at most. A 1:1 crop is used when
        // isClip is true.
        PictureSelector.create(activity)
            .openGallery(PictureMimeType.ofImage())
            .imageEngine(GlideEngine.createGlideEngine())// 图片加载引擎
            .maxSelectNum(1)// 最大图片选择数量
            .isEnableCrop(isClip)// 是否裁剪
            .isOriginalImageControl(true)
            .withAspectRatio(1,1)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                // The upload dialog is shown before the result is checked. A null result leaves it
                // open and sends no reply.
                override fun onResult(result: MutableList<LocalMedia>?) {
                    val dialog = ProgressDialog(activity)
                    dialog.setMessage("上传图片中...")
                    dialog.show()
                    // Only the first selected item is used.
                    result?.first()?.let {
                        val url =
                            when {
                                it.isCut -> {//裁剪过
                                    it.cutPath
                                }
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> { // 运行版本大于等于 Android 10
                                    it.androidQToPath
                                }
                                it.isOriginal -> {//原图
                                    it.originalPath
                                }
                                else -> {
                                    it.path
                                }
                            }
                        // With isUpload, the reply holds both the server URL and the local path.
                        // Without it, only the path is sent.
                        if (isUpload) {
                            NetWork.upload(File(url), false, object : NetWorkCallback{
                                override fun onSuccess(result: Any?) {
                                    dialog.dismiss()
                                    methodResult.success(mapOf("url" to result as? String, "path" to url))
                                }

                                override fun onError(err: String) {
                                    dialog.dismiss()
                                    // A failed upload is answered with null, the same as a cancel.
                                    methodResult.success(null)
                                }

                            })
                        }else{
                            dialog.dismiss()
                            methodResult.success(mapOf("path" to url))
                        }
                    }
                }

                // Cancelling the picker replies null, so the Flutter side can tell a cancel from a
                // chosen image.
                override fun onCancel() {
                    methodResult.success(null)
                }

            })
    }

    /**
     * The decoded bitmap is passed to ImgUtils.saveBitmap with the name "image".
     */
    fun saveImage(bitmap: Bitmap) {
        // 保存图片
        ImgUtils.saveBitmap(activity, bitmap, "image")
    }

    /**
     * The download is started with empty callbacks, so its success or failure has no effect here.
     */
    private fun download(context: Context, url: String) {
        Log.d("url=====", url)
        NetWork.downMOVIES(context, url, object: NetWorkCallback{
            override fun onSuccess(result: Any?) {

            }

            override fun onError(err: String) {

            }

        })
    }
}
