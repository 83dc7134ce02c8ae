// Stand-in for Google Nearby Connections (play-services-nearby), which no registry serves: not the
// real library, only the members that NearbyTransport calls. See connection/ConnectionsClient.kt.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {
    /** Each call is a new device on the medium of the app's process. */
    @JvmStatic
    fun getConnectionsClient(context: Context): ConnectionsClient = ConnectionsClient(context.applicationContext)
}
