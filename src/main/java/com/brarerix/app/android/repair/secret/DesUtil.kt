/*
 * Encrypts and decrypts strings with DES in CBC mode and Base64-encodes the ciphertext. Both
 * directions build their cipher through one helper, so decrypt needs the same key and iv that
 * encrypt was given.
 */
package com.brarerix.app.android.repair.secret

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * DES/CBC/PKCS5Padding: 取 key 的前 8 个字节, iv 为 8 个字符, 密文为 Base64
 */
object DesUtil {
    fun encrypt(text: String, key: String, iv: String): String {
        val encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.toByteArray())
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    fun decrypt(content: String, key: String, iv: String): String {
        val decrypted = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(content, Base64.DEFAULT))
        return String(decrypted)
    }

    private fun cipher(mode: Int, key: String, iv: String): Cipher {
        val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
        // copyOf(8) cuts longer key bytes to 8 and pads shorter ones with zero bytes.
        val keySpec = SecretKeySpec(key.toByteArray().copyOf(8), "DES")
        cipher.init(mode, keySpec, IvParameterSpec(iv.toByteArray()))
        return cipher
    }
}
