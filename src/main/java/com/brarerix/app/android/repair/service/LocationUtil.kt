/*
 * Wraps the system LocationManager to start and stop GPS updates for a listener and to report
 * whether GPS is enabled. from always builds it on the application context.
 */
package com.brarerix.app.android.repair.service

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager

/**
 * 系统定位
 */
class LocationUtil private constructor(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    val isGPSEnable: Boolean
        get() = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    /**
     * GPS 约每分钟一次, 调用前须已授予定位权限
     */
    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(listener: LocationListener) {
        // The minimum interval is 60000 ms and the minimum distance is 0 m, so updates are paced
        // by time only.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60 * 1000L, 0f, listener)
    }

    fun removeUpdates(listener: LocationListener) {
        locationManager.removeUpdates(listener)
    }

    companion object {
        fun from(context: Context) = LocationUtil(context.applicationContext)
    }
}
