/*
 * Shows the bundled index.html page through the shared web fragment, gives its content area a
 * white background, and calls webGetToken each time the fragment starts.
 */
package com.brarerix.app.android.repair.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import com.brarerix.app.android.repair.R
import com.brarerix.app.android.repair.base.BaseWebFragment

/**
 * 首页
 */
class IndexFragment : BaseWebFragment() {
    override fun onBindViewBefore(root: View?) {
        super.onBindViewBefore(root)
        path = "file:///android_asset/web/views/index.html"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getView() is non-null here because onViewCreated runs after the view exists.
        getView()!!.findViewById<LinearLayout>(R.id.llContent).setBackgroundColor(Color.WHITE)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including each return to this fragment, not only on the first.
        webGetToken()
    }
}
