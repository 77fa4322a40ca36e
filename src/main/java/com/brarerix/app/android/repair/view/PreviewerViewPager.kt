/*
 * Wraps ViewPager so that its drag interception takes effect only while isInterceptable is
 * enabled. Scroll state comes from a page-change listener. While a scroll is in progress, the view
 * defers entirely to ViewPager. When interception is switched on partway through a gesture, the
 * next intercept call replays the event as ACTION_DOWN so ViewPager starts a fresh drag baseline.
 */
package com.brarerix.app.android.repair.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class PreviewerViewPager @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) :
    ViewPager(context, attrs) {
    private var mScrollState: Int = SCROLL_STATE_IDLE
    private var isInterceptable = false
    private var isTransition = false


    init {
        addOnPageChangeListener(PageChangeListener())
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Any non-idle scroll state uses the normal ViewPager behaviour, so a settling or dragging
        // page is never cut off.
        if (mScrollState != SCROLL_STATE_IDLE) {
            return super.onInterceptTouchEvent(ev)
        }

        if (isTransition) {
            val action: Int = ev.action
            ev.action = MotionEvent.ACTION_DOWN
            super.onInterceptTouchEvent(ev)
            // The original action is restored because the same event object continues through
            // dispatch.
            ev.action = action
            isTransition = false
        }
        val action = ev.action
        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture resets interception to off until the caller enables it again.
            isInterceptable = false
        }

        var intercepted = false
        // Non-move events always reach ViewPager so it tracks down and up, while move events reach
        // it only when interception is enabled.
        if (action != MotionEvent.ACTION_MOVE) {
            intercepted = super.onInterceptTouchEvent(ev)
        } else if (isInterceptable) {
            intercepted = super.onInterceptTouchEvent(ev)
        }

        return isInterceptable && intercepted
    }

    fun isInterceptable(isInterceptable: Boolean) {
        // A transition is flagged only on a change from disabled to enabled.
        if (!this.isInterceptable && isInterceptable) {
            isTransition = true
        }
        this.isInterceptable = isInterceptable
    }

    private inner class PageChangeListener : SimpleOnPageChangeListener() {
        override fun onPageScrollStateChanged(state: Int) {
            //记录滚动状态
            mScrollState = state
        }
    }


}
