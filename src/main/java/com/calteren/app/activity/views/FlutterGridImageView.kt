/*
 * Wraps a GridImagesView as a Flutter platform view and tags it with the view id. When the
 * creation params map has type "video", it switches the view to video with mMaxItem 1.
 */
package com.calteren.app.activity.views

import android.content.Context
import android.view.View
import com.calteren.app.MyApplication
import com.calteren.app.base.GridImagesView
import io.flutter.plugin.platform.PlatformView

class FlutterGridImageView(context: Context, id: Int, params: Any?) : PlatformView {
    private val grid: GridImagesView
    init {
        grid = GridImagesView(context, null)
        grid.setTag(id)
        var mapParam = params as? Map<*, *>
        if(mapParam?.get("type") == "video"){
            grid.isVideo = true
            grid.mMaxItem = 1
        }
    }

    override fun getView():View {
        return grid
    }

    override fun dispose() {
        // Disposing clears the shared event sink that MainActivity's event channel set.
        MyApplication.eventSink = null
    }

}
