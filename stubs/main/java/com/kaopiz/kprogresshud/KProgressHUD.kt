// Stand-in for the KProgressHUD library, which no registry here serves: only the members the app calls,
// a small dialog with an indeterminate spinner.
package com.kaopiz.kprogresshud

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

class KProgressHUD private constructor(context: Context) {
    enum class Style { SPIN_INDETERMINATE }

    private val dialog = Dialog(context).apply {
        setContentView(ProgressBar(context).apply { isIndeterminate = true })
        setCancelable(false)
    }

    fun setStyle(style: Style): KProgressHUD = this

    fun show(): KProgressHUD {
        dialog.show()
        return this
    }

    fun dismiss() {
        dialog.dismiss()
    }

    companion object {
        @JvmStatic
        fun create(context: Context) = KProgressHUD(context)
    }
}
