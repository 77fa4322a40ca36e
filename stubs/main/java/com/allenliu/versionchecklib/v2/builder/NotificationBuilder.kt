// Stand-in for the version-check library (v2), which no registry here serves: the download notification's
// settings. The download is handed to the app's Downloader, whose UpdateService shows its own notification
// in the foreground, so these settings are taken and not kept.
package com.allenliu.versionchecklib.v2.builder

class NotificationBuilder private constructor() {
    fun setRingtone(ringtone: Boolean) = this

    fun setIcon(icon: Int) = this

    fun setTicker(ticker: String) = this

    fun setContentTitle(contentTitle: String) = this

    fun setContentText(contentText: String) = this

    companion object {
        @JvmStatic
        fun create() = NotificationBuilder()
    }
}
