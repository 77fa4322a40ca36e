/*
 * Hosts a WebView that loads pages from the app's bundled web assets and lets page scripts call
 * back into the app through a bridge. onCreate opens the shared preferences, onCreateView inflates
 * the layout once and runs the subclass hooks, and onViewCreated configures the WebView and loads
 * the page named by the activity's "data" extra. The page calls JsBridge with a command name, a
 * callback id and URL-encoded params. JsBridge either hands the call to CommonWebAction or handles
 * it here, replying by running BKBridge.ResultCallBack with that id, posted to the WebView's
 * thread.
 */
package com.brarerix.app.android.repair.base

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.alibaba.fastjson.JSONObject
import com.kaopiz.kprogresshud.KProgressHUD
import com.brarerix.app.android.repair.R
import com.brarerix.app.android.repair.ui.NewWebPageActivity
import com.brarerix.app.android.repair.util.Constants
import com.brarerix.app.android.repair.util.FileUtil

import java.io.UnsupportedEncodingException
import java.security.NoSuchAlgorithmException

/**
 * Open base for web screens. Subclasses customise it by overriding the empty hooks at the bottom,
 * which onCreateView calls in a fixed order.
 */
open class BaseWebFragment : Fragment() {
    /**
     * The page name from the intent is appended to this prefix, but only after staysInViews
     * accepts it; otherwise the bare prefix is loaded.
     */
    protected var path = "file:///android_asset/web/views/"
    private lateinit var pref: SharedPreferences
    /**
     * Set in initWebView from pref and used by set_shared_data, so subclasses can use it only once
     * onViewCreated has run.
     */
    protected lateinit var editor: SharedPreferences.Editor
    /**
     * Kept across view recreation so a returning fragment reuses the same inflated tree instead of
     * inflating a new one.
     */
    private var mRoot: View? = null
    private lateinit var bridgeJs: String
    private var data: String? = null
    /**
     * Cleared by the first onPageFinished; until then webGetToken does nothing.
     */
    private var firstLoad: Boolean = true
    private var hud: KProgressHUD? = null
    /**
     * Lazy, so requireContext is first called on the first bridge call, when the fragment is
     * attached.
     */
    private val webViewAction by lazy {
        CommonWebAction(requireContext())
    }
    /**
     * Id of the last bridge call other than console_log, or "null" when that id was 0.
     * loadDialog's OK button answers this id, so a later call made before the tap changes which
     * callback gets "yes".
     */
    private lateinit var callbackID: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same preferences are read by get_shared_data and written through editor by
        // set_shared_data.
        pref = requireActivity().getSharedPreferences(Constants.SHARED_DATA, Context.MODE_PRIVATE)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val cachedView = mRoot
        // When a cached root is reused, none of the hooks or initData run again; they run only on
        // the first inflation.
        if (null != cachedView) {
            (cachedView.parent as? ViewGroup)?.removeView(cachedView)
        } else {
            mRoot = inflater.inflate(R.layout.fragment_webview, container, false)
            mRoot.also {
                onBindViewBefore(it)
                // The restore hook runs only when a saved-state bundle exists, after
                // onBindViewBefore and before initWidget.
                savedInstanceState?.run {
                    onRestartInstance(this)
                }
                initWidget(it)
                initData()
            }
        }
        return mRoot
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every onViewCreated, even with a reused root, so the bridge interface is
        // registered again and the page reloads.
        initWebView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        // Must be read before the clients are installed, because both clients inject this script.
        bridgeJs = FileUtil.getBridgeJsFromAssert(requireContext())
        val dm = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(dm)
        requireView().findViewById<WebView>(R.id.mWebView).requestFocus()
        requireView().findViewById<WebView>(R.id.mWebView).setInitialScale(100)
        requireView().findViewById<WebView>(R.id.mWebView).isVerticalScrollBarEnabled = false
        // Page scripts can call the @JavascriptInterface methods of this fragment as
        // NativeBridge.JsBridge(...).
        requireView().findViewById<WebView>(R.id.mWebView).addJavascriptInterface(
            this,
            "NativeBridge"
        )
        val settings = requireView().findViewById<WebView>(R.id.mWebView).settings
        settings.javaScriptEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.loadsImagesAutomatically = true
        settings.defaultTextEncodingName = "utf-8"
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        // Script in file: pages may not reach other file: URLs or other origins.
        settings.setAllowUniversalAccessFromFileURLs(false)
        settings.setAllowFileAccessFromFileURLs(false)
        settings.allowContentAccess = true
        requireView().findViewById<WebView>(R.id.mWebView).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // The bridge script is injected both when the page starts and when progress
                // reaches 100, so it can be evaluated more than once per load.
                if (newProgress == 100) {
                    requireView().findViewById<WebView>(R.id.mWebView).loadUrl("javascript:$bridgeJs")
                }
            }

            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                // Cancelling and returning true marks the dialog as handled, so none is shown;
                // alert returns at once, confirm yields false and prompt yields null.
                result?.cancel()
                return true
            }

            override fun onJsConfirm(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                result?.cancel()
                return true
            }

            override fun onJsPrompt(
                view: WebView?,
                url: String?,
                message: String?,
                defaultValue: String?,
                result: JsPromptResult?
            ): Boolean {
                result?.cancel()
                return true
            }
        }

        requireView().findViewById<WebView>(R.id.mWebView).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                requireView().findViewById<WebView>(R.id.mWebView).loadUrl("javascript:$bridgeJs")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Cleared before webGetToken, so every finished page load, including the first,
                // triggers getUpdatePageData.
                firstLoad = false
                webGetToken()
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                // Cancelling stops the load of any page whose certificate fails.
                handler.cancel()
            }
        }
        data = requireActivity().intent.getStringExtra("data")
        editor = pref.edit()
        data = data ?: ""
        // For example, "order/list.html?id=1" loads path plus that string, while "../x.html" is
        // rejected and the bare path loads instead.
        if (!staysInViews(data!!)) data = ""
        requireView().findViewById<WebView>(R.id.mWebView).loadUrl(path + data)
    }

    // Entry point for calls made by the page through the injected bridge script
    @JavascriptInterface
    @Throws(UnsupportedEncodingException::class, NoSuchAlgorithmException::class)
    fun JsBridge(name: String, callbackId: String, params: String) {
        Log.d("JsBridge", name)
        // A callback id that is not a number throws NumberFormatException out of the bridge call.
        val callBackNo = callbackId.toInt()
        // console_log is excluded so that logging cannot replace the id an open alert dialog will
        // answer.
        if (name != "console_log") this.callbackID =
            if (callBackNo == 0) "null" else callbackId
        // Names that are not listed fall through silently, and the page gets no reply.
        when(name) {
            "console_log" -> webViewAction.consoleLog(requireView().findViewById<WebView>(R.id.mWebView), callbackId,params)
            "encrypt_value" -> webViewAction.encryptValue(requireView().findViewById<WebView>(R.id.mWebView), callbackId, params)
            "get_sign_secret" -> webViewAction.getSignSecret(requireView().findViewById<WebView>(R.id.mWebView), callbackId, params)
            "load_sign_secret" -> webViewAction.loadSignSecret(
                    requireView().findViewById<WebView>(R.id.mWebView),
                    callbackId,
                    params
            )
            "get_appinfo" -> {
                val baseInfo = """{"platform":"Android","version":"1.0.0"}"""
                // The JSON is embedded inside single quotes, so the callback receives it as a
                // string.
                val resultJS = "BKBridge.ResultCallBack('$callbackId','$baseInfo')"
                requireView().findViewById<WebView>(R.id.mWebView).post {
                    requireView().findViewById<WebView>(R.id.mWebView).loadUrl("javascript:$resultJS")
                }
            }
            "show_alert" -> {
                // params must decode to a JSON object; any other JSON makes the cast throw. A
                // missing "msg" shows an empty message.
                val data: JSONObject = JSONObject.parse(Uri.decode(params)) as JSONObject
                val msg = data.getString("msg")
                // No reply is sent here; it is sent only when the user taps OK in loadDialog.
                loadDialog("提示", msg ?: "")
            }
            "show_login" -> {
                webViewAction.toLogin(
                    requireView().findViewById<WebView>(R.id.mWebView),
                    callbackId,
                    params
                )
            }
            "set_store" -> webViewAction.setStore(requireView().findViewById<WebView>(R.id.mWebView), callbackId, params)
            "get_store" -> webViewAction.getStore(requireView().findViewById<WebView>(R.id.mWebView), callbackId, params)
            "set_shared_data" -> {
                val data = JSONObject.parse(Uri.decode(params)) as JSONObject
                val key = data.getString("key")
                val value = data.getString("value")
                editor.putString(key, value)
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a later get_shared_data already sees the value.
                editor.apply()
                val resultjs = "BKBridge.ResultCallBack('$callbackId','')"
                requireView().findViewById<WebView>(R.id.mWebView).post {
                    requireView().findViewById<WebView>(R.id.mWebView).loadUrl("javascript:$resultjs")
                }
            }
            "get_shared_data" -> {
                val data: JSONObject = JSONObject.parse(Uri.decode(params)) as JSONObject
                // The "data" field takes precedence over "key". An unset preference falls back to
                // an empty string.
                var key = data.getString("data")
                if (key == null) key = data.getString("key")
                val resultjs = "BKBridge.ResultCallBack('$callbackId','" + escapeJs(decodeStored(pref.getString(key, ""))) + "')"
                requireView().findViewById<WebView>(R.id.mWebView).post {
                    requireView().findViewById<WebView>(R.id.mWebView).loadUrl("javascript:$resultjs")
                }
            }
            "show_loading" -> {
                // Any existing spinner is dismissed first, so at most one HUD is referenced at a
                // time.
                if (hud != null) {
                    hud!!.dismiss()
                    hud = null
                }
                this.hud = KProgressHUD.create(requireActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                this.hud?.show()
            }
            "remove_loading" -> {
                // Does nothing if no spinner is showing.
                if (hud != null) {
                    hud!!.dismiss()
                    hud = null
                }
            }
            "show_image" -> webViewAction.showImage(params)
            "show_pdf" -> webViewAction.showPdf(params)
            "show_images" -> webViewAction.showImages(params)
            "go_back" -> {
                val mIntent = Intent()
                mIntent.putExtra("params", params)
                // Finishes the host activity with result code 13, carrying the raw, still-encoded
                // params back to whichever screen started it with new_page.
                requireActivity().setResult(13, mIntent)
                requireActivity().finish()
            }
            "new_page" -> {
                val data: JSONObject = JSONObject.parse(Uri.decode(params)) as JSONObject
                val url = data.getString("url")
                val title = data.getString("title")
                val intent = Intent(requireActivity(), NewWebPageActivity::class.java)
                intent.putExtra("data", url)
                intent.putExtra("title", title)
                // Started from the fragment, so the result is delivered to this fragment's
                // onActivityResult.
                startActivityForResult(intent, 13)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result code is checked, matching the 13 that go_back sets; the request code is
        // not examined.
        if (resultCode == 13 && data != null) {
            // The params are decoded here, not in go_back, and then passed to the page's
            // dataFromBack.
            val params = Uri.decode(data.getStringExtra("params"))
            val webView = requireView().findViewById<WebView>(R.id.mWebView)
            webView.post { webView.loadUrl("javascript:dataFromBack('${params}')") }
        }
    }

    private fun staysInViews(page: String): Boolean {
        // For example, "a/../b.html?x=1#t" becomes "a/../b.html" and fails on the ".." segment.
        // "%2E%2E/x" and "..\x" also fail, after decoding and slash conversion.
        val pagePath = Uri.decode(page.substringBefore('#').substringBefore('?')).replace('\\', '/')
        return pagePath.split('/').none { it.trim() == ".." }
    }

    private fun loadDialog(title: String, msg: String) {
        AlertDialog.Builder(requireActivity())
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton("确定") { _, _ ->
                val resultjs = "BKBridge.ResultCallBack('$callbackID','yes')"
                requireView().findViewById<WebView>(R.id.mWebView).post {
                    requireView().findViewById<WebView>(R.id.mWebView).loadUrl("javascript:$resultjs")
                }
            }
            .show()
    }

    fun webGetToken() {
        // Public, so it can be called from outside to refresh the page, but it is ignored until a
        // page has finished loading.
        if (!firstLoad) {
            val webView = requireView().findViewById<WebView>(R.id.mWebView)
            webView?.let {
                webView.post {
                    webView.loadUrl("javascript:getUpdatePageData()")
                }
            }
        }
    }

    /**
     * Called only on first inflation with a non-null saved state, between onBindViewBefore and
     * initWidget.
     */
    protected open fun onRestartInstance(bundle: Bundle) {

    }

    /**
     * First hook, given the freshly inflated root before any state is restored.
     */
    protected open fun onBindViewBefore(root: View?) {

    }

    /**
     * Runs after state restore, before initData.
     */
    protected open fun initWidget(root: View?) {

    }

    /**
     * Last hook. It runs before onViewCreated configures the WebView, so the page is not loaded
     * yet.
     */
    protected open fun initData() {

    }
}
