package com.calteren.app

import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun appVersionRepliesTheManifestVersion() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var reply: Any? = null
        activity.flutterEngine.dartExecutor.sendFromDart("sale", MethodCall("appVersion", null)) { reply = it }
        assertEquals(mapOf("version" to "1.0.0", "build" to "1"), reply)
    }
}
