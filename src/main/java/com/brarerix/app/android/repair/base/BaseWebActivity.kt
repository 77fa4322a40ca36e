/*
 * Hosts a WebView that loads a page from bundled assets or an http address and exposes this
 * activity to that page's script as NativeBridge. Through the bridge the page can ask for dialogs,
 * shared-preference storage, new pages, dialling, photo capture or picking with upload, signature
 * capture and verification-code requests. JsBridge records the callback id and action name in
 * shared fields, then dispatches on the action name. Answers go back by loading javascript: URLs
 * that call BKBridge.ResultCallBack with that id. onCreate runs the subclass hooks in this order:
 * initBeforeInit, initUrl, loadUrl (both inside initWebView), initWidget, initData.
 */
package com.brarerix.app.android.repair.base

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.kaopiz.kprogresshud.KProgressHUD
import com.brarerix.app.android.repair.R
import com.brarerix.app.android.repair.api.StringModel
import com.brarerix.app.android.repair.model.AddBean
import com.brarerix.app.android.repair.ui.LineViewActivity
import com.brarerix.app.android.repair.ui.NewWebPageActivity
import com.brarerix.app.android.repair.util.Constants
import com.brarerix.app.android.repair.util.FileUtil
import com.brarerix.app.android.repair.util.MessageDigestUtils
import com.brarerix.app.android.repair.util.PermissionUtil
import com.brarerix.app.android.repair.util.TActivityManager
import com.brarerix.app.android.repair.view.PhotoWindowPoup
import kotlinx.android.synthetic.main.activity_webview.*
import java.io.File
import java.io.UnsupportedEncodingException
import java.security.NoSuchAlgorithmException
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class BaseWebActivity : AppCompatActivity() {
    /**
     * Opened in onCreate from Constants.SHARED_DATA. It holds the USER_TOKEN read by every upload
     * and the pairs written by set_shared_data and read by get_shared_data.
     */
    private lateinit var pref: SharedPreferences
    /**
     * The intent's "data" extra. initUrl turns a missing value into "" and builds path from it.
     */
    protected var data: String? = null
    /**
     * One editor on pref, shared by set_shared_data and logout. logout's clear().commit() also
     * removes everything set_shared_data stored, including USER_TOKEN.
     */
    protected lateinit var editor: SharedPreferences.Editor
    lateinit var addbean: AddBean
    /**
     * Script text read from assets in initWebView. It is injected into the page each time loading
     * progress reports 100.
     */
    lateinit var bridgeJs: String
    private lateinit var poup: PhotoWindowPoup
    /**
     * Output location handed to the camera by startCamera and read back in onActivityResult. It is
     * saved and restored across recreation, so the camera result can still find the file.
     */
    private lateinit var mCameraUri: Uri

    /**
     * Id of the page callback that asynchronous answers (uploads, code requests) are sent to.
     * JsBridge sets it for every action except console_log, show_loading and remove_loading.
     * Upload failures overwrite it with the text "null".
     */
    lateinit var callbackID: String
    /**
     * Base directory for relative page names. initUrl either appends the data extra to it or
     * replaces it with an http address.
     */
    protected var path = "file:///android_asset/web/views/"

    /**
     * While true, onResume does nothing. Once a subclass sets it false, every return to the
     * foreground calls the page's getUpdatePageData().
     */
    var firstLoad = true
    /** 当前页面地址, 桥接只回应 app 自己的页面 */
    @Volatile var pageUrl: String? = null
    /**
     * At most one spinner is kept here. show_loading dismisses any existing one before creating
     * another, and remove_loading clears it.
     */
    private var hud : KProgressHUD? = null

    /**
     * Set by take_picture and passed to every upload call as the first argument of
     * uploadDispatcher.
     */
    private var needToken = false
    /**
     * When true, a successful upload sends the whole data object to the page instead of only its
     * tempUrl.
     */
    private var needFullInfo = false

    /**
     * 记录用户授权前的操作
     */
    private var method: String? = null


    /**
     * The camera uri and callback id are restored before anything else, so a result delivered to a
     * recreated activity still has them. The layout must be set before initWebView touches
     * mWebView. pref and editor must exist before the page can make bridge calls that read or
     * write storage.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.getParcelable<Uri>("mCameraUri")?.let { mCameraUri = it }
        savedInstanceState?.getString("callbackID")?.let { callbackID = it }
        setContentView(R.layout.activity_webview)
        // initPhotoError is only called on API 18 and above.
        if (Build.VERSION.SDK_INT >= 18 ) {

            initPhotoError()
        }

        pref = getSharedPreferences(Constants.SHARED_DATA, Context.MODE_PRIVATE)
        editor = pref.edit()
        // Subclass hook that runs after preferences are ready but before the WebView is configured
        // or any page loads.
        initBeforeInit(savedInstanceState)

        initWebView()
        initWidget(savedInstanceState)
        initData(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        if (!firstLoad) {
            // Posted to the WebView so the script call runs after the current frame. The page must
            // define getUpdatePageData.
            mWebView?.post { mWebView?.loadUrl("javascript:getUpdatePageData()") }
        }
    }

    /**
     * Empty by default. Override it to prepare state that initUrl or loadUrl will need.
     */
    open fun initBeforeInit(savedInstanceState: Bundle?) {

    }

    /**
     * 业务逻辑
     */
    open fun initData(savedInstanceState: Bundle?) {

    }

    /**
     * Subclasses overriding this should call super to keep the add_image scale type.
     */
    open fun initWidget(savedInstanceState: Bundle?) {
        add_image.scaleType = ImageView.ScaleType.FIT_CENTER
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /** 拍照或选图时进程可能被回收, 回来时还要用到这两个值 */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Both fields are lateinit. Reading one before assignment would throw, hence the
        // isInitialized checks before saving.
        if (::mCameraUri.isInitialized) outState.putParcelable("mCameraUri", mCameraUri)
        if (::callbackID.isInitialized) outState.putString("callbackID", callbackID)
    }

    fun setTitleText(title: String) {
        // Looks up the title TextView inside the head view of activity_webview rather than in the
        // whole window.
        findViewById<View>(R.id.head).findViewById<TextView>(R.id.title).text = title
    }

    /**
     * Created on first use by one of the delegated bridge actions (show_image, set_store, show_pdf
     * and the others).
     */
    private val webViewAction: CommonWebAction by lazy { CommonWebAction(this) }


    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        // Read before any page loads, so onProgressChanged always has the script to inject.
        bridgeJs = FileUtil.getBridgeJsFromAssert(this)
        val metric = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metric)
        mWebView.requestFocus()
        mWebView.setInitialScale(100) //防止页面加载时，缩放数值
        mWebView.isVerticalScrollBarEnabled = false //隐藏垂直滚动条

        // Registers this activity under the name NativeBridge. On API 17 and above only methods
        // annotated @JavascriptInterface, here JsBridge, are callable from the page.
        mWebView.addJavascriptInterface(this,"NativeBridge") //addJavascriptInterface 添加交互 必须第二个参数 szName 一致
        val webSettings = mWebView.settings
        webSettings.javaScriptEnabled = true //支持Js代码
        webSettings.useWideViewPort = true //将图片调整到适合webView的大小  手机屏幕大小自适应
        webSettings.loadWithOverviewMode = true //缩放至屏幕的大小
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN //支持内容重新布局
        webSettings.textZoom = 100
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        webSettings.setSupportZoom(false) //是否可以缩放，默认true
        webSettings.builtInZoomControls = false // 是否显示缩放按钮，默认false
        webSettings.loadsImagesAutomatically = true //加载图片

        webSettings.defaultTextEncodingName = "utf-8"
        webSettings.domStorageEnabled = true //设置可以使用localStorage



        webSettings.allowFileAccess = true // 允许访问文件
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.allowContentAccess = true


        mWebView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Fires on every progress report of 100. Each page the WebView finishes gets the
                // bridge script injected again, since injected script does not survive a
                // navigation.
                if (newProgress == 100) {
                    mWebView.loadUrl("javascript:$bridgeJs")		//js	进行到100%时，才加入桥接JS代码
                }
            }

            // Returning true tells the WebView the alert is handled here. result is confirmed only
            // when the native dialog is dismissed, so the page's alert() blocks until then. With a
            // null message no dialog appears and result is never confirmed.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                Log.d(localClassName, "onJsAlert")
                message?.let { loadDialog("提示", it).setOnDismissListener { result?.confirm() } }
                return true;
            }

            // Always answers confirm(), so the page's confirm() resolves as accepted however the
            // dialog is closed.
            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                Log.d(localClassName, "onJsConfirm")
                message?.let { loadDialog("提示", it).setOnDismissListener { result?.confirm() } }
                return true;
            }

            // Shows the message and answers with confirm() without supplying any text, once the
            // dialog is dismissed.
            override fun onJsPrompt(
                view: WebView?,
                url: String?,
                message: String?,
                defaultValue: String?,
                result: JsPromptResult?
            ): Boolean {
                Log.d(localClassName, "onJsPrompt")
                message?.let { loadDialog("提示", it).setOnDismissListener { result?.confirm() } }
                return true;
            }
        }

        // initUrl must run before loadUrl, because loadUrl reads the path that initUrl builds.
        mWebView.webViewClient =  BaseWebActivityWebViewClient(this)
        initUrl()
        loadUrl()
    }

    open fun initUrl(){
        data = intent.getStringExtra("data")
        if (data == null)
            data = ""
        if (data!!.startsWith("http")) {
            path = data as String
        } else {
            path += data
        }
    }


    open fun loadUrl(){
        // pageUrl is set before loading because JsBridge refuses every call unless this address
        // passes isAppPage.
        pageUrl = path
        mWebView.loadUrl(path)



    }


    /**
     * 桥接交互
     * @param name          当前操作
     * @param callbackId    回调的js函数
     * @param params        json参数
     */
    @JavascriptInterface
    @Throws(UnsupportedEncodingException::class, NoSuchAlgorithmException::class)
    fun JsBridge(name: String, callbackId: String, params: String) {
        // Calls arrive on a WebView worker thread, not the UI thread, which is why script answers
        // are posted to mWebView. Calls from a page whose recorded address is not an app page are
        // dropped without any answer.
        if (!isAppPage(pageUrl)) return
        // parseInt throws NumberFormatException for a non-numeric id, so the page must always send
        // digits.
        var mCallbackId = Integer.parseInt(callbackId)
        // Skipping these three leaves an in-flight upload's id in place, even if the page logs or
        // toggles the spinner meanwhile. Any id that parses to 0 is normalised, so "00" is stored
        // as "0".
        if (!arrayOf("console_log","show_loading","remove_loading").contains(name)) {
            if (mCallbackId == 0) {
                callbackID = "0"
            } else {
                callbackID = callbackId
            }
        }
        // Remembered so callWithMethod knows which action to resume once permissions are granted.
        // Every bridge call overwrites it.
        this.method = name

        when (name) {
            // 分享
            "show_share" -> {
                // Sharing only starts after the storage and camera permissions come back granted.
                requestPermission()
            }
            "show_chose" -> {
                // Expects a URL-encoded JSON array such as [{"key":"A","value":"1"}]. The map
                // keeps insertion order, so the dialog lists keys in page order. A duplicate key
                // keeps its last value.
                val jsonArray = JSONArray.parse(Uri.decode(params)) as JSONArray
                val map = mutableMapOf<String, String>()
                for (i in 0 until jsonArray.size) {
                    val jsonObject = jsonArray[i] as JSONObject
                    val key = jsonObject.getString("key")
                    val value = jsonObject.getString("value")
                    map[key] = value
                }

                showChose(map)
            }
            "new_page" -> {
                val para = Uri.decode(params)
                val jsonObject = JSONObject.parse(Uri.decode(params)) as JSONObject
                // url and title go to the new page. An action containing "finish" also closes this
                // page right after starting the new one.
                val tempUrl = jsonObject.getString("url")
                val tempTitle = jsonObject.getString("title")
                val action = jsonObject.getString("action")
                val intent = Intent(this, NewWebPageActivity::class.java)
                Log.d("new_page", para)
                intent.putExtra("data", tempUrl)
                intent.putExtra("title", tempTitle)
                // Request code 13 pairs with the child's go_back, which returns result code 13 and
                // is handled in onActivityResult.
                startActivityForResult(intent, 13)
                action?.let {
                    if (it.contains("finish")) {
                        finish()
                    }
                }
            }
            "go_back" -> {
                // Returns result code 13 rather than RESULT_OK. The parent's onActivityResult
                // matches that code and passes these params to its own page's dataFromBack.
                val resultIntent = Intent()
                resultIntent.putExtra("params", params)
                setResult(13, resultIntent)
                finish()
            }
            "navgation_top_right" -> {
                // Hands the raw params to JsBridgeRunnable on the UI thread.
                runOnUiThread(JsBridgeRunnable(this, params))
            }
            "show_image" -> webViewAction.showImage(params)

            "show_images" -> webViewAction.showImages(params)
            "get_code" -> {
                val jsonObject = JSONObject.parse(Uri.decode(params)) as JSONObject
                // get_code Login Reg
                var type = jsonObject.getString("type")
                var phone = jsonObject.getString("phone")
                var source = jsonObject.getString("source")
                if ("reg" == type) {
                    encode(phone, source)
                } else if ("login" == type) {
                    //验证码登录 密码登录
                    var password = jsonObject.getString("password")
                    encode(phone, source , password)
                }
            }
            "set_shared_data" -> {
                val jsonObject = JSONObject.parse(Uri.decode(params)) as JSONObject

                val key = jsonObject.getString("key")
                val value = jsonObject.getString("value")
                editor.putString(key, value)
                // apply() writes in the background, yet the page is told it succeeded straight
                // away with an empty result.
                editor.apply()

                // The answer uses callbackId from this call, not the shared callbackID field.
                val loadUrl = "BKBridge.ResultCallBack('$callbackId','')"
                mWebView?.post {
                    mWebView?.loadUrl("javascript:$loadUrl")
                }
            }
            "get_shared_data" -> {
                val jsonObject = JSONObject.parse(Uri.decode(params)) as JSONObject
                // A "data" field, when present, is used as the lookup key in preference to "key".
                // A missing entry answers with the text produced from "".
                val data = jsonObject.getString("data")

                val key = jsonObject.getString("key")
                val value = pref.getString(data ?: key, "")

                val loadUrl = "BKBridge.ResultCallBack('${callbackId}','${escapeJs(decodeStored(value))}')"
                mWebView?.post { mWebView?.loadUrl("javascript:$loadUrl") }
            }
            "set_store" -> webViewAction.setStore(mWebView, callbackId, params)
            "get_store" -> webViewAction.getStore(mWebView, callbackId, params)
            "encrypt_value" -> webViewAction.encryptValue(mWebView, callbackId, params)
            "get_sign_secret" -> webViewAction.getSignSecret(mWebView, callbackId, params)
            "load_sign_secret" -> webViewAction.loadSignSecret(mWebView, callbackId, params)
            "console_log" -> webViewAction.consoleLog(mWebView, callbackId, params)
            "show_loading" -> {
                if (hud != null ){
                    hud?.dismiss()
                    hud = null
                }
                // The spinner is created here directly rather than posted to the UI thread.
                hud = KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                hud?.show()
            }
            "remove_loading" -> {
                if (hud != null ){
                    hud?.dismiss()
                    hud = null
                }
            }
            "show_alert" -> {
                val jsonObject = JSONObject.parse(Uri.decode(params)) as JSONObject
                var msg = jsonObject.getString("msg")
                // Shows a dialog only; no result is sent back to the page.
                loadDialog("提示",  msg)
            }
            // 签字
            "writing_sign" -> writingSign()
            // 拨打电话
            "take_phone" -> {
                val jsonObject = JSONObject.parse(Uri.decode(params)) as JSONObject
                var phone = jsonObject.getString("phone")
                // ACTION_DIAL only opens the dialler with the number filled in. The callback fires
                // immediately, before the user places any call.
                callPhone(phone)
                val loadUrl = "BKBridge.ResultCallBack('${callbackId}','')"
                mWebView?.post { mWebView?.loadUrl("javascript:$loadUrl") }
            }
            "show_login" -> webViewAction.toLogin(mWebView, callbackId, params)
            "take_picture" -> {
                // These are plain substring tests on the raw params text, so "yjc" or "needToken"
                // appearing anywhere, even inside a value, switches the flag on.
                needFullInfo = params.contains("yjc")
                needToken = params.contains("needToken")
                requestPermission()
            }

            // 调用pdf
            "show_pdf" -> webViewAction.showPdf(params)

            "go_index" -> {
                // Finishes every activity tracked by TActivityManager, then this one.
                TActivityManager.instance?.finishAllActivity()
                finish()
            }

            "logout" -> {
                // commit() is synchronous and clears every stored value, the user token included.
                // The page closes only if the write succeeded.
                if (editor.clear().commit()){
                    finish()
                }else{
                    loadDialog("提示","操作失败")
                }
            }

            "get_appinfo" -> {
                // Always answers with platform Android and version 1.0.0, whatever the installed
                // build.
                val loadUrl = "BKBridge.ResultCallBack('${callbackId}','{\"platform\":\"Android\",\"version\":\"1.0.0\"}')"
                mWebView?.post { mWebView?.loadUrl("javascript:$loadUrl") }
            }
        }
    }

    /**
     * Only pages bundled under assets/web or addresses under one fixed https prefix count as app
     * pages. The comparison is a plain prefix match on the recorded URL.
     */
    private fun isAppPage(url: String?) =
        url != null && (url.startsWith("file:///android_asset/web/") || url.startsWith("https://service-host.example/"))

    /**
     * 拨打电话
     * @param phoneNum
     */
    open fun callPhone(phoneNum: String) {
        // ACTION_DIAL needs no call permission, because the user still has to press call in the
        // dialler.
        val intent = Intent(Intent.ACTION_DIAL)
        val data = Uri.parse("tel:$phoneNum")
        intent.data = data
        startActivity(intent)
    }

    /**
     * Warning Dialog
     * @param title         标题
     * @param message       消息
     */
    fun loadDialog(title: String, message: String): AlertDialog =
        AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", LoadDialogOnClickListener(this)).show()

    private fun writingSign() {
        // The signature screen's result arrives under REQUEST_CODE_QM, where the PNG it leaves in
        // external files "sign" is read and uploaded.
        val intent = Intent(this, LineViewActivity::class.java)
        startActivityForResult(intent, Constants.REQUEST_CODE_QM)
    }

    /**
     * 拍照
     */
    private fun takePicture() {
        // poup is assigned before any click can happen, so the listener can dismiss it. The camera
        // item goes to startCamera and the photo item goes to selectPicture.
        poup = PhotoWindowPoup(this, View.OnClickListener { v ->
            poup.dismiss()
            when (v.id) {
                R.id.item_popupwindows_camera -> startCamera()
                R.id.item_popupwindows_Photo -> selectPicture()
            }
        })
        // Anchored at the bottom centre of the view with id fragment_find, which must exist in the
        // layout.
        poup.showAtLocation(findViewById<View>(R.id.fragment_find), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
    }

    private fun share() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        // Shares the address the WebView currently shows, not pageUrl.
        intent.putExtra(Intent.EXTRA_TEXT, mWebView.url)
        startActivity(Intent.createChooser(intent, "分享"))
    }

    private fun startCamera() {
        // Assigned before launching, so onActivityResult and onSaveInstanceState both see the uri
        // that the camera will write to.
        mCameraUri = FileUtil.getUriCompat(this)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri)
        // Lets the camera app write into the uri without holding storage permission for it.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, Constants.REQUEST_CODE_CAMEA)
    }

    private fun selectPicture() {
        val photoIntent = Intent()
        photoIntent.action = Intent.ACTION_PICK
        photoIntent.type = "image/*"
        // The chosen image's uri comes back in the result intent's data, handled under
        // REQUEST_CODE_SELECT.
        startActivityForResult(photoIntent, Constants.REQUEST_CODE_SELECT)
    }

    private fun initPhotoError() {
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request codes are only honoured for RESULT_OK. Result codes 11 and 13 are acted on
        // whatever request produced them.
        if (resultCode == Activity.RESULT_OK) {


            when (requestCode) {
                Constants.REQUEST_CODE_CAMEA -> {
                    // On Android Q and above this asks for the original image without location
                    // metadata stripped.
                    val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        MediaStore.setRequireOriginal(mCameraUri)
                    } else {
                        mCameraUri
                    }
                    // The whole image is read into memory and sent through the ByteArray upload,
                    // which retries once through uploadFileOld.
                    applicationContext.contentResolver.openInputStream(uri)?.use { inp ->
                        uploadFile(inp.readBytes())
                    }
                }
                Constants.REQUEST_CODE_SELECT -> {
                    val uri = applicationContext.contentResolver
                    data?.data?.let { it1 ->
                        uri.openInputStream(it1)?.use {
                            uploadFile(it.readBytes())
                        }
                    }
                }
                Constants.REQUEST_CODE_QM -> {
                    // Fixed file name, so each signature overwrites the previous one. A null read
                    // uploads nothing and sends no answer.
                    val file = File(getExternalFilesDir("sign"), "qm_temp.png")
                    val readFile = FileUtil.readFile(file)
                    readFile?.let { uploadFile(it) }
                }
            }
        } else if (resultCode == 11) {
            // If the external cache directory is unavailable, the path becomes "null/qm.png", and
            // that file is still handed to uploadFile.
            val path = "${externalCacheDir?.absolutePath}${File.separator}qm.png"
            val file = File(path)
            uploadFile(file)
        } else if (resultCode == 13) {
            if (data != null) {
                // The child's params are URL-decoded and placed inside single quotes as the
                // argument of this page's dataFromBack.
                val params = Uri.decode(data.getStringExtra("params"))
                val loadUrl = "javascript:dataFromBack('${params}')"
                mWebView?.post { mWebView?.loadUrl(loadUrl) }
            }
        }
    }

    private fun uploadFile(file: File) {
        // The token comes from preferences, stored under USER_TOKEN. It defaults to "" when no
        // token is stored.
        val userToken = pref.getString("USER_TOKEN", "")
        // The part is named "file" and keeps the file's own name. The response is read as a string
        // holding JSON with code, message and data.
        val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
        // 添加文件名够以后请求能够获取到你需要的文件
        val body = MultipartBody.Part.createFormData("file", file.name, requestFile)
        StringModel.instance.uploadDispatcher(needToken, userToken!!, body)
                .enqueue(object : Callback<String> {
                    override fun onFailure(call: Call<String>, t: Throwable) {
                        t.printStackTrace()
                        callbackID = "null"
                    }

                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        // Retrofit delivers this callback on the main thread on Android, so the
                        // WebView is called directly. A null body is turned into the text "null"
                        // by toString().
                        val responseBody = response.body().toString()
                        if (responseBody.isNotEmpty()) {
                            val jsonObject = JSON.parseObject(responseBody)
                            val code = jsonObject?.getString("code")
                            val msg = jsonObject?.getString("message")
                            // Only code "0" counts as success. Any other code clears callbackID
                            // and shows the server message, or an empty dialog if there is none.
                            if ("0" == code) {
                                val jsonObject2 = jsonObject.getJSONObject("data")
                                val tempUrl = jsonObject2.getString("tempUrl")
                                if (needFullInfo) {
                                    val loadUrl = "BKBridge.ResultCallBack('$callbackID','${jsonObject2.toJSONString()}')"
                                    mWebView.loadUrl("javascript:$loadUrl")
                                } else {
                                    val loadUrl = "BKBridge.ResultCallBack('$callbackID','$tempUrl')"
                                    mWebView.loadUrl("javascript:$loadUrl")
                                }
                            } else {
                                callbackID = "null"
                                loadDialog("提示", msg ?: "")
                            }
                        } else {
                            callbackID = "null"
                        }
                    }
                })
    }

    /**
     * 上传文件 ByteArray needToken: 是否需要用户鉴权,
     * @param file
     */
    private fun uploadFile(file: ByteArray) {
        // Same request as the File overload, but the bytes get a random UUID name ending in .jpg.
        // A rejected response triggers one retry through uploadFileOld instead of a dialog.
        val userToken = pref.getString("USER_TOKEN", "")
        val requestFile = file.toRequestBody("image/*".toMediaTypeOrNull())
        // 添加文件名够以后请求能够获取到你需要的文件
        val body = MultipartBody.Part.createFormData("file", UUID.randomUUID().toString() + ".jpg", requestFile)
        StringModel.instance.uploadDispatcher(needToken, userToken!!, body)
                .enqueue(object : Callback<String> {
                    override fun onFailure(call: Call<String>, t: Throwable) {
                        t.printStackTrace()
                        callbackID = "null"
                    }

                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        // An empty body marks the callback as "null" without telling the page.
                        val responseBody = response.body().toString()
                        if (responseBody.isNotEmpty()) {
                            val jsonObject = JSON.parseObject(responseBody)
                            val code = jsonObject?.getString("code")
                            val msg = jsonObject?.getString("message")
                            if ("0" == code) {
                                val jsonObject2 = jsonObject.getJSONObject("data")
                                val tempUrl = jsonObject2.getString("tempUrl")
                                if (needFullInfo) {
                                    val loadUrl = "BKBridge.ResultCallBack('${callbackID}','${jsonObject2.toJSONString()}')"
                                    mWebView.loadUrl("javascript:$loadUrl")
                                } else {
                                    val loadUrl = "BKBridge.ResultCallBack('${callbackID}','${tempUrl}')"
                                    mWebView.loadUrl("javascript:$loadUrl")
                                }
                            } else {
                                // 异常时调用老接口试一试
                                uploadFileOld(file)
                            }
                        } else {
                            callbackID = "null"
                        }
                    }
                })
    }

    /**
     * Fallback upload that sends the same bytes declared as multipart/form-data. It does not retry
     * again: a failure here clears callbackID and shows the server message.
     */
    private fun uploadFileOld(file: ByteArray) {
        val userToken = pref.getString("USER_TOKEN", "")
        val requestFile = file.toRequestBody("multipart/form-data".toMediaTypeOrNull())
// 添加文件名够以后请求能够获取到你需要的文件
        val body = MultipartBody.Part.createFormData("file", UUID.randomUUID().toString() + ".jpg", requestFile)
        StringModel.instance.uploadDispatcher(needToken, userToken!!, body)
                .enqueue(object : Callback<String> {
                    override fun onFailure(call: Call<String>, t: Throwable) {
                        t.printStackTrace()
                        callbackID = "null"
                    }

                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        val responseBody = response.body().toString()
                        if (responseBody.isNotEmpty()) {
                            val jsonObject = JSON.parseObject(responseBody)
                            val code = jsonObject?.getString("code")
                            val msg = jsonObject?.getString("message")
                            if ("0" == code) {
                                val jsonObject2 = jsonObject.getJSONObject("data")
                                val tempUrl = jsonObject2.getString("tempUrl")
                                if (needFullInfo) {
                                    val loadUrl = "BKBridge.ResultCallBack('${callbackID}','${jsonObject2.toJSONString()}')"
                                    mWebView.loadUrl("javascript:$loadUrl")
                                } else {
                                    val loadUrl = "BKBridge.ResultCallBack('${callbackID}','${tempUrl}')"
                                    mWebView.loadUrl("javascript:$loadUrl")
                                }
                            } else {
                                callbackID = "null"
                                loadDialog("提示", msg ?: "")
                            }
                        } else {
                            callbackID = "null"
                        }
                    }
                })
    }

    /**
     * show Dialog
     * @param map
     */
    private fun showChose(map: Map<String, String>) {
        // Keys become the dialog items. The listener receives both the map and this array, so the
        // chosen index can be mapped back to its value.
        var keys = map.keys.toList().toTypedArray()
        val cb = AlertDialog.Builder(this)
                .setTitle("请选择")
                .setItems(keys, ShowChoseOnClickListener(this, map, keys))
                .setNegativeButton("取消", ShowChoseCancelListener(this))
        cb.show()
    }


    private fun requestPermission() {
        // On API 23 and above the action resumes asynchronously in onRequestPermissionsResult.
        // Below that, permissions were granted at install and the action runs at once.
        if (Build.VERSION.SDK_INT >= 23) {
            // All three permissions are requested every time, even for show_share, which needs
            // none of them to send a text intent.
            val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
            ActivityCompat.requestPermissions(this, permissions, Constants.REQUEST_PERMISSION)
        } else {
            callWithMethod()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == Constants.REQUEST_PERMISSION) {
            // The action runs only if every requested permission was granted. A single denial
            // shows a toast and the page gets no answer.
            if (PermissionUtil.isAllPermissionGranted(grantResults)) {
                callWithMethod()
            } else {
                Toast.makeText(this, "需要获取权限", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun callWithMethod() {
        // Uses the last bridge action name. If another bridge call arrives while the permission
        // dialog is up, method no longer matches and nothing runs.
        method?.apply {
            when (this) {
                "take_picture" -> takePicture()
                "show_share" -> share()
            }
        }
    }

    /**
     * 生成验证码
     * @param phone         电话
     * @param source        来源
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun encode(phone: String, source: String) {
        // Builds the parameters in a fixed order (AccessKey, phone, source, timestamp, nonce) with
        // no encoding of the values. The timestamp is whole seconds, so 12345678 ms gives 12345.
        val uuid = UUID.randomUUID().toString()
        val currentTimeMillis = System.currentTimeMillis()
        val timeSecond = currentTimeMillis / 1000
        // 组成 key urlencode value 格式的字符串
        val builder = "AccessKey=" + "YOUR_ACCESS_KEY" +
                "&phone=" +
                phone +
                "&source=" +
                source +
                "&timestamp=" +
                timeSecond +
                "&nonce=" +
                uuid

        // The SHA-1 of that string is sent as sign, along with the same nonce and timestamp. The
        // server must rebuild the identical string to match it.
        val encodeValue = MessageDigestUtils.sha1(builder)
        postEncodeValue(uuid, encodeValue, timeSecond.toString(), phone, source)
    }

    /**
     * Login variant that puts the password between phone and source in the signed string and in
     * the request.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun encode(phone: String, source: String , password: String) {
        val uuid = UUID.randomUUID().toString()
        val currentTimeMillis = System.currentTimeMillis()
        val timeSecond = currentTimeMillis / 1000
        // 组成 key urlencode value 格式的字符串
        val builder = "AccessKey=" + "YOUR_ACCESS_KEY" +
                "&phone=" +
                phone +
                "&password=" +
                password +
                "&source=" +
                source +
                "&timestamp=" +
                timeSecond +
                "&nonce=" +
                uuid

        val encodeValue = MessageDigestUtils.sha1(builder)
        postEncodeValue(uuid, encodeValue, timeSecond.toString(), phone ,password, source)
    }

    /**
     *
     * @param nonce
     * @param sign
     * @param timestamp
     * @param phone
     * @param source
     */
    private fun postEncodeValue(nonce: String, sign: String, timestamp: String, phone: String, source: String) {
        // The raw response body is placed between single quotes as the second argument of
        // ResultCallBack, sent to the shared callbackID.
        StringModel.instance.getCode(nonce, sign, timestamp, phone, source)
                .enqueue(object : Callback<String> {
                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        // 获取返回 body
                        val responseBody = response.body().toString()
                        val loadUrl = "BKBridge.ResultCallBack('${callbackID}','${responseBody}')"
                        mWebView.loadUrl("javascript:$loadUrl")
                    }

                    override fun onFailure(call: Call<String>, t: Throwable) {
                        // A network failure answers with a fixed JSON error of code 10000 instead
                        // of leaving the page waiting.
                        val loadUrl = "BKBridge.ResultCallBack('${callbackID}','{\"code\":\"10000\", \"msg\":\"请求失败\"}')"
                        mWebView.loadUrl("javascript:$loadUrl")
                    }
                })
    }

    /**
     *
     * @param nonce
     * @param sign
     * @param timestamp
     * @param phone
     * @param password
     * @param source
     */
    private fun postEncodeValue(nonce: String, sign: String, timestamp: String, phone: String, password :String ,source: String) {
        // Answers the same way as the registration variant, but through getCodeLogin, which also
        // sends the password.
        StringModel.instance.getCodeLogin(nonce, sign, timestamp, phone ,password, source)
                .enqueue(object : Callback<String> {
                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        // 获取返回 body
                        val responseBody = response.body().toString()
                        val loadUrl = "BKBridge.ResultCallBack('${callbackID}','${responseBody}')"
                        mWebView.loadUrl("javascript:$loadUrl")
                    }

                    override fun onFailure(call: Call<String>, t: Throwable) {
                        val loadUrl = "BKBridge.ResultCallBack('${callbackID}','{\"code\":\"10000\", \"msg\":\"请求失败\"}')"
                        mWebView.loadUrl("javascript:$loadUrl")
                    }
                })
    }
}
