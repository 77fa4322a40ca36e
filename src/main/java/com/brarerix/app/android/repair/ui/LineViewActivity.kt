/*
 * Shows a signature pad with three buttons: one clears the pad, one closes the screen, and one
 * saves the drawing as a PNG under the app's external "sign" directory and then closes. The caller
 * learns that a save worked only through RESULT_OK. Any other way of closing leaves the default
 * cancelled result. The image itself is reached through its fixed file name, not through the
 * result intent.
 */
package com.brarerix.app.android.repair.ui

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.github.gcacace.signaturepad.views.SignaturePad
import com.brarerix.app.android.repair.R
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class LineViewActivity : AppCompatActivity(), View.OnClickListener {
    var line: SignaturePad? = null
    var cler: Button? = null
    var finish: Button? = null
    var sure: Button? = null
    /**
     * Filled from the pad just before saveBitmap runs, because saveBitmap reads this field rather
     * than the pad.
     */
    var signatureBitmap: Bitmap? = null //手写签名图片

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_line_view)
        line = findViewById(R.id.signature_pad)
        cler = findViewById(R.id.cler)
        finish = findViewById(R.id.finish)
        sure = findViewById(R.id.sure)
        cler!!.setOnClickListener(this)
        finish!!.setOnClickListener(this)
        sure!!.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.cler -> line!!.clear()
            R.id.finish -> finish()
            R.id.sure -> {
                //保存签名到本地
                signatureBitmap = line!!.signatureBitmap
                // RESULT_OK is set only when the file was written, but the screen closes whether
                // or not saving worked.
                if (saveBitmap()) setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    /**
     * Deletes any earlier file of the same name, so each save replaces the last signature. It
     * returns false, after printing the stack trace, when the file cannot be opened or written.
     * PNG is lossless, so the quality value 90 has no effect.
     */
    private fun saveBitmap(): Boolean {
        val signDir = getExternalFilesDir("sign")
        val file = File(signDir, "qm_temp.png")
        if (file.exists()) {
            file.delete()
        }
        try {
            val out = FileOutputStream(file)
            signatureBitmap!!.compress(Bitmap.CompressFormat.PNG, 90, out)
            out.flush()
            out.close()
            return true
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }
}
