package dev.mesh.chat.features.mesh

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Mesh transport backed by Google Nearby Connections (`P2P_CLUSTER`).
 *
 * `P2P_CLUSTER` allows many-to-many links, which is exactly what a relay mesh
 * needs. Each device advertises and discovers simultaneously with its full `id`
 * as the endpoint *name*, so the id is visible during discovery. To avoid a
 * connection-initiation collision, only the device with the **lexicographically
 * larger** id initiates; the other accepts. Duplicate links to the same peer are
 * avoided by checking the remote id of every live link.
 */
class NearbyTransport(
    context: Context,
    private val localId: String,
    private val scope: CoroutineScope,
    private val callbacks: Callbacks,
    private val maxLinks: Int = 5,
) {

    interface Callbacks {
        fun onLinkUp(linkId: String)
        fun onLinkDown(linkId: String)
        fun onData(linkId: String, data: ByteArray)
        fun onError(message: String)
    }

    private val client = Nearby.getConnectionsClient(context.applicationContext)
    private val strategy = Strategy.P2P_CLUSTER

    /**
     * The value is the peer's advertised name, which is its localId.
     */
    private val discovered = ConcurrentHashMap<String, String>() // endpointId -> remote id
    private val pendingNames = ConcurrentHashMap<String, String>() // endpointId -> remote id (pre-accept)
    private val connecting = ConcurrentHashMap.newKeySet<String>()
    private val links = ConcurrentHashMap<String, String>() // endpointId -> remote id

    private var reconcileJob: Job? = null

    /** Begin advertising + discovery and a periodic pass that tops up links to
     *  already discovered endpoints. */
    fun start() {
        startAdvertising()
        startDiscovery()

        // Cancels any earlier loop, so calling start twice never leaves two loops running.
        reconcileJob?.cancel()
        reconcileJob = scope.launch {
            while (isActive) {
                delay(RECONCILE_MS)
                // Revisits endpoints skipped earlier because the cap was full or a request failed.
                discovered.keys.forEach { maybeConnect(it) }
            }
        }
    }

    /** Stop all radio activity and tear down every live link. */
    fun stop() {
        reconcileJob?.cancel()
        client.stopAdvertising()
        client.stopDiscovery()
        client.stopAllEndpoints()
        // The keys are copied before clearing, so each former link gets exactly one onLinkDown and
        // the maps are already empty when callbacks run.
        val lost = links.keys.toList()
        links.clear()
        discovered.clear(); pendingNames.clear(); connecting.clear()
        lost.forEach(callbacks::onLinkDown)
    }

    fun send(linkId: String, data: ByteArray): Boolean {
        // True means the payload was queued, not delivered. Delivery failures surface later as
        // onLinkDown.
        if (!links.containsKey(linkId)) return false
        client.sendPayload(linkId, Payload.fromBytes(data))
            .addOnFailureListener {
                // Treat a failed send as a lost link: disconnect from the
                // endpoint and drop the link edge so the mesh routes around it.
                client.disconnectFromEndpoint(linkId)
                // remove returns non-null only once, so onLinkDown fires at most once even if
                // onDisconnected races this listener.
                if (links.remove(linkId) != null) {
                    callbacks.onLinkDown(linkId)
                }
            }
        return true
    }

    private val lifecycle = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            val remoteId = info.endpointName
            // Accept only links to fresh, distinct peers; cap total fan-out.
            if (remoteId == localId || remoteId in links.values || links.size >= maxLinks) {
                client.rejectConnection(endpointId)
                connecting.remove(endpointId)
                return
            }
            // The remote id is only recorded on accept. onConnectionResult promotes an endpoint to
            // a link only when this entry exists.
            pendingNames[endpointId] = remoteId
            client.acceptConnection(endpointId, payloads)
        }

        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
            // The slot is freed whether or not the connection succeeded.
            connecting.remove(endpointId)
            val remoteId = pendingNames.remove(endpointId)
            if (result.status.isSuccess && remoteId != null) {
                links[endpointId] = remoteId
                callbacks.onLinkUp(endpointId)
            }
        }

        override fun onDisconnected(endpointId: String) {
            pendingNames.remove(endpointId)
            connecting.remove(endpointId)
            if (links.remove(endpointId) != null) callbacks.onLinkDown(endpointId)
        }
    }

    private val payloads = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            // Payloads of any other type are dropped silently.
            if (payload.type == Payload.Type.BYTES) {
                payload.asBytes()?.let { callbacks.onData(endpointId, it) }
            }
        }

        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) = Unit
    }

    private fun startAdvertising() {
        client.startAdvertising(
            localId,
            SERVICE_ID,
            lifecycle,
            AdvertisingOptions.Builder().setStrategy(strategy).build(),
        ).addOnFailureListener { e -> reportUnlessBenign("advertising", e, ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING) }
    }

    private val discovery = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            discovered[endpointId] = info.endpointName
            maybeConnect(endpointId)
        }

        override fun onEndpointLost(endpointId: String) {
            discovered.remove(endpointId)
        }
    }

    private fun startDiscovery() {
        client.startDiscovery(
            SERVICE_ID,
            discovery,
            DiscoveryOptions.Builder().setStrategy(strategy).build(),
        ).addOnFailureListener { e -> reportUnlessBenign("discovery", e, ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING) }
    }

    /** Requests a link to a discovered endpoint when this device is the initiator
     *  and a slot is free. */
    private fun maybeConnect(endpointId: String) {
        val remoteId = discovered[endpointId] ?: return
        if (remoteId == localId) return
        // Ids compare as strings by character code, so "b" initiates to "a", and "9" initiates to
        // "10". Exactly one side of each pair ever requests.
        if (localId < remoteId) return // smaller id waits for incoming
        if (links.containsKey(endpointId) || remoteId in links.values) return
        // In-flight requests count against the cap, so with maxLinks 5, three links plus two
        // pending requests block any new request.
        if (links.size + connecting.size >= maxLinks) return
        // Fails if a request is already pending, so the periodic pass and onEndpointFound never
        // both request the same endpoint.
        if (!connecting.add(endpointId)) return

        // A failed request frees its slot, so the next reconcile pass can retry.
        client.requestConnection(localId, endpointId, lifecycle)
            .addOnFailureListener { connecting.remove(endpointId) }
    }

    private fun reportUnlessBenign(what: String, e: Exception, benignCode: Int) {
        // A non-ApiException casts to null, so it never equals benignCode and is always reported.
        if ((e as? ApiException)?.statusCode != benignCode) callbacks.onError("$what: ${e.message}")
    }

    private companion object {
        const val RECONCILE_MS = 15_000L
        const val SERVICE_ID = "dev.mesh.chat.v1"
    }
}
