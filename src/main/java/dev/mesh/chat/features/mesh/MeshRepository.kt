/*
 * Wires one lazily built MeshNode to a NearbyTransport and republishes their events as StateFlows.
 * Transport callbacks feed link and data events into the node. The node sends back through a
 * LinkSender that reads the current transport, and it reports messages and peer changes through
 * its listener. start creates the transport on its first call and reuses it afterwards. stop only
 * stops it, so the node, its buffer and the message list survive.
 */
package dev.mesh.chat.features.mesh

import android.content.Context
import dev.mesh.core.ChatMessage
import dev.mesh.core.LinkSender
import dev.mesh.core.MeshListener
import dev.mesh.core.MeshNode
import dev.mesh.core.PeerId
import dev.mesh.core.PeerInfo
import dev.mesh.core.SendResult
import dev.mesh.core.TransportState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Joins the mesh engine to the Nearby transport and exposes what the chat screen reads. */
class MeshRepository(
    private val context: Context,
    private val storage: IdentityStorage,
    private val scope: CoroutineScope,
) {
    /**
     * Only a transport error sets Failed, and each start overwrites it with Running, which is how
     * a retry clears a failure.
     */
    private val _state = MutableStateFlow<TransportState>(TransportState.Stopped)
    val state: StateFlow<TransportState> = _state.asStateFlow()
    private val _ownName = MutableStateFlow("")
    val ownName: StateFlow<String> = _ownName.asStateFlow()

    /** Oldest first. */
    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()
    private val _peers = MutableStateFlow<List<PeerInfo>>(emptyList())
    val peers: StateFlow<List<PeerInfo>> = _peers.asStateFlow()
    private val _directLinks = MutableStateFlow(0)
    val directLinks: StateFlow<Int> = _directLinks.asStateFlow()

    /**
     * Read by the node's LinkSender and written by start; while it is null, every send reports
     * false.
     */
    @Volatile
    private var transport: NearbyTransport? = null

    /** One node for the process: its buffer and directory outlive stop and start. */
    private val node: MeshNode by lazy {
        MeshNode(
            storage.loadIdentity(),
            storage.name,
            LinkSender { linkId, data -> transport?.send(linkId, data) == true },
            object : MeshListener {
                // Appends without sorting, so arrival order is interleaved with the sent messages
                // that send appends.
                override fun onMessage(message: ChatMessage) = _messages.update { it + message }

                // Re-reads the whole peer list and link count from node on every change, rather
                // than patching the old values.
                override fun onPeersChanged() {
                    _peers.value = node.peers()
                    _directLinks.value = node.linkCount()
                }
            },
        )
    }

    private val callbacks = object : NearbyTransport.Callbacks {
        override fun onLinkUp(linkId: String) = node.onLinkUp(linkId)
        override fun onLinkDown(linkId: String) = node.onLinkDown(linkId)
        override fun onData(linkId: String, data: ByteArray) = node.onReceive(linkId, data)
        override fun onError(message: String) { _state.value = TransportState.Failed(message) }
    }

    fun start() {
        // Builds the transport only on the first start and keeps it afterwards; touching node here
        // also builds the node, loading or generating the identity.
        val t = transport ?: NearbyTransport(context, node.id.hex, scope, callbacks).also { transport = it }
        _ownName.value = node.name
        _state.value = TransportState.Running
        // Running is set before t.start(), so an error reported during or after start leaves
        // Failed as the last value.
        t.start()
    }

    /** Tears every link down; harmless before any start. */
    fun stop() {
        transport?.stop()
        _state.value = TransportState.Stopped
    }

    /** Broadcast when [to] is null; a sent message is added to [messages]. */
    fun send(text: String, to: PeerId?): SendResult {
        // Only a Sent result is appended; a rejected send leaves messages unchanged.
        val result = if (to == null) node.sendBroadcast(text) else node.sendPrivate(to, text)
        if (result is SendResult.Sent) _messages.update { it + result.message }
        return result
    }

    fun rename(name: String) {
        node.setName(name)
        // Stores node.name rather than the argument, so whatever the node makes of the name is
        // what persists and what the header shows.
        storage.name = node.name
        _ownName.value = node.name
    }
}
