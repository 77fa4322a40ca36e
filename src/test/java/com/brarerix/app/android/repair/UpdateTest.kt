/*
 * Checks the update flow that MainActivity starts. It asks the backend's update flag and shows a
 * dialog when the release is newer and has content. Accepting hands the APK download to
 * UpdateService. The rule here offers release 1.2.0 with a change note, and tests may replace
 * backend.release before the app asks. compareVersionRules pins how VersionUtil orders version
 * strings.
 */
package com.brarerix.app.android.repair

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Environment
import com.brarerix.app.android.repair.ui.MainActivity
import com.brarerix.app.android.repair.util.Downloader
import com.brarerix.app.android.repair.util.UpdateService
import com.brarerix.app.android.repair.util.VersionUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import stubs.BackendStandIn

class UpdateTest : AppTest() {
    private val apk = "the new release".toByteArray()

    @get:Rule
    val backend = BackendStandIn(release = BackendStandIn.Release("1.2.0", "修复若干问题", "1", apk))

    private fun checkAtStart() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Starting MainActivity is enough to trigger the check, and waiting until the backend has
        // answered the flag request keeps the dialog assertions from running too early.
        waitFor("update check") { backend.answered.any { it.startsWith("GET /api/user/v1/allow/reminder/info/flag") } }
    }

    @Test
    fun newerVersionShowsDialogAndAcceptingDownloadsTheApk() {
        checkAtStart()
        waitFor("update dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("修复若干问题", shadowOf(dialog).message)
        // Accepting calls Downloader.load with the release's download address, which starts
        // UpdateService.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(Downloader(RuntimeEnvironment.getApplication()).isLoading())

        val app = RuntimeEnvironment.getApplication()
        val download = shadowOf(app).nextStartedService
        // The service gets the APK address in the extra named "apkUlr", spelled as the app spells
        // it.
        assertEquals(backend.url("app-release.apk"), download.getStringExtra("apkUlr"))
        // External storage must read as mounted for the service to save the APK under the app's
        // external files directory "apk".
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        Robolectric.buildService(UpdateService::class.java, download).create().startCommand(0, 1)
        // isLoading turns false once the download ends, and exactly one saved file must then hold
        // the served APK bytes.
        waitFor("download") { !Downloader(app).isLoading() }
        val saved = app.getExternalFilesDir("apk")!!.listFiles()!!.single()
        assertArrayEquals(apk, saved.readBytes())
    }

    @Test
    fun sameVersionOrNoContentShowsNoDialog() {
        // A release with version 1.0.0 and empty content must show no dialog.
        backend.release = BackendStandIn.Release("1.0.0", "", "1", apk)
        checkAtStart()
        settle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        backend.release = null
        // A null release makes the flag answer carry null content. Clearing the answered log makes
        // the second checkAtStart wait for its own flag request, not the first run's.
        backend.answered.clear()
        checkAtStart()
        settle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun compareVersionRules() {
        // compareVersion is true only when the first version is strictly newer, compared part by
        // part. "1.1" beats "1.0.5" at the second part, "1.0" against "1.0.0" is not newer, and an
        // empty or null side gives false.
        assertTrue(VersionUtil.compareVersion("2.0.0", "1.9.9"))
        assertTrue(VersionUtil.compareVersion("1.1.0", "1.0.9"))
        assertTrue(VersionUtil.compareVersion("1.0.1", "1.0.0"))
        assertTrue(VersionUtil.compareVersion("1.1", "1.0.5"))
        assertFalse(VersionUtil.compareVersion("1.0", "1.0.0"))
        assertFalse(VersionUtil.compareVersion("1.0.0", "1.0.0"))
        assertFalse(VersionUtil.compareVersion("1.0.0", "1.2"))
        assertFalse(VersionUtil.compareVersion("", "1.0.0"))
        assertFalse(VersionUtil.compareVersion("1.0.0", null))
    }
}
