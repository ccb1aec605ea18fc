/*
 * Hosts the Flutter UI and wires its native bridges: it publishes this activity, the "sale" method
 * channel and the picker event sink through MyApplication's shared fields, and registers the
 * "pickerImageView" factory. Every method call builds a fresh FlutterNativePlugin, and only the
 * latest one receives activity results. The permission helpers request storage with code 1 and
 * camera with code 2, and onRequestPermissionsResult shows a toast when either is refused.
 */
package com.calteren.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.calteren.app.activity.views.FlutterGridImageViewFactory
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterActivity() {

    /**
     * Stays null until the first method call arrives, so an activity result that comes before any
     * call is ignored.
     */
    private var plugin: FlutterNativePlugin? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        MyApplication.activity = this
        // 注册Flutter插件
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // 注册原生通信通道
        MethodChannel(flutterEngine.dartExecutor, "sale").also { MyApplication.channel = it }.setMethodCallHandler(object : MethodChannel.MethodCallHandler {
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                // A new plugin replaces the old one on each call, so a later call takes over the
                // result meant for a plugin still waiting on an activity.
                plugin = FlutterNativePlugin(this@MainActivity, call, result)
                plugin?.handle()
            }
        })

        //原生视图工厂注册
        flutterEngine
            .platformViewsController
            .registry
            .registerViewFactory("pickerImageView", FlutterGridImageViewFactory())

        //原生视图事件通道
        EventChannel(flutterEngine.dartExecutor, "pickerImageUpdateEventChannel")
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // The sink is kept globally so native views can push updates. onCancel leaves
                    // it set, and FlutterGridImageView.dispose is what clears it.
                    MyApplication.eventSink = events
                }

                override fun onCancel(arguments: Any?) {
                }
            })
    }

    //开启新的页面后的返回
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A missing intent or extra becomes an empty string. ScanCodeActivity returns its scanned
        // text under this "mess" key with result code 1.
        var result = data?.getStringExtra("mess") ?: ""
        plugin?.onResult(resultCode,result)
    }

    //申请权限的返回
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1 -> { // storage
                // Elvis binds tighter than !=, so an empty grantResults from a cancelled request
                // counts as denied and still shows the toast.
                if (grantResults.firstOrNull() ?: PackageManager.PERMISSION_DENIED != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "请授予存储照片权限", Toast.LENGTH_SHORT).show()
                }
            }
            2 -> { //camera
                if (grantResults.firstOrNull() ?: PackageManager.PERMISSION_DENIED != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "请授予相机使用二维扫描仪的权限", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     *  存储权限判断，未授予时主动请求
     */
    fun hasStoragePermission(): Boolean {
        // Returns the state at call time. When it is false, an asynchronous request starts, and
        // the answer arrives later in onRequestPermissionsResult with code 1.
        val hasPermission = (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED)

        if (!hasPermission) {
            // requestPermissions exists only from API 23. On older versions the check result is
            // returned without asking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//主动请求权限
                activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
            }
        }

        return hasPermission
    }

    /**
     * Follows the same pattern as hasStoragePermission, using request code 2 for the camera.
     */
    fun hasCameraPermission(): Boolean {
        val hasPermission = (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED)

        if (!hasPermission) {
            activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), 2)
        }

        return hasPermission
    }
}
