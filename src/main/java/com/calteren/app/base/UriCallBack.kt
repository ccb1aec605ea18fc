package com.calteren.app.base

import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File
import okhttp3.Response

object UriCallBack {
    /**
     * Writes the response body to a file named after the URL's last path segment in the public
     * directory of the given type, and returns the file.
     */
    fun apply(url: String, context: Context, directoryType: String, response: Response): File {
        val dir = Environment.getExternalStoragePublicDirectory(directoryType)
        dir.mkdirs()
        val file = File(dir, Uri.parse(url).lastPathSegment ?: "download")
        response.use { res -> file.outputStream().use { res.body!!.byteStream().copyTo(it) } }
        return file
    }
}
