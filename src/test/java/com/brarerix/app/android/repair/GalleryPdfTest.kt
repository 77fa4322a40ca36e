/*
 * Drives the app's image gallery and PDF viewer: each test gets a page with page(), runs a named
 * action on it with call(), then builds the activity the page started from the intent Robolectric
 * recorded. Image URLs and PDF files come from the BackendStandIn rule, and the PDF tests poll
 * until the result shows. The @Config line puts ShadowPdfRenderer and its page shadow in place of
 * the platform renderer for every test in this class.
 */
package com.brarerix.app.android.repair

import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brarerix.app.android.repair.ui.ImageGalleryActivity
import com.brarerix.app.android.repair.ui.LookActivity
import com.brarerix.app.android.repair.ui.ShowPdfActivity
import com.brarerix.app.android.repair.view.PreviewerViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.BackendStandIn
import stubs.ShadowPdfRenderer

@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class])
class GalleryPdfTest : AppTest() {
    @get:Rule
    val backend = BackendStandIn()

    /**
     * A minimal PDF whose page tree holds two page objects (Count 2) with a 200 by 300 media box,
     * so the viewer should lay out exactly two page views.
     */
    private val twoPages = """%PDF-1.4
        1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj
        2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 200 300] >> endobj
        3 0 obj << /Type /Page /Parent 2 0 R >> endobj
        4 0 obj << /Type /Page /Parent 2 0 R >> endobj
        trailer << /Root 1 0 R >>
        %%EOF""".toByteArray()

    private fun gallery(intent: Intent) =
        Robolectric.buildActivity(ImageGalleryActivity::class.java, intent).setup().get()

    @Test
    fun showImagesListsThemAndTapOpensGalleryThere() {
        // Three URLs give three list items, and tapping adapter position 2 must open the gallery
        // on the third image: the zero-based ViewPager index 2 shows as the one-based indicator
        // "3/3".
        val urls = listOf("a.png", "b.png", "c.png").map { backend.url(it) }
        val page = page()
        call(page, "show_images", urls)
        val look = Robolectric.buildActivity(LookActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
        val list = look.findViewById<RecyclerView>(R.id.recyclerview)
        assertEquals(3, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()

        val shown = gallery(shadowOf(look).nextStartedActivity)
        assertEquals(2, shown.findViewById<PreviewerViewPager>(R.id.viewpager).currentItem)
        assertEquals("3/3", shown.findViewById<TextView>(R.id.indicator).text)
    }

    @Test
    fun showImageOpensGalleryAtItsImageAndTapCloses() {
        val page = page()
        call(page, "show_image", backend.url("a.png"))
        val intent = shadowOf(page).nextStartedActivity
        // The gallery reads its images from the string list extra "BigImgUrlList", and a single
        // image gives the indicator "1/1".
        assertEquals(listOf(backend.url("a.png")), intent.getStringArrayListExtra("BigImgUrlList"))
        val shown = gallery(intent)
        assertEquals("1/1", shown.findViewById<TextView>(R.id.indicator).text)
        shown.findViewById<PreviewerViewPager>(R.id.viewpager).getChildAt(0).performClick()
        assertTrue(shown.isFinishing)
    }

    @Test
    fun showPdfDownloadsAndShowsEachPage() {
        // The file is registered under doc.pdf before the page asks for it, so the backend answers
        // the download with 200.
        backend.files["doc.pdf"] = twoPages
        val page = page()
        call(page, "show_pdf", backend.url("doc.pdf"))
        val pdf = Robolectric.buildActivity(ShowPdfActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
        val pages = pdf.findViewById<LinearLayout>(R.id.pdf_pages)
        // Download and rendering finish off the test's thread, so the page count is polled rather
        // than read once.
        waitFor("pages") { pages.childCount == 2 }
        assertTrue(backend.answered.contains("GET /api/files/doc.pdf -> 200"))
    }

    @Test
    fun missingPdfToastsAndCloses() {
        val page = page()
        call(page, "show_pdf", backend.url("missing.pdf"))
        val pdf = Robolectric.buildActivity(ShowPdfActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
        // missing.pdf was never put in backend.files, so the download gets a 404, and the viewer
        // must show its load-failure toast and finish.
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "文件加载失败" }
        assertTrue(pdf.isFinishing)
    }
}
