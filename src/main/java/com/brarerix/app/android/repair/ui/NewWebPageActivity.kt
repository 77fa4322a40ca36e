/*
 * Generic web page screen built on the shared web base, titled from the optional "title" extra.
 * Its back button closes only this screen. Its home button asks the activity stack manager to
 * finish every registered activity, and this screen registers itself so it is closed along with
 * the rest.
 */
package com.brarerix.app.android.repair.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.brarerix.app.android.repair.R
import com.brarerix.app.android.repair.base.BaseWebActivity
import com.brarerix.app.android.repair.util.TActivityManager

class NewWebPageActivity : BaseWebActivity() {

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)

        val title = intent.getStringExtra("title")
        // Without the extra, the base title is left unchanged.
        title?.let {
            setTitleText(it)
        }
    }

    override fun initWidget(savedInstanceState: Bundle?) {
        super.initWidget(savedInstanceState)
        findViewById<ImageView>(R.id.back_finish).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.back_finish).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.back_home_btn).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.back_home_btn).setOnClickListener { TActivityManager.instance?.finishAllActivity() }
        TActivityManager.instance?.addActivity(this) //将活动添加的Activity栈里
    }
}
