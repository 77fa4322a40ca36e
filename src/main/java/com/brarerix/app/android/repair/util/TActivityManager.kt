/*
 * Keeps one lazily created, process-wide list of added activities, which finishAllActivity
 * finishes and then empties.
 */
package com.brarerix.app.android.repair.util

import android.app.Activity

/**
 * Activity 栈
 */
class TActivityManager private constructor() {
    private val activities = mutableListOf<Activity>()

    fun addActivity(activity: Activity) {
        // Duplicates are kept as added.
        activities.add(activity)
    }

    fun finishAllActivity() {
        activities.forEach { it.finish() }
        // The list is cleared after finishing so later calls do not finish the same activities
        // again.
        activities.clear()
    }

    companion object {
        private var mManager: TActivityManager? = null
        val instance: TActivityManager
            get() {
                if (mManager == null) {
                    mManager = TActivityManager()
                }
                return mManager!!
            }
    }
}
