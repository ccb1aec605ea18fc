package com.calteren.app.base

import android.app.Activity
import android.os.Bundle

/**
 * Sets the layout from layoutId, then calls initView and start, in that order.
 */
abstract class BaseActivity : Activity() {

    abstract fun layoutId(): Int

    abstract fun initView()

    abstract fun start()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId())
        initView()
        start()
    }
}
