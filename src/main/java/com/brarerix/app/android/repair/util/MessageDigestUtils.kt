/*
 * Hashes a string's UTF-8 bytes with a named digest algorithm into lowercase hex.
 */
package com.brarerix.app.android.repair.util

import java.security.MessageDigest

object MessageDigestUtils {
    fun sha1(text: String): String = hex("SHA-1", text)

    /**
     * 小写十六进制摘要
     */
    fun hex(algorithm: String, text: String): String {
        val digest = MessageDigest.getInstance(algorithm).digest(text.toByteArray())
        // Two digits per byte: 0x0a gives 0a.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
