/*
 * Robolectric tests of the "pickerImageView" platform view and of the push feedback receiver. grid
 * creates a GridImagesView through the engine's platform views controller under a chosen view id,
 * and that id comes back in each event the grid sends on "pickerImageUpdateEventChannel". Dart
 * records those events and the "sale" calls. The tests cover video or image mode from params,
 * picking and uploading a video, the item limit and deletion, the square column layout, and how
 * shown and clicked notifications turn into Dart calls.
 */
package com.calteren.app

import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import com.calteren.app.base.GridImageView
import com.calteren.app.base.GridImagesView
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.tencent.android.tpush.XGPushBaseReceiver
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GridAndPushTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * id defaults to 7, the viewId the events below expect, so a second grid in the same test
     * needs another id.
     */
    private fun grid(dart: Dart, params: Any?, id: Int = 7) =
        dart.activity.flutterEngine.platformViewsController.createForDart("pickerImageView", id, params).view as GridImagesView

    @Test
    fun paramsChooseAVideoGridOfOneOrAnImageGridOfEight() {
        val dart = Dart()
        val video = grid(dart, mapOf("type" to "video"))
        // Params with type "video" allow one item at most, while null params give an image grid of
        // eight.
        assertEquals(true to 1, video.isVideo to video.mMaxItem)
        val image = grid(dart, null, 8)
        assertEquals(false to 8, image.isVideo to image.mMaxItem)
    }

    @Test
    fun pickedVideoUploadsThenTheLimitAndDeleteHold() {
        // Keeps this opening from falling within 800 ms of a picker opening in an earlier test,
        // which the selector would ignore.
        userPause()
        val dart = Dart()
        val grid = grid(dart, mapOf("type" to "video"))
        grid.getChildAt(0).performClick()
        assertEquals(PictureMimeType.ofVideo() to 1, PictureSelectionConfig.getInstance().run { chooseMode to maxSelectNum })
        val file = File(app.cacheDir, "v.mp4").apply { writeBytes(byteArrayOf(1, 2)) }
        // Calling the selector's listener directly plays a user picking the file, whose path is
        // given through androidQToPath.
        PictureSelectionConfig.listener.onResult(mutableListOf(LocalMedia().apply { androidQToPath = file.path }))
        // Two events are awaited: the count first, then the uploaded URL.
        idleUntil { dart.events.size >= 2 }
        val cell = grid.getChildAt(0) as GridImageView
        // count runs one above the number of picked items: 2 with one video here, and 1 again
        // after it is deleted.
        assertEquals(mapOf("count" to 2, "viewId" to 7), dart.events[0])
        assertEquals(mapOf("urls" to listOf(cell.url), "viewId" to 7), dart.events[1])
        // The uploaded URL is on the test server and keeps the .mp4 extension, and the play icon
        // marks the cell as a video.
        assertTrue(cell.url!!.startsWith(server.url) && cell.url!!.endsWith(".mp4"))
        assertEquals(View.VISIBLE, cell.findViewById<ImageView>(R.id.item_play).visibility)

        // Clearing earlier started activities lets the null check below show that the over-limit
        // click opened no picker.
        shadowOf(dart.activity).clearNextStartedActivities()
        grid.getChildAt(1).performClick()
        assertEquals("超过最多数量限制", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(dart.activity).nextStartedActivity)

        cell.findViewById<ImageButton>(R.id.item_delete_button).performClick()
        assertEquals(mapOf("urls" to emptyList<String>(), "count" to 1, "viewId" to 7), dart.events.last())
    }

    @Test
    fun defaultUrlsShowInThreeSquareColumns() {
        val dart = Dart()
        val grid = grid(dart, null)
        // Each default URL adds a cell and sends a count event, so three URLs give 2, 3 and 4; the
        // final urls event lists them newest first.
        grid.setDefaultUrls(listOf("u1", "u2", "u3"), false)
        assertEquals(listOf(2, 3, 4), dart.events.take(3).map { (it as Map<*, *>)["count"] })
        assertEquals(mapOf("urls" to listOf("u3", "u2", "u1"), "viewId" to 7), dart.events.last())
        // At a 1080 px width the cells are 346 px squares with a 20 px gap, so three fit a row
        // with lefts 0, 366 and 732, and the fourth cell starts a second row at top 366, giving a
        // height of 2 × 346 + 20 = 712.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        grid.layout(0, 0, 1080, grid.measuredHeight)
        assertEquals(2 * 346 + 20, grid.measuredHeight)
        assertEquals(listOf(0 to 0, 366 to 0, 732 to 0, 0 to 366), (0..3).map { grid.getChildAt(it).run { left to top } })
        assertEquals(346 to 346, grid.getChildAt(3).run { width to height })

        val video = server.put("clip.mp4", byteArrayOf(1))
        // For a video default URL the grid asks the server for "?vframe/jpg/offset/0" on that URL,
        // and the test waits for that request.
        grid(dart, null, 9).setDefaultUrls(listOf(video), true)
        idleUntil { server.requests.any { it.path == "/static/clip.mp4?vframe/jpg/offset/0" } }
        assertTrue(server.requests.any { it.path == "/static/clip.mp4?vframe/jpg/offset/0" })
        // Disposing the platform view is expected to clear MyApplication.eventSink.
        dart.activity.flutterEngine.platformViewsController.disposeForDart(9)
        assertNull(MyApplication.eventSink)
    }

    /**
     * Sends the push feedback broadcast with the fixed title "T" and content "B"; custom is the
     * JSON custom content, or null.
     */
    private fun notify(type: String, custom: String?) = app.sendBroadcast(Intent(XGPushBaseReceiver.ACTION_FEEDBACK)
        .setPackage(app.packageName).putExtra("type", type).putExtra("title", "T").putExtra("content", "B")
        .putExtra("custom_content", custom))

    @Test
    fun shownAndClickedNotificationsReachDart() {
        val dart = Dart()
        notify("showed", """{"path": "/goods/1", "pushId": "p9"}""")
        notify("clicked", null)
        // Both a missing custom content and one whose path is not a string reach Dart with empty
        // path and pushId.
        notify("clicked", """{"path": 3}""")
        idleUntil { dart.invoked.size >= 3 }
        // "showed" becomes onReceiveNotification and "clicked" becomes onOpenNotification, in the
        // order they were sent.
        assertEquals(listOf("onReceiveNotification", "onOpenNotification", "onOpenNotification"), dart.invoked.map { it.method })
        assertEquals(mapOf("title" to "T", "body" to "B", "path" to "/goods/1", "pushId" to "p9"), dart.invoked[0].arguments)
        assertEquals(mapOf("title" to "T", "body" to "B", "path" to "", "pushId" to ""), dart.invoked[1].arguments)
        assertEquals(dart.invoked[1].arguments, dart.invoked[2].arguments)
    }
}
