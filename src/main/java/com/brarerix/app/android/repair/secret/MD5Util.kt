/*
 * Returns the lowercase hex MD5 of the text's UTF-8 bytes.
 */
package com.brarerix.app.android.repair.secret

import com.brarerix.app.android.repair.util.MessageDigestUtils

object MD5Util {
    fun md5(text: String): String = MessageDigestUtils.hex("MD5", text)
}
