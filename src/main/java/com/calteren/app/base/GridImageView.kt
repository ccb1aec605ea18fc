/*
 * Implements one cell of the image grid: a rounded thumbnail, a play marker for videos, a progress
 * bar and a delete button. The owner sets path or url and isVideo, then calls update. A local path
 * is displayed and uploaded at once, and the url returned by the upload is stored. A url alone is
 * only displayed. After an upload or a delete, the cell reports the parent GridImagesView's
 * current urls to MyApplication.eventSink. update looks up child views by id, so it must run after
 * the item layout has been inflated.
 */
package com.calteren.app.base

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.calteren.app.MyApplication
import com.calteren.app.R
import java.io.File

class GridImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * A local file that still has to be uploaded. When set, it takes precedence over url in
     * update.
     */
    var path: String? = null
    /**
     * The remote address. GridImagesView.getUrls collects only cells whose url is non-null, so a
     * cell is counted once its upload has succeeded.
     */
    var url: String? = null
    var isVideo: Boolean = false

    fun update() {
        val play = findViewById<ImageView>(R.id.item_play)
        // INVISIBLE rather than GONE keeps the marker's space in the relative layout.
        play.visibility = if (isVideo) View.VISIBLE else View.INVISIBLE

        val options = RequestOptions.bitmapTransform(
            RoundedCorners(5)
        )
        val imageView: ImageView = findViewById(R.id.item_img)

        if (path != null) {
            Glide.with(context).load(path).apply(options).into(imageView)
            upload()
        } else if (url != null){
            val progress = findViewById<ProgressBar>(R.id.item_progress)
            progress.visibility = View.INVISIBLE
            // For videos the suffix is added only to the address Glide loads. The stored url stays
            // plain, so getUrls reports the original address.
            val uri = if (isVideo) "${url}?vframe/jpg/offset/0" else url
            Glide.with(context).load(uri).apply(options).into(imageView)
        }

        val delete = findViewById<ImageButton>(R.id.item_delete_button)
        // The view is removed before the event is sent, so the reported urls and count already
        // exclude this cell. count is the parent's childCount, which includes the add button.
        delete.setOnClickListener {
            val parent = parent
            if (parent is GridImagesView) {
                parent.removeView(this)
                val eventSink = MyApplication.eventSink
                if (eventSink != null) {
                    eventSink.success(mapOf(
                        "urls" to parent.getUrls(),
                        "count" to parent.childCount,
                        "viewId" to parent.tag
                    ))
                }
            }
        }
    }

    /**
     * Shows the progress bar while uploading. Both callbacks hide it, and only a successful upload
     * sets url.
     */
    private fun upload() {
        path?.let {
            Log.d("path=====222", it)
            val progress = findViewById<ProgressBar>(R.id.item_progress)
            progress.visibility = View.VISIBLE
            NetWork.upload(File(it), isVideo, object : NetWorkCallback {
                override fun onSuccess(result: Any?) {
                    // A result that is not a String leaves url null, so the cell stays out of
                    // getUrls.
                    url = result as? String
                    val progress = findViewById<ProgressBar>(R.id.item_progress)
                    progress.visibility = View.INVISIBLE
                    val parent = parent
                    if (parent is GridImagesView) {
                        val eventSink = MyApplication.eventSink
                        if (eventSink != null) {
                            // This event carries urls and viewId but no count, because uploading
                            // does not change the number of cells.
                            eventSink.success(mapOf(
                                "urls" to parent.getUrls(),
                                "viewId" to parent.tag
                            ))
                        }
                    }
                }

                override fun onError(err: String) {
                    val progress = findViewById<ProgressBar>(R.id.item_progress)
                    progress.visibility = View.INVISIBLE
                }
            })
        }
    }
}
