/*
 * Tests the page bridge the way a web page uses it through call. It covers dialogs and confirms,
 * choice lists, the top-right button, shared data, new pages and their results, sharing, the
 * loading HUD, tabs, media screens, and which pages may use the bridge at all. Most checks read
 * the last javascript: URL the WebView loaded, built by answer with callback id 7 unless another
 * is passed. home pulls the visible BaseWebFragment from MainActivity so the same calls are also
 * tried from a fragment.
 */
package com.brarerix.app.android.repair

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.JsResult
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.brarerix.app.android.repair.base.BaseWebFragment
import com.brarerix.app.android.repair.ui.ImageGalleryActivity
import com.brarerix.app.android.repair.ui.LoginActivity
import com.brarerix.app.android.repair.ui.LookActivity
import com.brarerix.app.android.repair.ui.MainActivity
import com.brarerix.app.android.repair.ui.NewWebPageActivity
import com.brarerix.app.android.repair.ui.ShowPdfActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class BridgeTest : AppTest() {
    /**
     * This is the preferences file that set_shared_data and logout are checked against, read
     * directly.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("BRARERIX_APP", Context.MODE_PRIVATE)

    /**
     * Casts to the AppCompat AlertDialog so its buttons and list can be reached.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Picks whichever fragment is visible, so after a tab switch it returns the newly shown one.
     */
    private fun home(main: MainActivity) = main.supportFragmentManager.fragments.first { it.isVisible } as BaseWebFragment

    @Test
    fun showAlertOkAnswersYes() {
        val page = page()
        call(page, "show_alert", mapOf("msg" to "保存成功"))
        // Pressing OK has to answer the page with yes.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(answer("yes"), lastUrl(page))

        var confirmed: Boolean? = null
        val webView = page.findViewById<WebView>(R.id.mWebView)
        // A page's JS confirm is shown with its message, and OK confirms the JsResult.
        shadowOf(webView).webChromeClient.onJsConfirm(webView, null, "删除吗?", JsResult { confirmed = it.result })
        assertEquals("删除吗?", latestAlert().findViewById<TextView>(android.R.id.message)!!.text)
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(true, confirmed)

        val homeView = home(main()).requireView().findViewById<WebView>(R.id.mWebView)
        val notShown = JsResult { }
        // The home fragment's client has to cancel a confirm without showing it.
        shadowOf(homeView).webChromeClient.onJsConfirm(homeView, null, "删除吗?", notShown)
        assertTrue(shadowOf(notShown).wasCancelled())
    }

    @Test
    fun onlyTheAppsOwnPagesReachTheBridge() {
        val elsewhere = Robolectric.buildActivity(NewWebPageActivity::class.java,
            Intent().putExtra("data", "https://elsewhere.example/x.html")).setup().get()
        // A page opened on another host must not be able to set the token.
        call(elsewhere, "set_shared_data", mapOf("key" to "USER_TOKEN", "value" to "stolen"))
        assertFalse(prefs.contains("USER_TOKEN"))

        val page = page()
        val webView = page.findViewById<WebView>(R.id.mWebView)
        // After the WebView starts a URL on another host, the same page has to be refused too.
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://elsewhere.example/", null)
        call(page, "set_shared_data", mapOf("key" to "USER_TOKEN", "value" to "stolen"))
        assertFalse(prefs.contains("USER_TOKEN"))

        val homeView = home(main()).requireView().findViewById<WebView>(R.id.mWebView)
        // Neither WebView may let file pages reach other files or origins, and mixed content uses
        // compatibility mode.
        for (settings in listOf(webView.settings, homeView.settings)) {
            assertFalse(settings.allowUniversalAccessFromFileURLs)
            assertFalse(settings.allowFileAccessFromFileURLs)
        }
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.settings.mixedContentMode)
    }

    @Test
    fun showShareAfterPermissionsAndShowLoginOnce() {
        val page = page()
        call(page, "show_share", null)
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A denied result must not open the share chooser.
        page.onRequestPermissionsResult(123, permissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // started drains the list, so the next check sees only later starts.
        assertFalse(started(page).any { it.action == Intent.ACTION_CHOOSER })
        page.onRequestPermissionsResult(123, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val chooser = started(page).single { it.action == Intent.ACTION_CHOOSER }
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is the asset URL of the current page.
        assertEquals("file:///android_asset/web/views/index.html", share.getStringExtra(Intent.EXTRA_TEXT))

        call(page, "show_login", null)
        // Two show_login calls have to start the login screen only once.
        call(page, "show_login", null)
        assertEquals(listOf(LoginActivity::class.java.name), startedClasses(page))
    }

    @Test
    fun showChoseAnswersChosenValueOrEmptyOnCancel() {
        val page = page()
        val choices = listOf(mapOf("key" to "维修", "value" to "repair"), mapOf("key" to "保养", "value" to "care"))
        call(page, "show_chose", choices)
        // Row 1 picks the second choice, so its value care is answered.
        latestAlert().listView.performItemClick(null, 1, 1)
        idle()
        assertEquals(answer("care"), lastUrl(page))

        // Id 8 checks that cancel answers under the new call's id.
        call(page, "show_chose", choices, "8")
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(answer("", "8"), lastUrl(page))
    }

    @Test
    fun navigationTopRightShowsButtonThatAnswers() {
        val page = page()
        call(page, "navgation_top_right", mapOf("title" to "提交"), "9")
        val button = page.findViewById<RelativeLayout>(R.id.head).findViewWithTag<TextView>("top_right")
        assertEquals("提交", button.text)
        // A bridge call with id 7 in between must not change the button's id 9.
        call(page, "get_appinfo", null)
        assertEquals(answer("""{"platform":"Android","version":"1.0.0"}"""), lastUrl(page))
        button.performClick()
        idle()
        assertEquals(answer("", "9"), lastUrl(page))
    }

    @Test
    fun setSharedDataThenGetSharedDataAndLogout() {
        val page = page()
        call(page, "set_shared_data", mapOf("key" to "USER_TOKEN", "value" to "token-1"))
        call(page, "get_shared_data", mapOf("key" to "USER_TOKEN"))
        assertEquals(answer("token-1"), lastUrl(page))

        // A value holding %20 reads back with a space.
        call(page, "set_shared_data", mapOf("key" to "encoded", "value" to "a%20b"))
        call(page, "get_shared_data", mapOf("key" to "encoded"))
        assertEquals(answer("a b"), lastUrl(page))
        call(page, "set_shared_data", mapOf("key" to "name", "value" to "O'Brien 100% a+b"))
        call(page, "get_shared_data", mapOf("key" to "name"))
        // The quote comes back escaped and % as %25, so the answer stays valid inside the quoted
        // script, while + is kept.
        assertEquals(answer("O\\'Brien 100%25 a+b"), lastUrl(page))
        val home = home(main())
        // The fragment reads the same stored value with the same escaping.
        call(home, "get_shared_data", mapOf("key" to "name"))
        assertEquals(answer("O\\'Brien 100%25 a+b"), shadowOf(home.requireView().findViewById<WebView>(R.id.mWebView)).lastLoadedUrl)

        call(page, "logout", null)
        // logout removes the token and finishes the page.
        assertFalse(prefs.contains("USER_TOKEN"))
        assertTrue(page.isFinishing)
    }

    @Test
    fun newPageThenGoBackHandsParamsToDataFromBack() {
        val opener = page()
        call(opener, "new_page", mapOf("url" to "index.html", "title" to "详情", "action" to ""))
        // new_page starts a screen for a result, carrying the title and URL.
        val started = shadowOf(opener).nextStartedActivityForResult
        val page = Robolectric.buildActivity(NewWebPageActivity::class.java, started.intent).setup().get()
        assertEquals("详情", page.findViewById<TextView>(R.id.title).text)
        // The short URL index.html opens as the bundled asset page.
        assertEquals("file:///android_asset/web/views/index.html", lastUrl(page))

        call(page, "go_back", mapOf("id" to 5))
        assertTrue(page.isFinishing)
        // Hands the finished page's result to the opener as the system would.
        shadowOf(opener).receiveResult(started.intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        idle()
        // go_back params come back to the opener through dataFromBack.
        assertEquals("""javascript:dataFromBack('{"id":5}')""", lastUrl(opener))

        val main = main()
        call(home(main), "new_page", mapOf("url" to "index.html", "title" to "详情"))
        val fromHome = shadowOf(main).nextStartedActivityForResult
        // Result code 13 with URI-encoded params is decoded before dataFromBack, giving {"id":6}
        // here.
        shadowOf(main).receiveResult(fromHome.intent, 13, Intent().putExtra("params", "%7B%22id%22%3A6%7D"))
        idle()
        val homeView = home(main).requireView().findViewById<WebView>(R.id.mWebView)
        assertEquals("""javascript:dataFromBack('{"id":6}')""", shadowOf(homeView).lastLoadedUrl)
    }

    @Test
    fun fragmentViewMadeAgainLoadsTheSamePage() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java, Intent().putExtra("data", "person.html")).setup().get()
        val fragment = BaseWebFragment()
        // Detaching and then attaching rebuilds the fragment's view, which has to reload the page
        // named by the host's data extra.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        host.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        host.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        val webView = fragment.requireView().findViewById<WebView>(R.id.mWebView)
        assertEquals("file:///android_asset/web/views/person.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun showLoadingThenRemoveLoading() {
        val page = page()
        call(page, "show_loading", null)
        val hud = ShadowDialog.getLatestDialog()
        assertTrue(hud.isShowing)
        call(page, "remove_loading", null)
        // remove_loading hides the same HUD that show_loading showed.
        assertFalse(hud.isShowing)
    }

    @Test
    fun tabsShowIndexThenPerson() {
        val main = main()
        // Each tab shows a fragment whose WebView loads its own bundled page.
        main.findViewById<TextView>(R.id.tab_user).performClick()
        val person = home(main).requireView().findViewById<WebView>(R.id.mWebView)
        assertEquals("file:///android_asset/web/views/person.html", shadowOf(person).lastLoadedUrl)
        main.findViewById<TextView>(R.id.tab_index).performClick()
        val index = home(main).requireView().findViewById<WebView>(R.id.mWebView)
        assertEquals("file:///android_asset/web/views/index.html", shadowOf(index).lastLoadedUrl)
    }

    @Test
    fun homeFragmentOpensImageListAndPdfScreens() {
        val main = main()
        val home = home(main)
        // Draining this start means each read below sees only the screen just opened.
        shadowOf(main).nextStartedActivity // the login screen
        // The params here are a bare string or list, not an object.
        call(home, "show_image", "https://service-host.example/a.png")
        assertEquals(ImageGalleryActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        call(home, "show_images", listOf("https://service-host.example/a.png"))
        assertEquals(LookActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        call(home, "show_pdf", "https://service-host.example/a.pdf")
        val pdf = shadowOf(main).nextStartedActivity
        assertEquals(ShowPdfActivity::class.java.name, pdf.component?.className)
        // The pdf screen receives the URL unchanged in the url extra.
        assertEquals("https://service-host.example/a.pdf", pdf.getStringExtra("url"))
    }
}
