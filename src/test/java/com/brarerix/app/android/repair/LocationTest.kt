/*
 * Checks LocationService, which MainActivity starts once its location permission request is
 * answered. The service must post GPS fixes to the backend with the user's token and stop
 * listening when it is destroyed. startFromMain replays the permission answer, asserts the service
 * was started either way, and runs it through create and one start command. The granted test
 * stores a token the backend issued before starting, since the backend only keeps positions posted
 * with a token it issued. The denied test checks that no GPS updates were requested.
 */
package com.brarerix.app.android.repair

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import com.brarerix.app.android.repair.service.LocationService
import com.brarerix.app.android.repair.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.BackendStandIn

class LocationTest : AppTest() {
    @get:Rule
    val backend = BackendStandIn()

    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** MainActivity gets the answer to its location permission request; the service it starts runs. */
    private fun startFromMain(granted: Boolean): ServiceController<LocationService> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The shadow permission is granted before the result is delivered, because the result
        // array alone doesn't change what a permission check returns under Robolectric.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        main.onRequestPermissionsResult(123, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(result))
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationService::class.java.name, started.component?.className)
        // Flags 0 and start id 1 make this a first plain start of the service.
        return Robolectric.buildService(LocationService::class.java, started).create().startCommand(0, 1)
    }

    @Test
    fun grantedPermissionUploadsPositionsWithTokenUntilStopped() {
        val token = backend.login("13800000000", "secret1")!!
        app.getSharedPreferences("BRARERIX_APP", Context.MODE_PRIVATE).edit().putString("USER_TOKEN", token).commit()
        val service = startFromMain(true)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.23
            longitude = 121.47
            time = System.currentTimeMillis()
        })
        // The backend files each post under its Authorization token, so one entry under this token
        // proves the upload carried it.
        waitFor("position upload") { backend.positions[token]?.size == 1 }
        val position = backend.positions[token]!![0]
        assertEquals(121.47, position.getDoubleValue("longitude"), 1e-9)
        assertEquals(31.23, position.getDoubleValue("latitude"), 1e-9)

        service.destroy()
        idle()
        // After destroy no GPS request may remain registered, which shows the service removed its
        // listener.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun withoutPermissionNothingIsAskedFor() {
        startFromMain(false)
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }
}
