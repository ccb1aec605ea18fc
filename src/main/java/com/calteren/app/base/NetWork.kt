/*
 * Wraps the OkHttpUtils client for the app's JSON API: post and get build a request and hand it to
 * execute, which decodes the reply as a JSON map and reports it through a NetWorkCallback. upload
 * sends a file, and downMOVIES fetches a URL with the raw OkHttp client. A reply counts as success
 * only when its status entry is the string "0": the result entry then goes to onSuccess, otherwise
 * the message entry goes to onError. Each JSON-path error is also shown as a toast when
 * MyApplication.context is set.
 */
package com.calteren.app.base

import android.content.Context
import android.os.Environment
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calteren.app.MyApplication
import com.calteren.app.util.showToast
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import com.zhy.http.okhttp.request.RequestCall
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.Response

object NetWork {
    const val isDebug=false
    /**
     * Read from a JVM system property when one is set, otherwise the built-in default; upload
     * appends its file paths to this value.
     */
    val baseUrl= System.getProperty("app.baseUrl", "https://api.store.example")

     val payUrl= System.getProperty("app.payUrl", "https://pay.store.example")

    var splitPath = "/adapter/android"
        private set

    /**
     * Gson serializes the whole parameter map as the JSON body, so a null map is sent as the text
     * null, not as an empty object.
     */
    fun post(url: String, parameters: Map<String, Any?>? = null, headers: Map<String, String>? = null, netCall: NetWorkCallback) {
        val jsonParam = Gson().toJson(parameters)
        Log.d("Req", jsonParam)

        val request = OkHttpUtils
                .postString()
                .url(url)
                .content(jsonParam)
                .mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
                .headers(headers)
                .build()
        execute(request, netCall)
    }

    fun get(url: String, headers: Map<String, String>? = null, netCall: NetWorkCallback) {
        val request = OkHttpUtils
                .get()
                .url(url)
                .headers(headers)
                .build()
        execute(request, netCall)
    }


    /**
     * Reply handling shared by post and get; headers are already on the request, and the callback
     * runs before the toast.
     */
    private fun execute(request: RequestCall, netCall: NetWorkCallback) {
        request.execute(object : StringCallback() {
            override fun onError(call: Call?, e: Exception?, id: Int) {
                Log.d("error", e?.localizedMessage.toString())

                val errStr = e?.localizedMessage ?: ""
                netCall.onError(errStr)
                MyApplication.context?.let { showToast(it, errStr) }
            }

            override fun onResponse(response: String?, id: Int) {
                val dataType = object : TypeToken<Map<String, Any?>>() {}.type
                val res: Map<String, Any?> = Gson().fromJson(response, dataType)
                Log.d("Result", response)
                // Gson reads JSON numbers as Double, so a numeric status 0 decodes to 0.0 and does
                // not equal "0"; only the string "0" counts as success.
                var isSuccess = res["status"] == "0"
                if (isSuccess) {
                    netCall.onSuccess(res["result"])
                } else {
                    // A missing or non-string message gives an empty error text.
                    val errStr = res["message"] as? String ?: ""
                    netCall.onError(errStr)
                    MyApplication.context?.let { showToast(it, errStr) }
                }
            }
        })
    }

    //文件上传
    fun upload(file:File, isVideo:Boolean, netCall: NetWorkCallback){
        // The flag only chooses the query string: video sends ctype=video with ext=mp4, otherwise
        // ctype=image with ext=jpg, both with s=static.
        var surl = baseUrl
        if (isVideo){
            surl+="/file/app?ctype=video&ext=mp4&s=static"
        }else{
            surl+="/file/app?ctype=image&ext=jpg&s=static"
        }
        OkHttpUtils
                .postFile()
                .url(surl)
                .file(file)
                .build()
                .execute(object : StringCallback() {


                    override fun onError(call: Call, e: Exception?, id: Int) {
                        Log.d("error", e?.localizedMessage.toString())
                        val errStr = e?.localizedMessage ?: ""
                        netCall.onError(errStr)
                        MyApplication.context?.let { showToast(it, errStr) }
                    }

                    override fun onResponse(response: String?, id: Int) {
                        Log.d("Result", response)
                        val dataType = object : TypeToken<Map<String, Any?>>() {}.type
                        val res: Map<String, Any?> = Gson().fromJson(response, dataType)
                        val isSuccess = res["status"] == "0"
                        if(isSuccess){
                            // On success the caller gets only the imgUrl entry of the result map,
                            // not the whole result.
                            val data = res["result"] as? Map<String,Any?>
                            data?.let {
                                netCall.onSuccess(data["imgUrl"])
                            }
                        }else{
                                val errStr = res["message"] as? String ?: ""
                                netCall.onError(errStr)
                                MyApplication.context?.let { showToast(it, errStr) }
                            }

                    }

                })
    }


    fun downMOVIES(context: Context, url:String,netCall: NetWorkCallback){
        // Uses the shared OkHttp client directly, so the body is not parsed as the JSON envelope
        // that execute expects, and failures show no toast.
        OkHttpUtils.getInstance().okHttpClient.newCall(Request.Builder().url(url).build()).enqueue(object: Callback{
            override fun onFailure(call: Call, e: IOException) {
                Log.d("url=====er", e.localizedMessage)
                netCall.onError(e.localizedMessage)
            }

            // OkHttp calls onResponse for any HTTP status, so an error status is turned into a
            // failure here, before the save step.
            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    // The body is closed here because the save step below is skipped for an error
                    // status.
                    response.close()
                    return onFailure(call, IOException("HTTP " + response.code))
                }
                // Receives the URL, the context, the movies directory name and the still-open
                // response; onSuccess is called after this returns.
                UriCallBack.apply(url, context,Environment.DIRECTORY_MOVIES,response)
                netCall.onSuccess("下载成功")
            }

        })
    }


}
