// Stand-in for the framework's PdfRenderer, a host part that doesn't run under Robolectric 4.18.1 at sdk 35
// (it dies inside the framework with NoSuchMethodError: FileDescriptor.getOwnerId$). A Robolectric shadow:
// it reads the document's page objects and first MediaBox from the file, and renders each page blank white,
// so that ShowPdfActivity's own code runs. Tests name it in @Config(shadows = ...).
package stubs

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var renderer: PdfRenderer
    private var pageCount = 0
    private var size = listOf(612, 792)

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        pageCount = Regex("/Type\\s*/Page(?!s)").findAll(text).count()
        Regex("/MediaBox\\s*\\[\\s*0\\s+0\\s+(\\d+)\\s+(\\d+)").find(text)?.let { box -> size = box.groupValues.drop(1).map { it.toInt() } }
    }

    @Implementation
    fun getPageCount() = pageCount

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        val page = Shadow.newInstance(PdfRenderer.Page::class.java,
            arrayOf<Class<*>>(PdfRenderer::class.java, Int::class.javaPrimitiveType!!), arrayOf<Any>(renderer, index))
        Shadow.extract<ShadowPage>(page).size = size
        return page
    }

    @Implementation
    fun close() {
    }

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        var size = listOf(0, 0)

        @Implementation
        fun __constructor__(renderer: PdfRenderer, index: Int) {
        }

        @Implementation
        fun getWidth() = size[0]

        @Implementation
        fun getHeight() = size[1]

        @Implementation
        fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
            destination.eraseColor(Color.WHITE)
        }

        @Implementation
        fun close() {
        }
    }
}
