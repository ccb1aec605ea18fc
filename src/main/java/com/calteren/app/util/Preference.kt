/*
 * Each read and write opens the "user" preferences file afresh. The getter is chosen by the type
 * of default and the putter by the type of the value written, and writes are queued with apply
 * rather than committed at once.
 */
package com.calteren.app.util

import android.content.Context
import com.calteren.app.MyApplication
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegate that reads and writes SharedPreferences under name, falling back to default.
 * String and Boolean values are supported.
 */
class Preference<T>(private val name: String, private val default: T) : ReadWriteProperty<Any?, T> {

    /**
     * A null MyApplication.context throws here on every read and write, so the application must
     * have set it before any delegated property is touched.
     */
    private val prefs
        get() = MyApplication.context!!.getSharedPreferences("user", Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = when (default) {
        is String -> prefs.getString(name, default)
        is Boolean -> prefs.getBoolean(name, default)
        else -> throw IllegalArgumentException("Unsupported preference type")
    } as T

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = prefs.edit()
        when (value) {
            is String -> editor.putString(name, value)
            is Boolean -> editor.putBoolean(name, value)
            else -> throw IllegalArgumentException("Unsupported preference type")
        }
        editor.apply()
    }
}
