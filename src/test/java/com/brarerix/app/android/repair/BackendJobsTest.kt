/*
 * Tests bridge calls that reach the backend rule: photo and signature uploads, login codes, the
 * sign secret and dialing. Each test checks the result answered to the page against what the
 * backend recorded in files, tokens and answered. takePicture replays the call, permission grant,
 * popup choice and started activity in that order. Uploads answer asynchronously, so most tests
 * poll with waitFor.
 */
package com.brarerix.app.android.repair

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import com.alibaba.fastjson.JSON
import com.brarerix.app.android.repair.base.BaseWebActivity
import com.brarerix.app.android.repair.secret.StoreUtil
import com.brarerix.app.android.repair.ui.LineViewActivity
import com.brarerix.app.android.repair.ui.LoginActivity
import com.brarerix.app.android.repair.ui.MainActivity
import com.brarerix.app.android.repair.ui.NewWebPageActivity
import com.github.gcacace.signaturepad.views.SignaturePad
import java.io.ByteArrayInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.BackendStandIn

class BackendJobsTest : AppTest() {
    @get:Rule
    val backend = BackendStandIn()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are the bytes every picked or captured image carries, compared with what the backend
     * stored.
     */
    private val picked = "picked image".toByteArray()

    /**
     * commit writes synchronously, so the token is in place before the page starts.
     */
    private fun setUserToken(token: String) =
        app.getSharedPreferences("BRARERIX_APP", Context.MODE_PRIVATE).edit().putString("USER_TOKEN", token).commit()

    /** take_picture as a page calls it, then the user grants and chooses the camera or the album. */
    private fun takePicture(page: BaseWebActivity, params: Map<String, Any>, choice: Int): Intent {
        call(page, "take_picture", params)
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        // Grants both on the shadow and through the callback, so a page that rechecks its
        // permissions finds them granted.
        shadowOf(app).grantPermissions(*permissions)
        page.onRequestPermissionsResult(123, permissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        // choice is a view id in the popup: the camera item or the album item.
        shadowOf(app).latestPopupWindow.contentView.findViewById<android.view.View>(choice).performClick()
        return shadowOf(page).nextStartedActivityForResult.intent
    }

    /** take_picture from the album: the user picks an image. */
    private fun takePictureFromAlbum(page: BaseWebActivity, params: Map<String, Any>) {
        val pick = takePicture(page, params, R.id.item_popupwindows_Photo)
        assertEquals(Intent.ACTION_PICK, pick.action)
        val image = Uri.parse("content://media/external/images/media/1")
        shadowOf(app.contentResolver).registerInputStream(image, ByteArrayInputStream(picked))
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, Intent().setData(image))
    }

    @Test
    fun cameraPhotoUploadsAfterThePageIsMadeAgain() {
        // The controller is kept so the activity can be recreated while the camera is out.
        val controller = Robolectric.buildActivity(NewWebPageActivity::class.java, Intent().putExtra("data", "index.html")).setup()
        val capture = takePicture(controller.get(), mapOf("take" to true), R.id.item_popupwindows_camera)
        val photo = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The stream is registered under the setRequireOriginal form of the output uri, which is
        // the form the upload has to read.
        shadowOf(app.contentResolver).registerInputStream(MediaStore.setRequireOriginal(photo), ByteArrayInputStream(picked))
        // recreate destroys and rebuilds the activity, so the upload has to work from state that
        // survives it.
        val page = controller.recreate().get()
        // Request code 23 arrives with a null intent, so the photo is known only from the output
        // uri.
        shadowOf(page).callOnActivityResult(23, Activity.RESULT_OK, null)
        waitFor("upload answer") { lastUrl(page)!!.contains("/api/files/") }
        // The answered URL ends with the id under which the backend stored the bytes.
        assertArrayEquals(picked, backend.files[result(page).substringAfterLast('/')])
    }

    @Test
    fun takePictureWithTokenAnswersTempUrl() {
        setUserToken(backend.login("13800000000", "secret1")!!)
        val page = page()
        takePictureFromAlbum(page, mapOf("needToken" to true))
        waitFor("upload answer") { lastUrl(page)!!.contains("/api/files/") }
        val tempUrl = result(page)
        assertArrayEquals(picked, backend.files[tempUrl.substringAfterLast('/')])
        // A needToken upload has to go to the file upload path and be recorded as answered with 0.
        assertTrue(backend.answered.contains("POST /api/file/upload/file -> 0"))
    }

