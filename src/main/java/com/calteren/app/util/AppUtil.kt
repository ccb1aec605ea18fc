/*
 * Reads the running package's version code and version name from PackageManager. It returns 0 or
 * an empty string if the package lookup throws NameNotFoundException.
 */
package com.calteren.app.util

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

object AppUtil {
    /**返回应用版本号*/
    fun getAppVersionCode(context: Context): Long {
        var appVersionCode = 0L
        try {
            val packageInfo: PackageInfo =
                context.applicationContext.packageManager.getPackageInfo(context.packageName,0)
            // From API 28 (P) the long version code is read, which also carries versionCodeMajor
            // in its upper 32 bits; older releases only have the int versionCode.
            appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                 packageInfo.longVersionCode
            }else{
                packageInfo.versionCode.toLong()
            }
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return appVersionCode
    }
    /**返回应用版本名*/
    fun getAppVersionName(context: Context): String {
        var appVersionName = ""
        try {
            val packageInfo: PackageInfo =
                context.applicationContext.packageManager.getPackageInfo(context.packageName,0)
            appVersionName = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            appVersionName = ""
        }
        return appVersionName
    }
}
