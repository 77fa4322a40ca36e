/*
 * Exercises the page actions that store values, encrypt them and sign requests, plus page
 * navigation and PermissionUtil. storeKeys saves an app key and secret with StoreUtil first,
 * because the encryption and sign checks below depend on exactly that secret. Results are read
 * back from the page as JSON with result().
 */
package com.brarerix.app.android.repair

import android.content.pm.PackageManager
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.brarerix.app.android.repair.secret.DesUtil
import com.brarerix.app.android.repair.secret.StoreUtil
import com.brarerix.app.android.repair.ui.NewWebPageActivity
import com.brarerix.app.android.repair.util.PermissionUtil
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StoreAndSignTest : AppTest() {
    private fun storeKeys() = StoreUtil(RuntimeEnvironment.getApplication())
        .saveKeys(JSONObject(mapOf("appKey" to "key-1", "appSecret" to "secret-of-the-app")))

    @Test
    fun setStoreThenGetStore() {
        val page = page()
        call(page, "set_store", mapOf("city" to "上海", "count" to 3))
        call(page, "get_store", listOf("city", "count", "absent"))
        // Values come back as strings, so the stored number 3 reads "3", and a key never set reads
        // as an empty string.
        assertEquals(JSONObject(mapOf("city" to "上海", "count" to "3", "absent" to "")), JSON.parseObject(result(page)))

        // A value with an apostrophe checks escaping: the URL the page last loaded carries the
        // JSON with the apostrophe preceded by a backslash.
        call(page, "set_store", mapOf("name" to "O'Brien"))
        call(page, "get_store", listOf("name"))
        assertEquals(answer("""{"name":"O\'Brien"}"""), lastUrl(page))
    }

    @Test
    fun encryptValueWithAppSecret() {
        storeKeys()
        val page = page()
        call(page, "encrypt_value", mapOf("phone" to "13800000000", "name" to "张三"))
        val encrypted = JSON.parseObject(result(page))
        val secret = "secret-of-the-app"
        // Each value is decrypted with the secret and its first eight characters, "secret-o", the
        // same pair the app's encryption must have used.
        assertEquals("13800000000", DesUtil.decrypt(encrypted.getString("phone"), secret, secret.substring(0, 8)))
        assertEquals("张三", DesUtil.decrypt(encrypted.getString("name"), secret, secret.substring(0, 8)))
    }

    @Test
    fun getSignSecretSignsSortedParams() {
        storeKeys()
        val page = page()
        call(page, "get_sign_secret", mapOf("page" to 2, "b" to "x"))
        val sign = JSON.parseObject(result(page))
        assertEquals("key-1", sign.getString("appKey"))
        // The signed string lists every parameter, the key and secret included, sorted by name:
        // appKey, appSecret, b, page, random, timestamp; the page number 2 appears as "2".
        val text = "appKey=key-1&appSecret=secret-of-the-app&b=x&page=2&random=${sign.getString("random")}" +
                "&timestamp=${sign.getString("timestamp")}"
        // The expected sign is the lowercase hex MD5 of that string, two digits per byte.
        val md5 = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(md5, sign.getString("PublicApiSign"))
        assertEquals(10, sign.getString("random").length)
    }

    @Test
    fun goIndexFinishesOpenedPages() {
        val first = page()
        call(first, "new_page", mapOf("url" to "index.html", "title" to "详情", "action" to ""))
        val second = Robolectric.buildActivity(NewWebPageActivity::class.java, shadowOf(first).nextStartedActivity).setup().get()
        // go_index from the second page must finish both the page that opened it and itself.
        call(second, "go_index", null)
        assertTrue(first.isFinishing)
        assertTrue(second.isFinishing)
    }

    @Test
    fun permissionDeniedOrEmptyIsNotGranted() {
        assertFalse(PermissionUtil.isAllPermissionGranted(intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)))
        // A denied entry, or no entries at all, counts as not granted.
        assertFalse(PermissionUtil.isAllPermissionGranted(intArrayOf()))
    }
}
