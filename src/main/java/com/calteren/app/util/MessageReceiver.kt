/*
 * Receives push SDK callbacks and forwards only shown and clicked notifications to
 * MyApplication.channel through invokeMethod. Both notification callbacks read the customContent
 * JSON with Gson, take "path" and "pushId" as strings, and pass them with the title and content to
 * a helper that builds a map with title, body, path and pushId keys. Text messages are only
 * logged, and the register, account, tag and attribute results are ignored.
 */
package com.calteren.app.util

import android.content.Context
import android.util.Log

import com.calteren.app.MyApplication
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.android.tpush.XGPushBaseReceiver
import com.tencent.android.tpush.XGPushClickedResult
import com.tencent.android.tpush.XGPushRegisterResult
import com.tencent.android.tpush.XGPushShowedResult
import com.tencent.android.tpush.XGPushTextMessage

import java.lang.reflect.Type

public class MessageReceiver : XGPushBaseReceiver() {

    /**
     * Log tag for the SDK callbacks, while the two transmit helpers log under "Push" instead.
     */
    private val tag = "TPNS"


    /**
     * Sends the map under "onOpenNotification" and is called only from the clicked callback.
     */
    private fun transmitNotificationOpen(title: String?, alert: String?, path: String?, pushId: String?) {
        Log.d("Push", "transmitNotificationOpen title=${title}" + "alert=${alert}" + "path=${path}")

        val resultMap = HashMap<String, Any?>()
        resultMap["title"] = title ?: ""
        resultMap["body"] = alert ?: ""
        resultMap["path"] = path
        resultMap["pushId"] = pushId

        // The safe call drops the event silently when MyApplication.channel is null. Title
        // and body fall back to "", while path and pushId pass through unchanged.
        MyApplication.channel?.invokeMethod("onOpenNotification", resultMap)
    }

    /**
     * Builds the same four-key map as transmitNotificationOpen but sends it under
     * "onReceiveNotification", for notifications that were shown.
     */
    private fun transmitNotificationReceive(title: String?, alert: String?, path: String?, pushId: String?) {
        Log.d("Push", "transmitNotificationReceive title=${title}" + "alert=${alert}" + "path=${path}")
        val resultMap = HashMap<String, Any?>()
        resultMap["title"] = title ?: ""
        resultMap["body"] = alert ?: ""
        resultMap["path"] = path
        resultMap["pushId"] = pushId

        MyApplication.channel?.invokeMethod("onReceiveNotification", resultMap)
    }

    /**
     * The account, tag, attribute, register and unregister results below have empty bodies, so
     * their errorCode is never checked.
     */
    override fun onDeleteAccountResult(context: Context?, errorCode: Int, account: String?) {
    }

    override fun onSetTagResult(context: Context?, errorCode: Int, tagName: String?) {
    }

    override fun onDeleteAttributeResult(context: Context?, errorCode: Int, attributeName: String?) {
    }

    override fun onNotificationClickedResult(context: Context?, message: XGPushClickedResult?) {
        Log.d(
            tag,
            "您有1条新消息, 通知被点击 ， $message" + ", PushChannel:" + message?.pushChannel
        )
        // A null result sends nothing over the channel.
        if (message != null) {
            val customContent = message.customContent
            var path : String = ""
            var pushId : String = ""
            // Empty custom content skips parsing, so path and pushId are sent as "".
            if (customContent.isNotEmpty()) {
                // Custom content is a JSON object that may carry "path" and "pushId"
                val mapType: Type = object : TypeToken<Map<String, Any>>() {}.type
                val customData: Map<String, Any?> = Gson().fromJson(customContent, mapType)
                // Any value that is not a JSON string becomes "". For example,
                // {"path":"/home","pushId":42} yields path "/home", but Gson reads 42 as a Double,
                // so the as? String cast fails and pushId becomes "".
                path = customData.get("path") as? String ?: ""
                pushId = customData.get("pushId") as? String ?: ""
            }

            transmitNotificationOpen(message.title, message.content, path, pushId)
        }
    }

    override fun onNotificationShowedResult(context: Context?, message: XGPushShowedResult?) {
        Log.d(
            tag,
            "您有1条新消息, 通知被展示 ， $message" + ", PushChannel:" + message?.pushChannel
        )
        if (message != null) {
            val customContent = message.customContent
            var path : String = ""
            var pushId : String = ""
            if (customContent.isNotEmpty()) {
                // Custom content is a JSON object that may carry "path" and "pushId"
                val mapType: Type = object : TypeToken<Map<String, Any>>() {}.type
                val customData: Map<String, Any?> = Gson().fromJson(customContent, mapType)
                path = customData.get("path") as? String ?: ""
                pushId = customData.get("pushId") as? String ?: ""
            }

            // Path and pushId reach the channel as "" rather than null when they are absent.
            transmitNotificationReceive(message.title, message.content, path, pushId)
        }
    }

    override fun onRegisterResult(context: Context?, errorCode: Int, result: XGPushRegisterResult?) {
    }

    override fun onSetAttributeResult(context: Context?, errorCode: Int, attributeName: String?) {
    }

    override fun onUnregisterResult(context: Context?, errorCode: Int) {
    }

    override fun onSetAccountResult(context: Context?, errorCode: Int, account: String?) {
    }

    /**
     * Pass-through text messages are logged and not forwarded to the channel.
     */
    override fun onTextMessage(context: Context?, message: XGPushTextMessage?) {
        Log.d(tag, "您有1条新消息, 消息透传$message" + ", PushChannel:" + message?.pushChannel)
    }

}
