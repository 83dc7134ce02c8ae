/*
 * Unit-tests MeshNode with an injected clock and a LinkSender that records frames instead of using
 * a transport. Tests pass one node's frames to another by hand with onReceive, so hellos, relays
 * and private routing happen only when a test feeds them along.
 */
package dev.mesh.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MeshNodeTest {
    /**
     * The shared clock read by every Node; tests move it to make packets stale.
     */
    private var now = 1_000_000_000L

    /** A node whose sends are kept as (link, bytes) in [frames]; [linkWorks] false makes them fail. */
    private inner class Node(name: String, config: MeshConfig = MeshConfig(), var linkWorks: Boolean = true) {
        val identity = Identity.generate()
        val frames = mutableListOf<Pair<String, ByteArray>>()
        val delivered = mutableListOf<ChatMessage>()
        val node = MeshNode(
            identity, name,
            LinkSender { linkId, data -> if (linkWorks) frames += linkId to data; linkWorks },
            object : MeshListener { override fun onMessage(message: ChatMessage) { delivered += message } },
            { now }, config,
        )

        /** Data frames sent on [linkId] (hellos left out), emptied. */
        fun sent(linkId: String): List<Packet> {
            val out = frames.filter { it.first == linkId }.map { Packet.decode(it.second) }.filter { it.type != PacketType.HELLO }
            frames.clear()
            return out
        }

        fun last(): ByteArray = frames.last().second
    }

    private fun broadcast(from: Node, text: String, ttl: Int = 5) =
        Packet.create(from.identity, PacketType.BROADCAST, from.node.name, null, text.toByteArray(), ttl, now).encode()

    @Test
    fun eachDroppedInputIsCounted() {
        val a = Node("A")
        val b = Node("B", MeshConfig(maxPacketsPerLinkPerWindow = 7))
        b.node.onLinkUp("a")
        b.node.onLinkUp("c")
        val good = broadcast(a, "hi")
        b.node.onReceive("a", good.copyOf().also { it[26]++ }) // forged timestamp
        b.node.onReceive("a", good)
        b.node.onReceive("a", good)
        b.node.onReceive("a", byteArrayOf(1, 2))
        // The clock goes back past maxAgeMs so the packet is created stale, then returns before B
        // sees it.
        now -= MeshConfig().maxAgeMs + 1
        val stale = broadcast(a, "old")
        now += MeshConfig().maxAgeMs + 1
        b.node.onReceive("a", stale)
        b.node.onReceive("a", Packet.create(a.identity, PacketType.PRIVATE, "A", b.node.id, ByteArray(60), 5, now).encode())
        // This is the seventh input on link a, the last one the limit of 7 lets through; the next
        // one is dropped.
        b.node.onReceive("a", broadcast(a, "one too many"))
        b.node.onReceive("a", broadcast(a, "dropped"))
        assertEquals(MeshStats(1, 1, 1, 1, 1, 1, 2), b.node.stats())
        assertEquals(listOf("hi", "one too many"), b.delivered.map { it.text })
    }

    @Test
    fun ttlZeroIsDeliveredButNotRelayedAndPrivateStopsAtItsRecipient() {
        val a = Node("A")
        val b = Node("B")
        b.node.onLinkUp("a")
        b.node.onLinkUp("c")
        a.node.onLinkUp("b")
        // B's first frame on link a is its hello, which A needs before it can send privately to B.
        a.node.onReceive("b", b.frames.first().second) // B's hello: A learns B's key
        b.node.onReceive("a", broadcast(a, "last hop", ttl = 0))
        b.node.onReceive("a", broadcast(a, "on", ttl = 3))
        a.node.sendPrivate(b.node.id, "тайна")
        b.node.onReceive("a", a.last())
        assertEquals(listOf("last hop", "on", "тайна"), b.delivered.map { it.text })
        // Only "on" went on, one hop lower.
        assertEquals(listOf("on" to 2), b.sent("c").map { String(it.body) to it.ttl })
    }

    @Test
    fun bufferedPacketsGoOutOnceOnEachNewLinkAndAgainAfterAFailedSend() {
        val a = Node("A", linkWorks = false)
        a.node.onLinkUp("b")
        // The send fails on the broken link, so the packet stays buffered.
        a.node.sendBroadcast("later")
        a.linkWorks = true
        // Down then up makes b a new link, and it gets the buffered packet.
        a.node.onLinkDown("b")
        // The repeated onLinkUp for b sends nothing new, so each link carries the broadcast once.
        a.node.onLinkUp("b")
        a.node.onLinkUp("b")
        a.node.onLinkUp("c")
        assertEquals(listOf("b", "c"), a.frames.filter { Packet.decode(it.second).type == PacketType.BROADCAST }.map { it.first })
    }

    @Test
    fun theStalestIndirectPeerIsEvicted() {
        val b = Node("B", MeshConfig(directoryCapacity = 2))
        val (x, y, z) = listOf(Node("X"), Node("Y"), Node("Z"))
        x.node.onLinkUp("b")
        b.node.onLinkUp("x")
        b.node.onReceive("x", x.last()) // X's hello: X is direct, and seen first
        now += 1
        // Y and Z are never linked, so their broadcasts arrive through X and B lists them as
        // indirect.
        b.node.onReceive("x", broadcast(y, "y"))
        now += 1
        b.node.onReceive("x", broadcast(z, "z"))
        // With a capacity of 2, Z's arrival evicts Y, the indirect peer seen longest ago, while
        // direct X stays.
        assertEquals(listOf("X", "Z"), b.node.peers().map { it.name })
        assertTrue(b.node.peers().first().isDirect)
        // The evicted Y is unknown again, so a private send to it is rejected.
        assertEquals(SendResult.Rejected(RejectReason.UNKNOWN_PEER), b.node.sendPrivate(y.node.id, "y"))
        assertEquals(SendResult.Rejected(RejectReason.SELF), b.node.sendPrivate(b.node.id, "b"))
    }
}
