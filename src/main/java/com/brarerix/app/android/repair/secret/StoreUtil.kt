/*
 * Saves JSON entries as strings in private preferences and reads them back, with missing keys read
 * as empty strings.
 */
package com.brarerix.app.android.repair.secret

import android.content.Context
import com.alibaba.fastjson.JSONObject

/**
 * 秘钥等本地存储
 */
class StoreUtil(context: Context) {
    private val pref = context.getSharedPreferences("BRARERIX_STORE", Context.MODE_PRIVATE)

    fun saveKeys(keys: JSONObject) {
        val editor = pref.edit()
        // A null value removes its key.
        keys.forEach { (key, value) -> editor.putString(key, value?.toString()) }
        editor.apply()
    }

    fun getKey(key: String): String = pref.getString(key, null) ?: ""
}
