/*
 * A started service that, once fine location is granted, asks LocationUtil for GPS updates. It
 * posts each fix's longitude and latitude as JSON to StringModel.uploadLocation along with the
 * stored user token. Updates are requested at most once per service instance and are removed in
 * onDestroy. startLocationService and stopLocationService start and stop the service.
 */
package com.brarerix.app.android.repair.service

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.alibaba.fastjson.JSON
import com.brarerix.app.android.repair.api.StringModel
import com.brarerix.app.android.repair.util.Constants
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 定位上传
 */
class LocationService : Service(), LocationListener {
    private var locationUtil: LocationUtil? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        // This is checked on every start command. A start made after permission is granted begins
        // updates, and repeated starts never register twice.
        if (locationUtil == null && granted) {
            locationUtil = LocationUtil.from(this).also { it.requestLocationUpdates(this) }
        }
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY
    }

    override fun onLocationChanged(location: Location) {
        val token = getSharedPreferences(Constants.SHARED_DATA, Context.MODE_PRIVATE).getString("USER_TOKEN", "")
        // With no token, no upload is made and the fix is dropped.
        if (token.isNullOrEmpty()) return
        val position = mapOf("longitude" to location.longitude, "latitude" to location.latitude)
        val body = JSON.toJSONString(position).toRequestBody("application/json".toMediaType())
        // Both outcomes are ignored, and the next fix sends again.
        StringModel.instance.uploadLocation(token, body).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                //上传失败, 等下一次定位
            }
        })
    }

    override fun onDestroy() {
        locationUtil?.removeUpdates(this)
        super.onDestroy()
    }

    companion object {
        fun startLocationService(context: Context) {
            context.startService(Intent(context, LocationService::class.java))
        }

        fun stopLocationService(context: Context) {
            context.stopService(Intent(context, LocationService::class.java))
        }
    }
}
