/*
 * Starts UpdateService with an APK URL and tracks a loading flag. The flag lives in the companion
 * object, so every Downloader shares it. load sets the flag, and any message handled by handler
 * clears it.
 */
package com.brarerix.app.android.repair.util

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message

class Downloader(
    private val context: Context
) {
    fun isLoading(): Boolean {
        return loading
    }

    fun load(apkUrl: String) {
        loading = true
        val intent = Intent(context, UpdateService::class.java)
        // The URL travels under the extra key "apkUlr", spelled exactly as written.
        intent.putExtra("apkUlr", apkUrl)
        context.startService(intent)
    }

    companion object {
        private var loading = false
        var handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                loading = false
            }
        }
    }
}
