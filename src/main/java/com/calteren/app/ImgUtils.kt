package com.calteren.app

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import java.io.File

object ImgUtils {
    /**
     * Saves the bitmap as a new JPEG in the public Pictures directory and returns the file.
     */
    fun saveBitmap(context: Context, bitmap: Bitmap, name: String): File {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        dir.mkdirs()
        val file = File.createTempFile(name + "_", ".jpg", dir)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return file
    }
}