    @Test
    fun takePictureWithoutTokenAndYjcAnswersFullData() {
        val page = page()
        // Without needToken and with yjc, the whole data object is expected as the result, sent
        // through the service-file path.
        takePictureFromAlbum(page, mapOf("yjc" to true))
        waitFor("upload answer") { lastUrl(page)!!.contains("tempUrl") }
        val data = JSON.parseObject(result(page))
        assertEquals(picked.size, data.getIntValue("size"))
        assertTrue(backend.answered.contains("POST /api/service-file/upload/file -> 0"))
    }

    @Test
    fun refusedUploadRetriesOldUploadOnceThenShowsMessage() {
        // This is a token the backend never issued, so uploads are refused with 401.
        setUserToken("not issued")
        val page = page()
        takePictureFromAlbum(page, mapOf("needToken" to true))
        waitFor("refusal dialog") { ShadowAlertDialog.getLatestDialog()?.isShowing == true }
        // Exactly two 401s are expected, the first try and one retry, before the dialog shows.
        assertEquals(2, backend.answered.count { it == "POST /api/file/upload/file -> 401" })
    }

    @Test
    fun writingSignUploadsThePngAndAnswers() {
        val page = page()
        call(page, "writing_sign", null)
        val sign = shadowOf(page).nextStartedActivityForResult
        val pad = Robolectric.buildActivity(LineViewActivity::class.java, sign.intent).setup().get()
        val signaturePad = pad.findViewById<SignaturePad>(R.id.signature_pad)
        val now = SystemClock.uptimeMillis()
        // Four touch events 20 ms apart, from (10,10) to (150,150), draw a stroke so the pad has
        // something to save.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 120f, MotionEvent.ACTION_UP to 150f)
            .forEachIndexed { i, (action, xy) -> signaturePad.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20L, action, xy, xy, 0)) }
        pad.findViewById<android.view.View>(R.id.sure).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(pad).resultCode)
        shadowOf(page).receiveResult(sign.intent, Activity.RESULT_OK, null)
        waitFor("upload answer") { lastUrl(page)!!.contains("/api/files/") }
        val png = backend.files[result(page).substringAfterLast('/')]!!
        // PNG files begin with one byte followed by the letters PNG.
        assertEquals("PNG", String(png, 1, 3))
    }

    @Test
    fun getCodeIsSignedAndLoginChecksPassword() {
        val page = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        call(page, "get_code", mapOf("type" to "reg", "phone" to "13800000000", "source" to "app"))
        waitFor("code answer") { lastUrl(page)!!.contains("code") }
        // type reg asks for a code, which is answered with code 200.
        assertEquals("200", JSON.parseObject(result(page)).getString("code"))

        call(page, "get_code", mapOf("type" to "login", "phone" to "13800000000", "password" to "secret1", "source" to "app"))
        waitFor("login answer") { lastUrl(page)!!.contains("userToken") }
        val token = JSON.parseObject(result(page)).getJSONObject("data").getString("userToken")
        // A correct password yields a userToken that the backend issued.
        assertTrue(backend.tokens.containsKey(token))

        call(page, "get_code", mapOf("type" to "login", "phone" to "13800000000", "password" to "wrong", "source" to "app"))
        // Waits until the answer no longer holds a token, then expects code 401.
        waitFor("refusal") { !lastUrl(page)!!.contains("userToken") }
        assertEquals("401", JSON.parseObject(result(page)).getString("code"))
    }

    @Test
    fun refusedSignSecretAnswersErrorAndStoresNoKeys() {
        val page = page()
        call(page, "load_sign_secret", null)
        // A refused sign secret answers the page with error.
        waitFor("sign secret answer") { lastUrl(page) == answer("error") }

        // The log is cleared so the wait below sees only the main screen's own key request.
        backend.answered.clear()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("key loading") { backend.answered.any { it.contains("sign/secret") } }
        // settle lets any late answer arrive before checking that no appKey was stored.
        settle()
        assertEquals("", StoreUtil(app).getKey("appKey"))
    }

    @Test
    fun takePhoneDials() {
        val page = page()
        // take_phone opens the dialer with a tel: uri without placing the call, and answers empty.
        call(page, "take_phone", mapOf("phone" to "10086"))
        val dial = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:10086", dial.dataString)
        assertEquals(answer(""), lastUrl(page))
    }
}
