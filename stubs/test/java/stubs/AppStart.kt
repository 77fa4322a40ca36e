// The start command (mvn -Pstart test) on the Android host stand-in, Robolectric: starts the backend stand-in,
// launches the manifest's launcher activity, lets the splash hand over to MainActivity and prints what a user
// would see, then each request the stand-in answered. Not a test: the normal test run leaves it out.
package stubs

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import com.brarerix.app.android.repair.R
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        AndroidHost.prepare()
        val backend = BackendStandIn()
        backend.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val splash = launch(launch)
            println("[start] launcher ${splash.localClassName} shown, waiting 2 s")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

            val main = launch(shadowOf(splash).nextStartedActivity)
            println("[start] ${main.localClassName}: home page ${page(main)}")
            val login = shadowOf(main).nextStartedActivity
            if (login != null) {
                val loginScreen = launch(login)
                val title = loginScreen.findViewById<TextView>(R.id.title).text
                println("[start] no REFRESH_TOKEN yet: ${loginScreen.localClassName} \"$title\" opened with ${page(loginScreen)}")
            }
            val end = System.currentTimeMillis() + 5_000
            while (backend.answered.size < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
            backend.answered.forEach { println("[start] backend stand-in answered: $it") }
        } finally {
            backend.shutdown()
        }
    }

    private fun launch(intent: android.content.Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun page(activity: Activity) = shadowOf(activity.findViewById<WebView>(R.id.mWebView)).lastLoadedUrl
}
