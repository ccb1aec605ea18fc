/*
 * Scans a code with a ZXingScannerView placed into the content_frame layout and returns the
 * decoded text. The camera runs only between onResume and onPause. The first non-empty result
 * finishes the activity with result code 1 and the text under "mess".
 */
package com.calteren.app.activity

import android.content.Intent
import android.util.Log
import android.widget.FrameLayout
import com.google.zxing.Result
import com.calteren.app.R
import com.calteren.app.base.BaseActivity
import me.dm7.barcodescanner.zxing.ZXingScannerView

class ScanCodeActivity : BaseActivity(), ZXingScannerView.ResultHandler {

    private var mScannerView: ZXingScannerView? = null
    override fun layoutId(): Int {
        return R.layout.activity_scan
    }

    override fun start() {

    }

    override fun initView() {
        mScannerView = ZXingScannerView(this)
        this.findViewById<FrameLayout>(R.id.content_frame).addView(mScannerView)
    }


    override fun onResume() {
        super.onResume()
        // The handler is reattached on every resume, before the camera restarts.
        mScannerView?.setResultHandler(this)
        mScannerView?.startCamera()
    }

    override fun onPause() {
        super.onPause()
        mScannerView?.stopCamera()
    }

    override fun handleResult(rawResult: Result?) {
        val result = rawResult?.text ?: ""
        Log.d("res===", result)
        // A null or empty scan is ignored, and the activity stays open.
        if (result.length > 0) {
           val intent = Intent()
            intent.putExtra("mess", result)
            setResult(1, intent)
            finish()
        }
    }
}
