/*
 * Runs Alipay authorization and payment through the Alipay SDK on a new background thread each
 * time, then passes the SDK's result map back through a Handler. The auth path takes the auth_code
 * out of the result string. It posts that code with User.agentUuid and User.token to the server
 * and reports the returned aliName to the stored AuthResultListener. The pay path reports success
 * to the stored PayResultListener only when resultStatus is "9000". Both Handlers use the Looper
 * of the thread that constructs AliUtil, so it must be built on a thread that has one.
 */
package com.calteren.app.util

import android.app.Activity
import android.os.Handler
import android.os.Message
import android.util.Log
import com.alipay.sdk.app.AuthTask
import com.alipay.sdk.app.PayTask
import com.calteren.app.MyApplication
import com.calteren.app.base.NetWork
import com.calteren.app.base.NetWorkCallback
import com.calteren.app.base.User

class AliUtil {
    /**支付宝授权*/
    fun authV2(context: Activity, signedStr: String, listener: AuthResultListener) {
        authV2(signedStr, context)
        // The listener is stored after the thread starts, and mHandler reads it only when the
        // result message is handled. A later call replaces it for any result still pending.
        authListener = listener
    }
    /**支付宝授权*/
    private fun authV2(authInfo: String, context: Activity) {
        // The SDK call runs off the calling thread, and its result map reaches
        // mHandler.handleMessage as msg.obj.
        val authRunnable =
            Runnable {
                // 构造AuthTask 对象
                val authTask = AuthTask(context)
                // 调用授权接口，获取授权结果
                val result = authTask.authV2(authInfo, true)
                Log.i("msp", result.toString())
                val msg = Message()
                msg.what = 5
                msg.obj = result
                mHandler.sendMessage(msg)
            }
        val authThread = Thread(authRunnable)
        authThread.start()
    }

    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            val res = msg.obj as Map<*, *>
            Log.d("Auth", res.toString())
            val result = res["result"] as? String ?: ""
            // An empty or missing result string stops here, so there is no toast and the listener
            // is never called.
            if (result.isEmpty())return
            // 10 is the length of "auth_code=". For "auth_code=X1&user_id=2", i is 10 and the text
            // up to the next "&" is "X1". Without an auth_code field, i is 9 and the code is "".
            val i = result.indexOf("auth_code=")+10
            val substring = if (i < 10) "" else result.substring(i)
            val j = substring.indexOf("&")
            val authCode = if (j < 0) substring else substring.substring(0, j)
            when (authCode){
                "" -> MyApplication.context?.showToast("授权失败")
                else ->
                    NetWork.post(NetWork.baseUrl + "/dispatcher/callback/appAli",
                        mapOf("agentUuid" to User.agentUuid, "code" to authCode),
                        mapOf("token" to User.token),
                        object : NetWorkCallback {
                            // A response that is not a Map is ignored and the listener is not
                            // called.
                            override fun onSuccess(result: Any?) {
                                if (result is Map<*, *>){
                                    MyApplication.context?.showToast("授权成功")
                                    authListener?.authResult(result["aliName"] as? String ?: "")
                                }
                            }

                            override fun onError(err: String) {
                                // A failure reaches the listener as an empty string, the same
                                // value as a missing aliName.
                                authListener?.authResult("")
                            }
                        })
            }

        }
    }

    private var authListener: AuthResultListener? = null

    /**初始化支付*/
    fun initPay(context: Activity, signedStr: String, listener: PayResultListener) {
        payV2(signedStr , context)
        payListener = listener
    }

    private var payListener: PayResultListener? = null
    /**
     * 支付宝支付业务
     * @param orderInfo 支付參數字串
     */
    private fun payV2(orderInfo: String, context: Activity) {
        val payRunnable = Runnable {
            val alipay = PayTask(context)
            val result = alipay.payV2(orderInfo, true)
            Log.i("msp", result.toString())
            val msg = Message().apply {
                what = 2
                obj = result
            }
            mPayHandler.sendMessage(msg)
        }
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    /**
     * 支付结果处理
     */
    private val mPayHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            val res = msg.obj as Map<*, *>
            Log.d("Pay", res.toString())
            // The check compares with the String "9000", so any other status or a missing key
            // reports false.
            if (res["resultStatus"] == "9000")
                payListener?.payResult(true)
            else
                payListener?.payResult(false)
        }
    }
}
