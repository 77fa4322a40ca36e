/*
 * Splash screen that shows its layout for two seconds, then starts MainActivity. It finishes
 * itself so that Back does not return here. The delay is posted to a Handler on the main thread's
 * looper, because onCreate runs on that thread.
 */
package com.brarerix.app.android.repair.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.brarerix.app.android.repair.R

class WellComeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wellcome)
        toMainActivity()
    }

    private fun toMainActivity() {
        Handler().postDelayed({
            val intent = Intent(this@WellComeActivity, MainActivity::class.java)
            startActivity(intent)
            finish()
        }, 2000)
    }
}
