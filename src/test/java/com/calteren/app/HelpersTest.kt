/*
 * Robolectric tests of helpers used across the app: the toast, alert and progress dialog
 * extensions, the get, download and upload callbacks of NetWork, and GlideEngine loading an image
 * for the picture selector. answer wraps a NetWork request in a NetWorkCallback, turns success or
 * error into a string and pumps the main looper until one arrives, so each assertion names one
 * expected outcome. Files the requests fetch are served through server.put, which returns their
 * URL.
 */
package com.calteren.app

import android.content.DialogInterface
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import com.calteren.app.base.GlideEngine
import com.calteren.app.base.NetWork
import com.calteren.app.base.NetWorkCallback
import com.calteren.app.util.showAlert
import com.calteren.app.util.showProgressBar
import com.calteren.app.util.showToast
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView
import com.zhy.http.okhttp.OkHttpUtils
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun toastAlertAndProgressOpen() {
        val activity = Dart().activity
        showToast(activity, "hi")
        assertEquals("hi", ShadowToast.getTextOfLatestToast())
        var clicks = 0
        val alert = activity.showAlert("T", "M", "OK") { _, _ -> clicks++ }
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // idleUntil(0) runs the looper once so the click reaches the listener before clicks is
        // counted.
        idleUntil(0)
        assertEquals(1, clicks)
        val other = activity.showAlert("T", null, "OK") { _, _ -> clicks++ }
        assertEquals("取消", other.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        // The negative button only dismisses: clicks stays 1 and the dialog stops showing.
        other.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil(0)
        assertFalse(other.isShowing)
        assertEquals(1, clicks)
        val progress = activity.showProgressBar()
        assertTrue(progress.isShowing)
        // The first child of the content frame is the root of dialog_loading, and its first child
        // has to be a ProgressBar.
        val loading = progress.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertTrue(loading.getChildAt(0) is ProgressBar)
    }

    /** Runs a NetWork request and returns "ok: result", "error: message", or null when none came within [seconds]. */
    private fun answer(seconds: Int = 5, request: (NetWorkCallback) -> Unit): String? {
        // Building Dart starts the server and sets its address before NetWork first reads it.
        Dart()
        var answer: String? = null
        request(object : NetWorkCallback {
            override fun onSuccess(result: Any?) { answer = "ok: $result" }
            override fun onError(err: String) { answer = "error: $err" }
        })
        idleUntil(seconds) { answer != null }
        return answer
    }

    @Test
    fun netWorkSucceedsOnlyOnTheStringStatusZero() {
        // Each body is served under a name made from its hash code, so different bodies never
        // overwrite one another.
        fun get(json: String) = answer { NetWork.get(server.put("${json.hashCode()}.json", json.toByteArray()), null, it) }
        // Success needs status to be the string "0"; the result map comes through as Gson parsed
        // it, so 1 becomes 1.0.
        assertEquals("ok: {a=1.0}", get("""{"status": "0", "result": {"a": 1}}"""))
        // A numeric status 0 is an error, with an empty message.
        assertEquals("error: ", get("""{"status": 0, "result": 1}"""))
        // A refusal passes the server's message both to onError and to a toast.
        assertEquals("error: 不行", get("""{"status": "1", "message": "不行"}"""))
        assertEquals("不行", ShadowToast.getTextOfLatestToast())
        // A missing file fails the request with an error text that starts with "request failed".
        assertTrue(answer { NetWork.get("${server.url}/static/none.json", null, it) }!!.startsWith("error: request failed"))
        val app = RuntimeEnvironment.getApplication()
        // downMOVIES reports a 404 as "HTTP 404" and leaves no file behind in the Movies
        // directory.
        assertEquals("error: HTTP 404", answer { NetWork.downMOVIES(app, "${server.url}/static/none.mp4", it) })
        assertFalse(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).resolve("none.mp4").exists())
    }

    @Test
    fun uploadAnswersTheImageUrlOrTheRefusal() {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        // A non-empty file uploads and answers its URL on the server, which keeps the .jpg
        // extension.
        val image = answer { NetWork.upload(File(dir, "a.jpg").apply { writeBytes(byteArrayOf(5)) }, false, it) }
        assertTrue(image!!.startsWith("ok: ${server.url}/static/") && image.endsWith(".jpg"))
        assertEquals("error: 文件为空", answer { NetWork.upload(File(dir, "e.jpg").apply { writeBytes(byteArrayOf()) }, true, it) })
        // A server whose result is no object: the upload answers nothing.
        OkHttpUtils.initClient(OkHttpClient.Builder().addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("""{"status": "0", "result": "u"}""".toResponseBody()).build()
        }.build())
        // answer(1) caps the wait at one second, since neither callback is expected.
        assertNull(answer(1) { NetWork.upload(File(dir, "a.jpg"), false, it) })
    }

    @Test
    fun glideEngineShowsThePickersImages() {
        val activity = Dart().activity
        val url = server.put("g.png", png())
        val engine = GlideEngine.createGlideEngine()!!
        val image = ImageView(activity).apply { layoutParams = ViewGroup.LayoutParams(40, 40) }
        val long = SubsamplingScaleImageView(activity)
        val loading = mutableListOf<String>()
        engine.loadImage(activity, url, image, long, object : OnImageCompleteCallback {
            override fun onShowLoading() { loading += "show" }
            override fun onHideLoading() { loading += "hide" }
        })
        // The load is done once the ImageView has a drawable; by then loading must have been shown
        // and then hidden, and the plain ImageView stays visible while the long-image view is
        // gone.
        idleUntil { image.drawable != null }
        assertEquals(listOf("show", "hide"), loading.takeLast(2))
        assertEquals(View.VISIBLE to View.GONE, image.visibility to long.visibility)
    }
}
