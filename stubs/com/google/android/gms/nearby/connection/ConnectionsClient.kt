// Stand-in for Google Nearby Connections (play-services-nearby), which no registry serves: not the
// real library. Every client is one device on an in-process medium shared by all clients of the
// same application (on a phone, one process). Devices that advertise and discover one service id
// find each other, link when both sides accept, and carry byte payloads to each other. Callbacks
// arrive later on the main thread, never inside the caller's own call, as the real service sends
// them; the Task-returning calls return play-services Tasks. With Wi-Fi and Bluetooth both off, a
// device can neither advertise nor discover.
package com.google.android.gms.nearby.connection

import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes.STATUS_OK
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes.STATUS_RADIO_ERROR
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.WeakHashMap

class ConnectionsClient internal constructor(private val app: Context) {
    private val medium = synchronized(media) { media.getOrPut(app) { Medium() } }
    /**
     * Endpoint ids here are the device's count in its medium at creation (0001, 0002 and so on)
     * and stay fixed for the client's life, whereas the real service hands out its own generated
     * ids.
     */
    private val endpointId = synchronized(medium) { medium.devices += this; "%04d".format(medium.devices.size) }
    private val main = Handler(Looper.getMainLooper())

    private var advertising: Advertising? = null
    private var discovery: Discovery? = null
    private val connections = HashMap<String, Connection>() // the other side's endpoint id -> link

    fun startAdvertising(
        name: String,
        serviceId: String,
        callback: ConnectionLifecycleCallback,
        options: AdvertisingOptions,
    ): Task<Void?> = synchronized(medium) {
        if (advertising != null) return failure(STATUS_ALREADY_ADVERTISING)
        // Only the radios are checked here and no app permission is required, unlike the real
        // service, which fails these calls when the app lacks the permissions it needs.
        if (!radioOn()) return failure(STATUS_RADIO_ERROR)
        val ad = Advertising(name, serviceId, options.strategy, callback)
        advertising = ad
        for (d in medium.devices) d.discovery?.let { if (d !== this && it.finds(ad)) d.found(endpointId, ad, it) }
        success()
    }

    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void?> =
        synchronized(medium) {
            if (discovery != null) return failure(STATUS_ALREADY_DISCOVERING)
            if (!radioOn()) return failure(STATUS_RADIO_ERROR)
            val disc = Discovery(serviceId, options.strategy, callback)
            discovery = disc
            for (d in medium.devices) d.advertising?.let { if (d !== this && disc.finds(it)) found(d.endpointId, it, disc) }
            success()
        }

    fun stopAdvertising() = synchronized(medium) {
        val ad = advertising ?: return
        advertising = null
        for (d in medium.devices) d.discovery?.let { if (d !== this && it.finds(ad)) d.post { it.callback.onEndpointLost(endpointId) } }
    }

    fun stopDiscovery() = synchronized(medium) { discovery = null }

    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void?> =
        synchronized(medium) {
            val peer = medium.devices.firstOrNull { it.endpointId == endpointId && it !== this }
            val ad = peer?.advertising ?: return failure(STATUS_ENDPOINT_UNKNOWN)
            if (endpointId in connections) return failure(STATUS_ALREADY_CONNECTED_TO_ENDPOINT)
            val link = Connection(this, peer)
            link.lifecycles[this] = callback
            link.lifecycles[peer] = ad.callback
            connections[endpointId] = link
            peer.connections[this.endpointId] = link
            post { callback.onConnectionInitiated(endpointId, ConnectionInfo(ad.name)) }
            peer.post { ad.callback.onConnectionInitiated(this.endpointId, ConnectionInfo(name)) }
            success()
        }

    fun acceptConnection(endpointId: String, callback: PayloadCallback): Task<Void?> = synchronized(medium) {
        val link = connections[endpointId]?.takeIf { !it.connected } ?: return failure(STATUS_ENDPOINT_UNKNOWN)
        link.payloads[this] = callback
        if (link.payloads.size == 2) {
            link.connected = true
            link.resolve(STATUS_OK)
        }
        success()
    }

    fun rejectConnection(endpointId: String): Task<Void?> = synchronized(medium) {
        val link = connections[endpointId]?.takeIf { !it.connected } ?: return failure(STATUS_ENDPOINT_UNKNOWN)
        link.drop()
        link.resolve(STATUS_CONNECTION_REJECTED)
        success()
    }

    fun sendPayload(endpointId: String, payload: Payload): Task<Void?> = synchronized(medium) {
        val link = connections[endpointId]?.takeIf { it.connected } ?: return failure(STATUS_ENDPOINT_UNKNOWN)
        val peer = link.other(this)
        val receiver = link.payloads.getValue(peer)
        val copy = Payload.fromBytes(payload.asBytes()!!.copyOf())
        // Only onPayloadReceived is posted; onPayloadTransferUpdate is never called in this stub,
        // whereas the real service also reports each transfer's progress and success through it.
        peer.post { receiver.onPayloadReceived(this.endpointId, copy) }
        success()
    }

    fun disconnectFromEndpoint(endpointId: String) = synchronized(medium) {
        val link = connections[endpointId] ?: return
        link.drop()
        val peer = link.other(this)
        val callback = link.lifecycles.getValue(peer)
        if (link.connected) {
            peer.post { callback.onDisconnected(this.endpointId) }
        } else {
            peer.post { callback.onConnectionResult(this.endpointId, ConnectionResolution(Status(STATUS_CONNECTION_REJECTED))) }
        }
    }

    fun stopAllEndpoints() = synchronized(medium) { connections.keys.toList().forEach(::disconnectFromEndpoint) }

    private fun radioOn(): Boolean =
        app.getSystemService(WifiManager::class.java)?.isWifiEnabled == true ||
            app.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true

    private fun found(endpointId: String, ad: Advertising, disc: Discovery) =
        post { disc.callback.onEndpointFound(endpointId, DiscoveredEndpointInfo(ad.name)) }

    private fun post(block: () -> Unit) {
        main.post(block)
    }

    private class Medium {
        val devices = ArrayList<ConnectionsClient>()
    }

    private class Advertising(
        val name: String,
        val serviceId: String,
        val strategy: Strategy,
        val callback: ConnectionLifecycleCallback,
    )

    private class Discovery(val serviceId: String, val strategy: Strategy, val callback: EndpointDiscoveryCallback) {
        fun finds(ad: Advertising): Boolean = ad.serviceId == serviceId && ad.strategy == strategy
    }

    /** A link between two devices, pending until both have accepted. */
    private class Connection(val a: ConnectionsClient, val b: ConnectionsClient) {
        val lifecycles = HashMap<ConnectionsClient, ConnectionLifecycleCallback>()
        val payloads = HashMap<ConnectionsClient, PayloadCallback>()
        var connected = false

        fun other(side: ConnectionsClient) = if (side === a) b else a

        fun drop() {
            a.connections.remove(b.endpointId)
            b.connections.remove(a.endpointId)
        }

        fun resolve(code: Int) = lifecycles.forEach { (side, callback) ->
            side.post { callback.onConnectionResult(other(side).endpointId, ConnectionResolution(Status(code))) }
        }
    }

    private companion object {
        val media = WeakHashMap<Context, Medium>()

        fun success(): Task<Void?> = Tasks.forResult(null)
        fun failure(code: Int): Task<Void?> =
            Tasks.forException(ApiException(Status(code, if (code == STATUS_RADIO_ERROR) "radio off" else null)))
    }
}
