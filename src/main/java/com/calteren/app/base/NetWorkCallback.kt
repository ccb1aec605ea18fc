/*
 * Result sink for NetWork calls: decoded result or error text.
 */
package com.calteren.app.base

interface NetWorkCallback {
    fun onSuccess(result: Any?)
    fun onError(err: String)
}
