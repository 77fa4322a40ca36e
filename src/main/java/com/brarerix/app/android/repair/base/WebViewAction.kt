/*
 * Lists the native actions a web page can call through the bridge. Each action except onDestroy
 * takes the WebView to answer on, the page's callback id, and its encoded params string.
 */
package com.brarerix.app.android.repair.base

import android.webkit.WebView
import java.security.NoSuchAlgorithmException

interface WebViewAction {

    /**
     * 跳转到登录页面
     */
    fun toLogin(webView: WebView, callbackId: String, params: String)

    /**
     * 设置本地数据
     */
    fun setStore(webView: WebView, callbackId: String, params: String)

    /**
     * 获取本地数据
     */
    fun getStore(webView: WebView, callbackId: String, params: String)

    /**
     * Fetches and stores the keys that encryptValue and getSignSecret later read.
     */
    fun loadSignSecret(webView: WebView, callbackId: String, params: String)

    fun encryptValue(webView: WebView, callbackId: String, params: String)

    @Throws(NoSuchAlgorithmException::class)
    fun getSignSecret(webView: WebView, callbackId: String, params: String)

    /**
     * js日志输出
     */
    fun consoleLog(webView: WebView, callbackId: String, params: String)

    /**
     * 销毁时回调
     */
    fun onDestroy()

}
