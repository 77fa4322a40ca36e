/*
 * An empty results array, as from a cancelled request, counts as not granted.
 */
package com.brarerix.app.android.repair.util

import android.content.pm.PackageManager

object PermissionUtil {
    /**
     * 至少有一个结果, 且全部已授权
     */
    fun isAllPermissionGranted(grantResults: IntArray): Boolean {
        return grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    }
}
