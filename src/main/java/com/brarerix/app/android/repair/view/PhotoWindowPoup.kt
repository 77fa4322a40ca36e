/*
 * Shows a full-width bottom popup with camera, photo and cancel buttons. All setup runs in the
 * constructor, and the entrance animation of the ll_popup panel starts there. Clicks on camera and
 * photo go to the caller's listener, and the popup does not dismiss itself for them. Cancel, or a
 * touch released above the panel, clears the animation and dismisses the popup.
 */
package com.brarerix.app.android.repair.view

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.brarerix.app.android.repair.R

class PhotoWindowPoup(context: Activity,myOnClick: View.OnClickListener) : PopupWindow() {

    private val context: Context = context

    private var mMenuView: View? = null

    private val myOnClick: View.OnClickListener = myOnClick


    init {
        init()
    }

    private fun init() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The layout is inflated with a null root, so the popup's own width and height below
        // decide its size.
        mMenuView = inflater.inflate(R.layout.item_popupwindows, null)

        val cameraButton = mMenuView!!.findViewById<Button>(R.id.item_popupwindows_camera)
        val photoButton = mMenuView!!.findViewById<Button>(R.id.item_popupwindows_Photo)
        val cancelButton = mMenuView!!.findViewById<Button>(R.id.item_popupwindows_cancel)
        val llPopup = mMenuView!!.findViewById<LinearLayout>(R.id.ll_popup)
        // The caller's single listener handles both buttons and must tell them apart by view id.
        cameraButton.setOnClickListener(myOnClick)
        photoButton.setOnClickListener(myOnClick)
        cancelButton.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                llPopup.clearAnimation()
                dismiss()
            }
        })
        contentView = mMenuView
        llPopup.startAnimation(AnimationUtils.loadAnimation(context, R.anim.activity_translate_in))
        width = android.app.ActionBar.LayoutParams.MATCH_PARENT
        height = android.app.ActionBar.LayoutParams.WRAP_CONTENT
        // With focusable and outside-touchable both set, touches outside the window reach
        // PopupWindow's own dismissal handling.
        isFocusable = true
        isOutsideTouchable = true
        val dw = ColorDrawable(0x0b000000)
        setBackgroundDrawable(dw)
        mMenuView!!.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // top is the panel's offset inside mMenuView, and y is measured in the same view,
                // so a touch above the panel falls in the area that dismisses the popup.
                val height = mMenuView!!.findViewById<View>(R.id.ll_popup).top
                val y = event!!.y.toInt()
                if (event.action == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        llPopup.clearAnimation()
                        dismiss()
                    }
                }
                // Every touch on the root view is consumed, including ones that do not dismiss the
                // popup.
                return true
            }

        })
    }


}
