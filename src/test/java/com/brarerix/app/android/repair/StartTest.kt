package com.brarerix.app.android.repair

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import com.brarerix.app.android.repair.ui.LoginActivity
import com.brarerix.app.android.repair.ui.MainActivity
import com.brarerix.app.android.repair.ui.WellComeActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val home = main.findViewById<WebView>(R.id.mWebView)
        assertEquals("file:///android_asset/web/views/index.html", shadowOf(home).lastLoadedUrl)
        val login = shadowOf(main).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component?.className)
        assertEquals(13, login.requestCode)
    }

    @Test
    fun noLoginWithRefreshToken() {
        RuntimeEnvironment.getApplication().getSharedPreferences("BRARERIX_APP", Context.MODE_PRIVATE)
            .edit().putString("REFRESH_TOKEN", "refresh").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = generateSequence { shadowOf(main).nextStartedActivity }.toList()
        assertNull(started.firstOrNull { it.component?.className == LoginActivity::class.java.name })
    }
}
