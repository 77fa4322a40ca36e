package com.brarerix.app.android.repair

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import com.alibaba.fastjson.JSON
import com.brarerix.app.android.repair.base.BaseWebActivity
import com.brarerix.app.android.repair.base.BaseWebFragment
import com.brarerix.app.android.repair.ui.NewWebPageActivity
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidHost
import stubs.BackendStandIn

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /** In every Robolectric sandbox, before the app's first request. */
    @Before
    fun prepareHost() {
        AndroidHost.prepare()
        BackendStandIn.trustItsCertificate()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        idle()
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            idle()
        }
    }

    /** Gives the app half a second to take answers that are on their way, for checks that nothing happened. */
    fun settle() = repeat(25) {
        Thread.sleep(20)
        idle()
    }

    /** Calls the bridge as bridge.js does: the params as JSON, then URI-encoded. */
    fun call(page: Any, name: String, params: Any?, callbackId: String = "7") {
        val json = Uri.encode(JSON.toJSONString(params))
        if (page is BaseWebActivity) page.JsBridge(name, callbackId, json)
        else (page as BaseWebFragment).JsBridge(name, callbackId, json)
        idle()
    }

    fun lastUrl(activity: Activity): String? = shadowOf(activity.findViewById<WebView>(R.id.mWebView)).lastLoadedUrl

    fun answer(result: String, callbackId: String = "7") = "javascript:BKBridge.ResultCallBack('$callbackId','$result')"

    /** The result that the last answer to the page carried. */
    fun result(activity: Activity) = lastUrl(activity)!!.substringAfter("','").removeSuffix("')")

    /** The activities started since the last look, and their classes. */
    fun started(activity: Activity) = generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    fun startedClasses(activity: Activity) = started(activity).map { it.component?.className }

    /** A bridge page, as new_page opens one. */
    fun page(): NewWebPageActivity =
        Robolectric.buildActivity(NewWebPageActivity::class.java, Intent().putExtra("data", "index.html")).setup().get()
}
