// Stand-in for the version-check library (v2), which no registry here serves: executeMission shows the
// update dialog; accepting hands the download to the app's own Downloader (UpdateService), declining calls
// the force-update listener when one is set. The notification settings are met by UpdateService itself,
// which downloads in the foreground with its own notification.
package com.allenliu.versionchecklib.v2.builder

import android.app.AlertDialog
import android.content.Context
import com.allenliu.versionchecklib.v2.AllenVersionChecker
import com.allenliu.versionchecklib.v2.callback.ForceUpdateListener
import com.brarerix.app.android.repair.util.Downloader

class DownloadBuilder(private val uiData: UIData) {
    private var forceUpdateListener: ForceUpdateListener? = null

    fun setForceUpdateListener(listener: ForceUpdateListener) = apply { forceUpdateListener = listener }

    fun setShowNotification(show: Boolean) = this

    fun setRunOnForegroundService(run: Boolean) = this

    fun setNotificationBuilder(builder: NotificationBuilder) = this

    fun executeMission(context: Context) {
        val dialog = AlertDialog.Builder(context)
            .setTitle(uiData.title)
            .setMessage(uiData.content)
            .setCancelable(false)
            .setPositiveButton("立即更新") { _, _ -> Downloader(context).load(uiData.downloadUrl ?: "") }
            .setNegativeButton("取消") { _, _ -> forceUpdateListener?.onShouldForceUpdate() }
            .show()
        AllenVersionChecker.getInstance().keep(dialog)
    }
}
