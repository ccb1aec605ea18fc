/*
 * Builds a FlutterGridImageView for each "pickerImageView" that Flutter creates.
 * StandardMessageCodec decodes the creation args, so a Dart map arrives as a Map.
 */
package com.calteren.app.activity.views

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class FlutterGridImageViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        return FlutterGridImageView(context,id,args)
    }
}
