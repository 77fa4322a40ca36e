/*
 * Login screen built on the shared web-page activity. It loads the login page, sets the screen
 * title and registers with the activity stack manager. When the screen is destroyed, the
 * application's login flag is cleared.
 */
package com.brarerix.app.android.repair.ui

import android.os.Bundle
import com.brarerix.app.android.repair.MyApplication
import com.brarerix.app.android.repair.base.BaseWebActivity
import com.brarerix.app.android.repair.util.TActivityManager

class LoginActivity : BaseWebActivity() {
    override fun initBeforeInit(savedInstanceState: Bundle?) {
        super.initBeforeInit(savedInstanceState)
        // Runs after the base call, so the page name is appended to whatever path the base has set
        // by then.
        path += "login.html"
    }

    override fun initWidget(savedInstanceState: Bundle?) {
        super.initWidget(savedInstanceState)
        setTitleText("生活舱")
        TActivityManager.instance?.addActivity(this) //将活动添加的Activity栈里
    }

    override fun onDestroy() {
        super.onDestroy()
        val myApp = application as MyApplication
        myApp.clearLoginFlag()
    }
}
