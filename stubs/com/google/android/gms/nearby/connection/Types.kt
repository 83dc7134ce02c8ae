// Stand-in for Google Nearby Connections (play-services-nearby), which no registry serves: the
// value and callback types that NearbyTransport uses, with only the members it calls.
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status

class Strategy private constructor() {
    companion object {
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

class ConnectionInfo(val endpointName: String)

class DiscoveredEndpointInfo(val endpointName: String)

class ConnectionResolution(val status: Status)

class Payload private constructor(val type: Int, private val bytes: ByteArray) {
    fun asBytes(): ByteArray? = bytes

    object Type {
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
