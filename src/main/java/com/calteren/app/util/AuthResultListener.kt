package com.calteren.app.util

/**
 * Receives the server's aliName after Alipay authorization, or an empty string on failure.
 */
interface AuthResultListener {
    /**授权回调*/
    fun authResult(code: String)
}
