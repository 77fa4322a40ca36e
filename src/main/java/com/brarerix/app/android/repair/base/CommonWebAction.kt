/*
 * Bridges calls from a web page's BKBridge script to native work. Each method takes a callback id
 * and a URI-encoded JSON params string, does its work, and then answers by loading a javascript:
 * URL that calls BKBridge.ResultCallBack with that id. loadSignSecret fetches keys from the server
 * and saves them through StoreUtil. encryptValue and getSignSecret read appSecret and appKey from
 * that store, so they rely on keys saved earlier. getStore and setStore use the same store
 * directly, and the show methods start viewer activities from the context.
 */
package com.brarerix.app.android.repair.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.webkit.WebView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.brarerix.app.android.repair.MyApplication
import com.brarerix.app.android.repair.R
import com.brarerix.app.android.repair.api.StringModel
import com.brarerix.app.android.repair.secret.DesUtil
import com.brarerix.app.android.repair.secret.MD5Util
import com.brarerix.app.android.repair.secret.RSAUtil
import com.brarerix.app.android.repair.secret.RandomUtil
import com.brarerix.app.android.repair.secret.StoreUtil
import com.brarerix.app.android.repair.ui.ImageGalleryActivity
import com.brarerix.app.android.repair.ui.LookActivity
import com.brarerix.app.android.repair.ui.ShowPdfActivity
import java.net.URLDecoder
import java.security.NoSuchAlgorithmException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 把值放进 javascript: 地址里的 '...': 转义 \ ' 和换行; 地址会先按 % 解码一次, 所以 % 写成 %25
 */
fun escapeJs(value: String) = value.replace("\\", "\\\\").replace("'", "\\'")
    .replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25")

/**
 * 页面存的值可能编过码 (encodeURIComponent): 解码时 + 不当空格; 不是合法编码的值原样返回
 */
fun decodeStored(value: String) =
    try { URLDecoder.decode(value.replace("+", "%2B"), "utf-8") } catch (e: IllegalArgumentException) { value }

/**
 * toLogin and showImage cast context to Activity, so they need the object to be built with an
 * Activity.
 */
class CommonWebAction(val context: Context) : WebViewAction {

    /**
     * [StoreUtil]本地存储
     */
    private val storeUtil: StoreUtil by lazy { StoreUtil(context) }

    override fun consoleLog(webView: WebView, callbackId: String, params: String) {
        // Only logs the decoded params; the WebView and callback id go unused, so the page gets no
        // callback.
        Log.d("console_log", Uri.decode(params))
    }

