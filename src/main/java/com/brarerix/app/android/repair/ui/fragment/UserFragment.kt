/*
 * Shows the bundled person.html page through the shared web fragment, setting its path before the
 * view is bound.
 */
package com.brarerix.app.android.repair.ui.fragment

import android.view.View

import com.brarerix.app.android.repair.base.BaseWebFragment

/**
 * 个人页
 */
class UserFragment : BaseWebFragment() {
    override fun onBindViewBefore(root: View?) {
        super.onBindViewBefore(root)
        path = "file:///android_asset/web/views/person.html"
    }
}
