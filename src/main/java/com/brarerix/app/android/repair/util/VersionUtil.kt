/*
 * Reads the installed package info and compares dotted version strings numerically. compareVersion
 * returns true only when its first argument is strictly newer than the second. Only the first
 * three segments count, and a missing segment counts as 0.
 */
package com.brarerix.app.android.repair.util

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.text.TextUtils

object VersionUtil {
    /**
     * 获取应用包信息
     */
    fun getPackageInfo(context: Context):PackageInfo? {
        var packageInfo: PackageInfo? = null
        val packageManager: PackageManager = context.packageManager
        try {
            // If the package name is not found, the stack trace is printed and null is returned.
            packageInfo = packageManager.getPackageInfo(context.packageName, PackageManager.GET_CONFIGURATIONS)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return packageInfo
    }

    /**
     * 对比两个版本 true  代表version 比 appVersion新
     */
    fun compareVersion(version: String?, appVersion: String?): Boolean {
        if (TextUtils.isEmpty(version)) {
            return false
        }
        if (TextUtils.isEmpty(appVersion)) {
            return false
        }
        // Equal strings are not newer, but "1.2" and "1.2.0" differ as strings and go on to the
        // numeric comparison, which returns false.
        if (version == appVersion) {
            return false
        }
        // Each segment is parsed with toInt, so a non-numeric segment such as "1.2-beta" throws
        // NumberFormatException.
        val serverVersions: List<String> = version!!.split(".")
        val localVersions: List<String> = appVersion!!.split(".")
        val serverMain = serverVersions[0].toInt()
        val localMain = localVersions[0].toInt()

        // 先对比大版本号
        if (localMain < serverMain) {
            // For example, "2.0" against "1.9.9" returns true here because the major number 1 is
            // less than 2.
            return true
        } else if (localMain == serverMain) {
            // 如果大版本号一致，继续对比次级版本号
            val serverSecond = if (serverVersions.size > 1) serverVersions[1].toInt() else 0
            val localSecond = if (localVersions.size > 1) localVersions[1].toInt() else 0

            if (localSecond < serverSecond) {
                return true
            } else if (localSecond == serverSecond) {
                // 如果次级版本号一致，继续对比再次级版本号
                val serverThird = if (serverVersions.size > 2) serverVersions[2].toInt() else 0
                val localThird = if (localVersions.size > 2) localVersions[2].toInt() else 0

                return localThird < serverThird
            }
        }

        // Reached when the local major or minor number is larger than the server's.
        return false
    }
}
