/*
 * Holds the WebView client, the dialog listeners and the top-right button of BaseWebActivity. Each
 * listener and the button report the user's choice to the page through answer, which loads a
 * javascript: URL calling BKBridge.ResultCallBack with a callback id and a result string. The
 * client records the page URL, injects bridgeJs at every page start and clears firstLoad when a
 * page finishes.
 */
package com.brarerix.app.android.repair.base

import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.brarerix.app.android.repair.R

/**
 * 回调页面: BKBridge.ResultCallBack('callbackId','result')
 */
private fun BaseWebActivity.answer(callbackId: String, result: String) {
    val webView = findViewById<WebView>(R.id.mWebView)
    // Posting queues the load on the view's message queue, so answer can be called off the main
    // thread.
    webView.post { webView.loadUrl("javascript:BKBridge.ResultCallBack('$callbackId','$result')") }
}

class BaseWebActivityWebViewClient(private val activity: BaseWebActivity) : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        activity.pageUrl = url
        // This runs at every page start, so each navigation gets the bridge script, not only the
        // first one.
        view.loadUrl("javascript:${activity.bridgeJs}")
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        activity.firstLoad = false
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Any SSL error aborts the load instead of proceeding.
        handler.cancel()
    }
}

/**
 * 提示框确定: 回调 yes
 */
class LoadDialogOnClickListener(private val activity: BaseWebActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.answer(activity.callbackID, "yes")
    }
}

/**
 * 选择框: 回调所选 key 的 value
 */
class ShowChoseOnClickListener(
    private val activity: BaseWebActivity,
    private val map: Map<String, String>,
    private val keys: Array<String>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // which is the tapped row, so keys must follow the dialog's row order. For example, with
        // keys [A, B], which = 1 sends map[B]. A missing key sends an empty string.
        activity.answer(activity.callbackID, map[keys[which]] ?: "")
    }
}

class ShowChoseCancelListener(private val activity: BaseWebActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        activity.answer(activity.callbackID, "")
    }
}

/**
 * 标题栏右侧文字按钮, 点击回调页面
 */
class JsBridgeRunnable(private val activity: BaseWebActivity, private val params: String) : Runnable {
    /**
     * The id is read when the runnable is made, so later bridge calls that change callbackID do
     * not redirect this button.
     */
    private val callbackId = activity.callbackID

    override fun run() {
        val title = (JSONObject.parse(Uri.decode(params)) as JSONObject).getString("title")
        val head = activity.findViewById<RelativeLayout>(R.id.head)
        // If a view tagged top_right already exists it is reused, so repeated calls only change
        // its title.
        val button = head.findViewWithTag<TextView>("top_right") ?: TextView(activity).apply {
            tag = "top_right"
            setTextColor(0xFFFFFFFF.toInt())
            setPadding(24, 0, 24, 0)
            gravity = Gravity.CENTER
            val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            head.addView(this, lp)
        }
        button.text = title
        button.visibility = View.VISIBLE
        button.setOnClickListener { activity.answer(callbackId, "") }
    }
}
