/*
 * Follows the app's start. The splash screen hands over to MainActivity after two seconds of
 * main-looper time. MainActivity then loads the bundled home page and opens LoginActivity for
 * result unless a REFRESH_TOKEN is stored. Pausing and resuming MainActivity shows whether it
 * opens the login screen again.
 */
package com.brarerix.app.android.repair

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import com.brarerix.app.android.repair.ui.LoginActivity
import com.brarerix.app.android.repair.ui.MainActivity
import com.brarerix.app.android.repair.ui.WellComeActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun splashOpensHomeAndLoginWhenNoRefreshToken() {
        val splash = Robolectric.buildActivity(WellComeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)

        val controller = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        val main = controller.get()
        val home = main.findViewById<WebView>(R.id.mWebView)
        // The home page is loaded from the app's assets, not from the network.
        assertEquals("file:///android_asset/web/views/index.html", shadowOf(home).lastLoadedUrl)
        val login = shadowOf(main).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component?.className)
        // Request code 13 is the one MainActivity uses for the login screen.
        assertEquals(13, login.requestCode)

        startedClasses(main)
        // While the login screen is still open, resuming MainActivity must not start a second one;
        // once it is destroyed, the next resume starts it again.
        controller.pause().resume()
        assertFalse(startedClasses(main).contains(LoginActivity::class.java.name)) // it is open already
        Robolectric.buildActivity(LoginActivity::class.java, login.intent).setup().destroy()
        controller.pause().resume()
        assertTrue(startedClasses(main).contains(LoginActivity::class.java.name))
    }

    @Test
    fun noLoginWithRefreshToken() {
        // With a REFRESH_TOKEN stored in the BRARERIX_APP preferences, MainActivity must open no
        // login screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("BRARERIX_APP", Context.MODE_PRIVATE)
            .edit().putString("REFRESH_TOKEN", "refresh").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(startedClasses(main).contains(LoginActivity::class.java.name))
    }
}