    override fun loadSignSecret(webView: WebView, callbackId: String, params: String) {

        // The 10-character random string goes to DesUtil.decrypt as its second argument, and its
        // first 8 characters as the third. It must therefore be kept for the callback, and it is
        // sent to the server only RSA-encrypted.
        val random = RandomUtil.getRandomString(10)
        RSAUtil.loadPublicKey(
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCYecqLFdjfH84qyVKJ4Wl8X5Ts7+DsU79KjpIAOM0lU9gN7qhuE22XxbXZAhuhlWwDHH8gPuzBEJlc3ac54gBcmbk7Eb2fpOzlmRE2vD7fAVVDrmAx0ZqqRtNP5fyrgsIvq/kvsSFC5PLDDfRjagcaLU/g8Zc7ikEjW9fiSkk/UQIDAQAB"
        )
        val map = HashMap<String, Any>()
        val bytes = random.toByteArray()
        val encryptStr: String = Base64.encodeToString(RSAUtil.encrypt(bytes), Base64.DEFAULT)
        map["encryptionStr"] = encryptStr
        map["sysType"] = "1"
        //调用接口获取密钥对象
        val strModel = StringModel.instance
        val model = strModel.signSecret(
            JSON.toJSONString(map).toRequestBody("application/json".toMediaType())
        )
        model.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // result stays "error" unless all three checks pass: HTTP success, a non-null
                // body, and a code of "200".
                var result = "error"
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        val res: JSONObject = JSON.parseObject(body)
                        if ("200" == res.getString("code")) {
                            val content = res.getJSONObject("data").getString("content");
                            //des解密
                            val decrypted = DesUtil.decrypt(
                                content,
                                random,
                                random.substring(0, 8)
                            )
                            val data = JSON.parseObject(decrypted)
                            storeUtil.saveKeys(data);
                            result = "success"
                        }
                    }
                }
                val str = "BKBridge.ResultCallBack('$callbackId','$result')";
                // loadUrl is posted to the WebView instead of being called from the Retrofit
                // callback thread directly.
                webView.post { webView.loadUrl("javascript:$str") }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                // A network failure gives the page the same "error" result as a rejected response.
                val str = "BKBridge.ResultCallBack('$callbackId','error')";
                webView.post { webView.loadUrl("javascript:$str") }
            }
        })

    }

    /**
     * Each value in the params object is turned into a string and DES-encrypted, with appSecret as
     * the key and its first 8 characters as the third argument. For example, {"phone":"123"}
     * becomes {"phone":"<cipher>"}, with the keys unchanged.
     */
    override fun encryptValue(webView: WebView, callbackId: String, params: String) {
        val encodeParam = Uri.decode(params)
        val paramJo = JSON.parse(encodeParam) as JSONObject
        var key = storeUtil.getKey("appSecret");
        val dataJo = JSONObject()
        // map is used only for its side effect, and the list it returns is discarded.
        paramJo.entries.map {
            val text = it.value.toString()
            //des加密
            val encrypted = DesUtil.encrypt(text, key, key.substring(0, 8))
            dataJo[it.key] = encrypted;
        }
        var res = "BKBridge.ResultCallBack('$callbackId','${dataJo.toJSONString()}')";
        webView.post { webView.loadUrl("javascript:$res") }
    }

    @Throws(NoSuchAlgorithmException::class)
    override fun getSignSecret(webView: WebView, callbackId: String, params: String) {

        val encodeParam = Uri.decode(params)
        val paramJo = JSON.parse(encodeParam) as JSONObject
        val timeStamp = System.currentTimeMillis()
        val random = RandomUtil.getRandomString(10)
        val appKey = storeUtil.getKey("appKey");
        val appSecret = storeUtil.getKey("appSecret");
        // The four added fields overwrite any page key with the same name.
        paramJo["timestamp"] = timeStamp
        paramJo["random"] = random
        paramJo["appKey"] = appKey
        paramJo["appSecret"] = appSecret
        // Sorting by key gives a fixed order for the signing string. For example, {b:2,a:1} plus
        // the added fields becomes a=1&appKey=..&appSecret=..&b=2&random=..&timestamp=.. .
        val sortMapByKey = paramJo.toSortedMap();
        var sign = "";
        sortMapByKey.entries.map {
            sign += "&" + it.key + "=" + it.value.toString()
        }
        // Drops the leading &; the four added keys mean the string is never empty here.
        sign = sign.substring(1);
        val resultObj = JSONObject()
        resultObj["appKey"] = appKey;
        resultObj["timestamp"] = timeStamp;
        resultObj["random"] = random;
        // Only appKey, timestamp, random and the MD5 of the joined string are returned; appSecret
        // goes into the hash but not into the result.
        resultObj["PublicApiSign"] = MD5Util.md5(sign)
        val res = "BKBridge.ResultCallBack('$callbackId','${resultObj.toJSONString()}')";
        webView.post { webView.loadUrl("javascript:$res") }
    }

    /**
     * Hands off to MyApplication and sends no callback.
     */
    override fun toLogin(webView: WebView, callbackId: String, params: String) {
        ((context as Activity).application as MyApplication).toLogin(context as Activity)
    }


    override fun getStore(webView: WebView, callbackId: String, params: String) {

        val encodeParam = Uri.decode(params)
        // params must be a JSON array of key names, and each element is cast to String.
        val paramJa = JSON.parse(encodeParam) as JSONArray
        val dataJo = JSONObject()
        paramJa.map {
            val key = it as String;
            dataJo[key] = storeUtil.getKey(key);
        }
        // escapeJs keeps quotes, backslashes, newlines and % in stored values from breaking the
        // javascript: URL.
        var res = "BKBridge.ResultCallBack('$callbackId','${escapeJs(dataJo.toJSONString())}')";
        webView.post { webView.loadUrl("javascript:$res") }
    }

    override fun setStore(webView: WebView, callbackId: String, params: String) {

        val encodeParam = Uri.decode(params)
        val paramJo = JSON.parse(encodeParam) as JSONObject
        // Saves every key of the object; the empty reply only signals that the save has finished.
        storeUtil.saveKeys(paramJo)
        var res = "BKBridge.ResultCallBack('$callbackId','')";
        webView.post { webView.loadUrl("javascript:$res") }

    }

    /**
     * Holds no resources that need releasing.
     */
    override fun onDestroy() {
    }

    fun showImage(params: String) {
        val url = Uri.decode(params)
        val data = ArrayList<String>()
        // params is a JSON string literal, so its first and last characters, the quotes, are cut
        // off; input shorter than 2 characters would throw.
        val noQuotationsUrl = url.substring(1, url.length - 1)
        data.add(noQuotationsUrl)

        val intent = Intent(context, ImageGalleryActivity::class.java)
        intent.putExtra("BigImgUrlID", 0) //设置进入的界面加载的是第几张图
        intent.putExtra("from", 0)
        intent.putStringArrayListExtra("BigImgUrlList", data)
        context.startActivity(intent)
        (context as Activity).overridePendingTransition(R.anim.slide_down_in, R.anim.slide_none)
    }

    fun showImages(params: String) {
        val url = Uri.decode(params)
        // params is a JSON array, and each element is added through toString, so non-string
        // entries become their JSON text.
        val jsonArray = JSONObject.parseArray(url)
        val data = ArrayList<String>()
        for (i in 0 until jsonArray.size) {
            data.add(jsonArray.get(i).toString())
        }

        val intent = Intent(context, LookActivity::class.java)
        intent.putStringArrayListExtra("look", data)
        context.startActivity(intent)
    }

    fun showPdf(params: String) {
        // 页面传来的是 JSON 字符串, 去掉引号
        val url = Uri.decode(params).trim('"')
        val intent = Intent(context, ShowPdfActivity::class.java)
        intent.putExtra("url", url)
        context.startActivity(intent)
    }


}
