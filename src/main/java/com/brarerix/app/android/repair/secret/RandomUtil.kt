/*
 * Builds random alphanumeric strings with SecureRandom.
 */
package com.brarerix.app.android.repair.secret

import java.security.SecureRandom

object RandomUtil {
    private const val CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    private val random = SecureRandom()

    /**
     * length 位随机字母和数字
     */
    fun getRandomString(length: Int): String {
        // Each character is drawn uniformly from CHARS. A length below 1 gives an empty string.
        return (1..length).map { CHARS[random.nextInt(CHARS.length)] }.joinToString("")
    }
}
