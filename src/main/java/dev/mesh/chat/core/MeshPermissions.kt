/*
 * Maps an SDK level to the runtime permissions to request, testing thresholds from newest down so
 * each level matches exactly one branch.
 */
package dev.mesh.chat.core

import android.Manifest

/** Runtime permissions Nearby Connections needs. */
object MeshPermissions {
    fun required(sdk: Int): List<String> = when {
        sdk >= 33 -> listOf(
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.NEARBY_WIFI_DEVICES,
        )
        // Levels 31 and 32 land here; for example, sdk 32 fails the 33 check and gets the three
        // Bluetooth permissions plus fine location.
        sdk >= 31 -> listOf(
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        sdk >= 29 -> listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        else -> listOf(Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}
