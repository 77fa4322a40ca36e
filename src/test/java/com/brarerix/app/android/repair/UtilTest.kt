/*
 * Pins file helpers: how FileUtil picks a suffix, how it copies a content URI into the external
 * cache, and how readFile and PhotoUtil.copyFile handle missing files and new directories. The
 * content URI test supplies a RoboCursor display name and a registered input stream through the
 * shadow content resolver.
 */
package com.brarerix.app.android.repair

import android.net.Uri
import android.provider.OpenableColumns
import com.brarerix.app.android.repair.util.FileUtil
import com.brarerix.app.android.repair.util.PhotoUtil
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor

class UtilTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun suffixRules() {
        // The text after the dot is the suffix, and a name without a dot is returned whole. A
        // trailing dot or an empty name gives "file".
        assertEquals("png", FileUtil.getSuffix("a/b.png"))
        assertEquals("noext", FileUtil.getSuffix("noext"))
        assertEquals("file", FileUtil.getSuffix("a."))
        assertEquals("file", FileUtil.getSuffix(""))
    }

    @Test
    fun contentUriIsCopiedUnderItsLastNameOnly() {
        val uri = Uri.parse("content://provider/doc/1")
        val cursor = RoboCursor()
        cursor.setColumnNames(listOf(OpenableColumns.DISPLAY_NAME))
        // The display name carries parent-directory steps, yet the copy must land directly in
        // externalCacheDir as evil.png with the stream's contents.
        cursor.setResults(arrayOf(arrayOf<Any>("../../evil.png")))
        shadowOf(app.contentResolver).setCursor(uri, cursor)
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream("data".toByteArray()))
        val file = FileUtil.uriToFileQ(app, uri)!!
        assertEquals(File(app.externalCacheDir, "evil.png"), file)
        assertEquals("data", file.readText())
    }

    @Test
    fun readFileAndCopyFile() {
        // A missing file reads as null.
        assertNull(FileUtil.readFile(File(app.cacheDir, "missing")))
        val source = File(app.cacheDir, "source.bin").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val copy = File(app.cacheDir, "new/dir/copy.bin")
        // copyFile must create the missing new/dir parents and report true.
        assertTrue(PhotoUtil.copyFile(source, copy))
        assertArrayEquals(byteArrayOf(1, 2, 3), FileUtil.readFile(copy))
    }
}
