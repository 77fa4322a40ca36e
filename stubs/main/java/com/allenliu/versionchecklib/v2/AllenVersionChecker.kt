// Stand-in for the version-check library (v2), which no registry here serves: the entry point the app
// calls; cancelAllMission closes the update dialogs that are still open.
package com.allenliu.versionchecklib.v2

import android.app.Dialog
import com.allenliu.versionchecklib.v2.builder.DownloadBuilder
import com.allenliu.versionchecklib.v2.builder.UIData

class AllenVersionChecker private constructor() {
    private val openDialogs = mutableListOf<Dialog>()

    fun downloadOnly(uiData: UIData) = DownloadBuilder(uiData)

    internal fun keep(dialog: Dialog) {
        openDialogs.add(dialog)
    }

    fun cancelAllMission() {
        openDialogs.forEach { it.dismiss() }
        openDialogs.clear()
    }

    companion object {
        private val instance = AllenVersionChecker()

        @JvmStatic
        fun getInstance() = instance
    }
}
