/*
 * Provides a ViewGroup that arranges its children in a grid of mSpan square columns. An add button
 * is created in init, and image cells are always inserted at index 0, so the button stays the last
 * child. Tapping the button opens the picture selector, limited to the slots still free. Each
 * chosen file becomes a GridImageView that uploads itself. setDefaultUrls fills the grid from
 * existing remote urls instead. Every change is reported to MyApplication.eventSink as a map keyed
 * "urls", "count" and "viewId", using the view's tag as the id.
 */
package com.calteren.app.base

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.content.res.AppCompatResources
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.calteren.app.MyApplication
import com.calteren.app.R
import com.calteren.app.util.showToast

class GridImagesView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    var isVideo: Boolean = false

    private var mSpan = 3
    private var mHorizontalSpace = 20
    private var mVerticalSpace = 20
    /**
     * This is the number of image cells allowed. childCount also counts the add button, which is
     * why the checks below compare against mMaxItem + 1.
     */
    var mMaxItem: Int = 8

    init {
        val addButton = Button(context)
        val drawable = AppCompatResources.getDrawable(context, R.mipmap.add_image_icon)
        addButton.background = drawable
        addButton.setPadding(0, 10, 0, 0)
        addView(addButton)
        addButton.setOnClickListener { picker() }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val totalW = MeasureSpec.getSize(widthMeasureSpec)
        val maxW = totalW - paddingLeft - paddingRight
        // For example, a width of 1000 with no padding, a span of 3 and 20 spacing gives (1000 -
        // 40) / 3 = 320 pixels per cell.
        val childSize = (maxW - mHorizontalSpace * (mSpan - 1)) / mSpan
        val count = childCount
        if (count <= 0) {
            setMeasuredDimension(0, 0)
            return
        }
        var rowShown = 0
        for (i in 0 until count) {
            val item = getChildAt(i)
            // Only VISIBLE children count toward rows, but every child is still measured at the
            // exact cell size.
            if (item.visibility == View.VISIBLE) {
                rowShown++
            }
            val childWidth = MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY)
            val childHeight = MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY)
            item.measure(childWidth, childHeight)
        }
        var row = rowShown / mSpan
        if (rowShown % mSpan != 0) {
            row += 1
        }
        // With 4 visible children and 320-pixel cells, there are 2 rows, so the height is 640 + 20
        // * ((4 - 1) / 3) = 660. The vertical padding is not added.
        val height = row * childSize + mVerticalSpace * ((rowShown - 1) / mSpan)
        setMeasuredDimension(totalW, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val count = childCount
        var xPos = paddingLeft
        var yPos = 0
        for (i in 0 until count) {
            val child = getChildAt(i)
            // GONE children get no slot, but the row wrap below uses the child index i, not the
            // number of children placed so far.
            if (child.visibility != GONE) {
                val width = child.measuredWidth
                val height = child.measuredHeight
                child.layout(xPos, yPos, xPos + width, yPos + height)
                xPos += width + mHorizontalSpace
                // After every mSpan-th child, the next row starts at the left padding, one cell
                // height plus the spacing lower.
                if ((i + 1) % mSpan == 0) {
                    xPos = paddingLeft
                    yPos += height + mVerticalSpace
                }
            }
        }
    }

    /**
     * Each cell is inserted at index 0, so the order is reversed: urls [a, b] end up as b, a, then
     * the button. Each insert sends a count event, followed by one final urls event.
     */
    fun setDefaultUrls(urls: List<String>, isVideo: Boolean) {
        for (url in urls) {
            val item = LayoutInflater.from(context).inflate(R.layout.item_image, this, false) as GridImageView
            item.url = url
            item.isVideo = isVideo
            item.update()
            insertImage(item)
        }
        val eventSink = MyApplication.eventSink
        if (eventSink != null) {
            eventSink.success(mapOf(
                "urls" to getUrls(),
                "viewId" to tag,
            ))
        }
    }

    /**
     * Returns urls in child order and skips the button and any cell whose url is still null.
     */
    fun getUrls(): ArrayList<String> {
        val results = arrayListOf<String>()
        for (i in 0 until childCount) {
            val view = getChildAt(i)
            if (view is GridImageView) {
                view.url?.let { results.add(it) }
            }
        }
        return results
    }

    fun insertImage(view: GridImageView) {
        // Index 0 keeps the add button last. The reported count includes the button, so two images
        // give a count of 3.
        addView(view, 0)
        val eventSink = MyApplication.eventSink
        if (eventSink != null) {
            eventSink.success(mapOf(
                "count" to childCount,
                "viewId" to tag
            ))
        }
    }

    private fun picker() {
        // A childCount of mMaxItem + 1 means mMaxItem images plus the button, so the grid is full.
        if (childCount >= mMaxItem + 1) {
            MyApplication.context?.showToast("超过最多数量限制")
            return
        }
        // Falls back to MyApplication.activity when this view was inflated with a context that is
        // not an Activity.
        val activity = (context as? Activity) ?: MyApplication.activity

        // The selection limit is the free slots: with 3 images, childCount is 4 and 8 - 4 + 1 = 5
        // more can be picked.
        PictureSelector.create(activity)
            .openGallery(if (isVideo) PictureMimeType.ofVideo() else PictureMimeType.ofImage())
            .maxSelectNum(mMaxItem - childCount + 1)
            .loadImageEngine(GlideEngine.createGlideEngine())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: MutableList<LocalMedia>?) {
                    result?.forEach { media ->
                        val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            media.androidQToPath
                        } else {
                            media.path
                        }
                        // Checked again for each result, so insertion stops once mMaxItem images
                        // are present, even if more media were returned.
                        if (childCount <= mMaxItem) {
                            val item = LayoutInflater.from(context).inflate(R.layout.item_image, this@GridImagesView, false) as GridImageView
                            item.path = path
                            item.isVideo = isVideo
                            item.update()
                            insertImage(item)
                        }
                    }
                }

                override fun onCancel() {
                    // Nothing
                }
            })
    }

    private fun addClick() {
    }
}
