/*
 * Sets up process-wide services at startup and holds the shared references that other classes read
 * and write: the application context, the current activity, the WeChat API handle, the picker
 * event sink and the "sale" channel. onCreate stores the context first, then installs an OkHttp
 * client with logging, prepares WeChat and starts JPush.
 */
package com.calteren.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import cn.jpush.android.api.JPushInterface
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.log.LoggerInterceptor
import io.flutter.app.FlutterApplication
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class MyApplication : FlutterApplication() {
    /**
     * Each field is null until it is set: context here, activity and channel in
     * MainActivity.configureFlutterEngine, and eventSink when Flutter starts listening.
     */
    companion object {
        var context: Context? = null
        var activity: Activity? = null
        var api: IWXAPI? = null

        var eventSink: EventChannel.EventSink? = null
        var channel: MethodChannel? = null
    }


    override fun onCreate() {
        super.onCreate()
        context = this.applicationContext

        // 10000 ms gives 10-second connect and read timeouts.
        val okHttpClient = OkHttpClient.Builder()
                .addInterceptor(LoggerInterceptor("TAG",true))
                .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                .readTimeout(10000L, TimeUnit.MILLISECONDS)
                .build()
        OkHttpUtils.initClient(okHttpClient)


        regToWx(this.applicationContext)

        initJPush()

    }
    /**
     * 向微信注册
     * @param context
     */
    private fun regToWx(context: Context) {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true)
        //动态监听微信启动广播
        context.registerReceiver(object : BroadcastReceiver(){
            // The app id is passed to registerApp only when this broadcast arrives, each time it
            // arrives.
            override fun onReceive(context: Context, intent: Intent) {
                // 将该app注册到微信
                api?.registerApp("YOUR_WECHAT_APP_ID")
            }
        } , IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))

    }

    //极光推送
    private fun initJPush(){
        // Debug logging is turned off before init.
        JPushInterface.setDebugMode(false)
        JPushInterface.init(this)
    }
}
