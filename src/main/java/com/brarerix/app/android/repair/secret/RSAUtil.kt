/*
 * Encrypts bytes with RSA and PKCS#1 padding under a public key held in shared object state.
 * loadPublicKey must run first, and each later call replaces the key for every caller.
 */
package com.brarerix.app.android.repair.secret

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

object RSAUtil {
    /**
     * Stays null until loadPublicKey succeeds.
     */
    private var publicKey: PublicKey? = null

    /**
     * 加载 Base64 编码的 X.509 公钥
     */
    fun loadPublicKey(key: String) {
        val spec = X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT))
        publicKey = KeyFactory.getInstance("RSA").generatePublic(spec)
    }

    /**
     * 用已加载的公钥加密
     */
    fun encrypt(data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        return cipher.doFinal(data)
    }
}
