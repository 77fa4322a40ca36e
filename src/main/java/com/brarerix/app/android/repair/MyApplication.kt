/*
 * Keeps a process-wide counter so that LoginActivity is opened only once until clearLoginFlag
 * resets the counter.
 */
package com.brarerix.app.android.repair

import android.app.Activity
import android.app.Application
import android.content.Intent

import com.brarerix.app.android.repair.ui.LoginActivity

class MyApplication : Application() {
    var toLoginTimes = 0
    override fun onCreate() {
        super.onCreate()
    }

    fun toLogin(activity: Activity) {
        // Later calls only increment the counter, so repeat prompts are suppressed; the result
        // comes back with request code 13.
        if (toLoginTimes == 0) {
            activity.startActivityForResult(Intent(this, LoginActivity::class.java), 13)
        }
        toLoginTimes++
    }

    fun clearLoginFlag() {
        toLoginTimes = 0
    }
}
