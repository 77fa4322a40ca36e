/*
 * Downloads the document at the "url" extra on a background thread into one fixed file in the
 * cache directory. It then renders each page on the UI thread as a screen-wide bitmap and stacks
 * the pages in a vertical layout. The worker only reports success or failure, and all view work
 * goes through runOnUiThread. A failed HTTP status or any exception shows a toast and closes the
 * screen. Each open overwrites the same cache file.
 */
package com.brarerix.app.android.repair.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.brarerix.app.android.repair.R
import java.io.File
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 查看 pdf: 下载到缓存目录后逐页显示
 */
class ShowPdfActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_pdf)
        findViewById<TextView>(R.id.title).text = "查看文件"
        val backFinish = findViewById<View>(R.id.back_finish)
        backFinish.visibility = View.VISIBLE
        backFinish.setOnClickListener { finish() }

        // A missing extra becomes an empty string. OkHttp rejects it with
        // IllegalArgumentException, which is caught below and reported as a failed load.
        val url = intent.getStringExtra("url") ?: ""
        val file = File(cacheDir, "show.pdf")
        thread {
            val loaded = try {
                // use closes the response whether or not the body was copied.
                OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.isSuccessful) {
                        file.outputStream().use { response.body!!.byteStream().copyTo(it) }
                    }
                    response.isSuccessful
                }
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            runOnUiThread {
                if (loaded) {
                    showPages(file)
                } else {
                    Toast.makeText(this, "文件加载失败", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    private fun showPages(file: File) {
        val pages = findViewById<LinearLayout>(R.id.pdf_pages)
        val width = resources.displayMetrics.widthPixels
        PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
            for (i in 0 until renderer.pageCount) {
                // Each page is closed before the next one opens, since PdfRenderer allows only one
                // open page at a time.
                renderer.openPage(i).use { page ->
                    val bitmap = Bitmap.createBitmap(width, width * page.height / page.width, Bitmap.Config.ARGB_8888)
                    // Pages render onto a transparent bitmap, so a white fill gives the page a
                    // paper background.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    val image = ImageView(this)
                    image.setImageBitmap(bitmap)
                    pages.addView(image)
                }
            }
        }
    }
}
