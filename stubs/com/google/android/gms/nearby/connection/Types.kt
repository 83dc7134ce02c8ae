// Stand-in for Google Nearby Connections (play-services-nearby), which no registry serves: the
// value, status code and callback types that NearbyTransport uses, with only the members that it
// and the stand-in's client call.
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status

class Strategy private constructor() {
    companion object {
        /**
         * Only P2P_CLUSTER exists here; the real Strategy also offers P2P_STAR and
         * P2P_POINT_TO_POINT.
         */
        @JvmField val P2P_CLUSTER = Strategy()
    }
}

class AdvertisingOptions private constructor(val strategy: Strategy) {
    class Builder {
        private lateinit var strategy: Strategy
        fun setStrategy(strategy: Strategy): Builder = apply { this.strategy = strategy }
        fun build(): AdvertisingOptions = AdvertisingOptions(strategy)
    }
}

class DiscoveryOptions private constructor(val strategy: Strategy) {
    class Builder {
        private lateinit var strategy: Strategy
        fun setStrategy(strategy: Strategy): Builder = apply { this.strategy = strategy }
        fun build(): DiscoveryOptions = DiscoveryOptions(strategy)
    }
}

object ConnectionsStatusCodes {
    const val STATUS_OK = 0
    const val STATUS_ALREADY_ADVERTISING = 8001
    const val STATUS_ALREADY_DISCOVERING = 8002
    const val STATUS_ALREADY_CONNECTED_TO_ENDPOINT = 8003
    const val STATUS_RADIO_ERROR = 8007
    const val STATUS_CONNECTION_REJECTED = 8004
    const val STATUS_ENDPOINT_UNKNOWN = 8011
}

class ConnectionInfo(val endpointName: String)

class DiscoveredEndpointInfo(val endpointName: String)

class ConnectionResolution(val status: Status)

class Payload private constructor(val type: Int, private val bytes: ByteArray) {
    fun asBytes(): ByteArray? = bytes

    object Type {
        /**
         * BYTES is the only type here, while the real Payload also has FILE and STREAM and gives
         * each payload an id.
         */
        const val BYTES = 1
    }

    companion object {
        @JvmStatic
        fun fromBytes(bytes: ByteArray): Payload = Payload(Type.BYTES, bytes)
    }
}

class PayloadTransferUpdate private constructor()

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, result: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}
