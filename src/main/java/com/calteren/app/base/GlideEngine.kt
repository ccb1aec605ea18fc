/*
 * Connects the picture selector's ImageEngine interface to Glide, so every thumbnail and preview
 * the selector shows is loaded by Glide. Folder covers are decoded as bitmaps and drawn with
 * rounded corners. Grid cells load as fixed-size centre-cropped thumbnails. The preview overload
 * with a callback decodes to a bitmap and shows it in either the plain ImageView or the
 * subsampling long-image view, depending on the bitmap's proportions, and reports loading start
 * and end through the callback. The companion factory creates one shared engine and hands that
 * same instance to every caller.
 */
package com.calteren.app.base

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.target.ImageViewTarget
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.tools.MediaUtils
import com.luck.picture.lib.widget.longimage.ImageSource
import com.luck.picture.lib.widget.longimage.ImageViewState
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView
import com.calteren.app.R

class GlideEngine : ImageEngine {
    override fun loadImage(context: Context, url: String, imageView: ImageView) {
        // 默认实现
        Glide.with(context).load(url).into(imageView)
    }

    override fun loadImage(
        context: Context,
        url: String,
        imageView: ImageView,
        longImageView: SubsamplingScaleImageView?
    ) {
    }

    /**
     * Glide's sizeMultiplier scales the 180x180 override, so the bitmap is decoded at about 90x90
     * pixels. The placeholder shows until the bitmap arrives.
     */
    override fun loadFolderImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context)
            .asBitmap()
            .load(url)
            .override(180, 180)
            .centerCrop()
            .sizeMultiplier(0.5f)
            .apply(
                RequestOptions().placeholder(R.drawable.picture_image_placeholder)
            )
            .into(object : BitmapImageViewTarget(imageView) {
                // Overriding setResource stops the target from setting the raw bitmap, so only the
                // rounded drawable reaches the view.
                override fun setResource(resource: Bitmap?) {
                    val circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.resources, resource)
                    // The radius is in pixels, so the rounding looks smaller on denser screens.
                    circularBitmapDrawable.cornerRadius = 8F
                    imageView.setImageDrawable(circularBitmapDrawable)
                }
            })
    }

    /**
     * Loads as a drawable rather than a bitmap, so the target applies whatever Glide decodes,
     * cropped to fill 200x200.
     */
    override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context)
            .load(url)
            .override(200, 200)
            .centerCrop()
            .apply(
                RequestOptions().placeholder(R.drawable.picture_image_placeholder)
            )
            .into(imageView)
    }

    override fun loadImage(
        context: Context,
        url: String,
        imageView: ImageView,
        longImageView: SubsamplingScaleImageView?,
        callback: OnImageCompleteCallback?
    ) {
        // asBitmap is required because setResource needs the decoded width and height to choose
        // between the two views.
        Glide.with(context)
            .asBitmap()
            .load(url)
            .into(object : ImageViewTarget<Bitmap>(imageView) {
                override fun onLoadStarted(placeholder: Drawable?) {
                    super.onLoadStarted(placeholder)
                    // Paired with the hide calls on failure and on success, so the callback sees
                    // one show followed by one hide for each load.
                    callback?.onShowLoading()
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    callback?.onHideLoading()
                }

                override fun setResource(resource: Bitmap?) {
                    // The indicator is hidden before the null check, so it also clears when Glide
                    // delivers no bitmap.
                    callback?.onHideLoading()
                    if (null != resource) {
                        // MediaUtils decides whether the bitmap counts as a long image from its
                        // width and height. Each branch below shows exactly one of the two views.
                        val eqLongImage = MediaUtils.isLongImg(resource.width, resource.height)
                        longImageView?.visibility =
                            if (eqLongImage) View.VISIBLE else View.GONE
                        imageView.visibility =
                            if (eqLongImage) View.GONE else View.VISIBLE
                        if (eqLongImage) {

                            // 加载长图，显示长图
                            longImageView?.setQuickScaleEnabled(true)
                            longImageView?.setZoomEnabled(true)
                            longImageView?.setPanEnabled(true)
                            // A double tap zooms over 100 milliseconds to the level given by
                            // setDoubleTapZoomDpi(2).
                            longImageView?.setDoubleTapZoomDuration(100)
                            longImageView?.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP)
                            longImageView?.setDoubleTapZoomDpi(2)
                            // The bitmap already decoded by Glide goes straight to the long view.
                            // The initial state has scale 0, centre (0,0) and orientation 0.
                            longImageView?.setImage(
                                ImageSource.bitmap(resource),
                                ImageViewState(0F, PointF(0F, 0F), 0)
                            )

                        } else {
                            // 正常图片，显示原图
                            imageView.setImageBitmap(resource)
                        }
                    }
                }
            })
    }

    companion object {
        private var instance: GlideEngine? = null

        /**
         * The first call creates the engine and later calls return the same one. The null check is
         * repeated inside the lock so that a caller that waited on the lock does not build a
         * second engine.
         */
        fun createGlideEngine(): GlideEngine? {
            if (null == instance) {
                synchronized(GlideEngine::class.java) {
                    if (instance == null) {
                        instance = GlideEngine()
                    }
                }
            }
            return instance
        }
    }

    override fun loadAsGifImage(context: Context, url: String, imageView: ImageView) {
        // asGif asks Glide to decode the url as an animated GIF rather than a still image.
        Glide.with(context).asGif().load(url).into(imageView)
    }
}
