// Stand-in for the synthetic view properties that the Kotlin Android Extensions compiler plug-in generated
// for layout activity_webview; the plug-in can't run under Maven. Only the two properties BaseWebActivity
// uses, each found by its id.
package kotlinx.android.synthetic.main.activity_webview

import android.app.Activity
import android.webkit.WebView
import android.widget.ImageView
import com.brarerix.app.android.repair.R

val Activity.mWebView: WebView
    get() = findViewById(R.id.mWebView)

val Activity.add_image: ImageView
    get() = findViewById(R.id.add_image)
