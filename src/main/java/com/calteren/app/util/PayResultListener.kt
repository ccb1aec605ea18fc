package com.calteren.app.util

/**
 * Receives true when an Alipay payment's resultStatus is "9000", otherwise false.
 */
interface PayResultListener {
    /** 支付结果 true=成功*/
    fun payResult(isSuccess: Boolean)
}
