/*
 * Holds app-wide constants: a name string, request codes that differ from one another, and the PNG
 * media type used with OkHttp.
 */
package com.brarerix.app.android.repair.util

import okhttp3.MediaType.Companion.toMediaTypeOrNull

object Constants {
    const val SHARED_DATA: String = "BRARERIX_APP"

    const val REQUEST_PERMISSION: Int = 123
    const val REQUEST_CODE_CAMEA = 23//相机编号
    const val REQUEST_CODE_SELECT = 24//选择图片编号
    const val REQUEST_CODE_QM = 25//签名编号

    /**
     * toMediaTypeOrNull gives null only if the string cannot be parsed.
     */
    val MEDIA_TYPE_PNG = "image/png".toMediaTypeOrNull()
}
