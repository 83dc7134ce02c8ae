package dev.mesh.core

import kotlin.math.abs

/**
 * The sans-I/O mesh engine. Owns every decision; touches no transport, no clock
 * (an injected one), no platform API. Drive it with [onLinkUp]/[onLinkDown]/[onReceive],
 * read results via the [listener].
 *
 * Thread-safe: public methods may be called from any thread. All state is
 * guarded by one internal lock, and callbacks ([MeshListener], [LinkSender])
 * execute **outside** that lock, so it is safe for a listener to call back into
 * the node.
 */
class MeshNode(
    private val identity: Identity,
    initialName: String,
    private val sender: LinkSender,
    private val listener: MeshListener = object : MeshListener {},
    private val clock: () -> Long = System::currentTimeMillis,
    private val config: MeshConfig = MeshConfig(),
) {
    val id: PeerId get() = identity.id

    @Volatile
    private var displayName: String = Names.display(initialName)

    /** Display name, safe to read from any thread. */
    val name: String get() = displayName

    // ---- state (guarded by [lock]) --------------------------------------
    private val lock = Any()
    private val links = LinkedHashMap<String, Link>()
    private val buffer = LinkedHashMap<String, Packet>() // packet id -> packet, FIFO; excesses are shed
    private val directory = LinkedHashMap<PeerId, PeerRecord>()
    // Insertion-ordered (accessOrder = false), so past config.seenCapacity the earliest-recorded
    // id is evicted, not the least recently checked one. Re-recording an existing id keeps its old
    // position. An evicted id is accepted again as new.
    private val seen: MutableMap<String, Long> = object : LinkedHashMap<String, Long>(1024, 0.75f, false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>): Boolean =
            size > config.seenCapacity
    }

    // One slot per Counter, indexed by ordinal. Adding a Counter entry sizes this automatically,
    // but stats() reads each slot by name.
    private val counters = IntArray(Counter.entries.size)

    // ---- link lifecycle --------------------------------------------------

    /** A transport established a link. Greets the neighbour and re-floods held packets. */
    fun onLinkUp(linkId: String) = act { fx ->
        if (links.containsKey(linkId)) return@act // duplicate up for a live link
        val link = Link(linkId)
        links[linkId] = link
        // Hellos carry an empty packet id, so a failed hello send un-marks nothing in the link's
        // sent set.
        fx.out += Outgoing(linkId, "", helloBytes())
        // Expire aged packets before the replay, so the new neighbour isn't handed packets its own
        // age check would drop as STALE.
        purgeExpired(clock())
        for (p in buffer.values) {
            // Replays in buffer order, oldest first. markSent skips ids this link has already
            // carried.
            if (link.markSent(p.idKey, config.linkSentCapacity)) {
                fx.out += Outgoing(linkId, p.idKey, p.encode())
            }
        }
        fx.peersChanged = true
    }

    fun onLinkDown(linkId: String) = act { fx ->
        if (links.remove(linkId) != null) fx.peersChanged = true
    }

    // ---- inbound ---------------------------------------------------------

    /**
     * A frame arrived from a neighbour. Malformed, forged, stale, duplicate,
     * and over-rate input is counted and dropped.
     */
    fun onReceive(linkId: String, data: ByteArray) = act { fx ->
        val link = links[linkId] ?: return@act
        val now = clock()
        // The rate check runs before decoding, so malformed and duplicate frames still use up the
        // link's window.
        if (!link.allow(now, config)) {
            count(Counter.RATE_LIMITED)
            return@act
        }
        val p = try {
            Packet.decode(data)
        } catch (e: PacketFormatException) {
            count(Counter.MALFORMED)
            return@act
        }
        // Duplicate gate first: a packet already seen is skipped by id alone,
        // before the signature check. Hellos are exempt.
        if (p.type != PacketType.HELLO && p.idKey in seen) {
            count(Counter.DUPLICATE)
            return@act
        }
        if (!p.verify()) {
            count(Counter.BAD_SIGNATURE)
            return@act
        }
        // Checked after verify, so only a validly signed packet carrying our own id is ignored
        // here, and it is not counted.
        if (p.senderId == id) return@act // our own packet bouncing back
        if (p.type == PacketType.HELLO) handleHello(fx, link, p, now) else handleData(fx, link, p, now)
    }

    // ---- authoring -------------------------------------------------------

    /** Change the advertised display name and tell directly-linked peers. */
    fun setName(raw: String) = act { fx ->
        displayName = Names.display(raw)
        // Built once, so every link receives identical hello bytes with one timestamp.
        val data = helloBytes()
        for (l in links.values) fx.out += Outgoing(l.id, "", data)
    }

    /** Send to everyone in mesh range. */
    fun sendBroadcast(text: String): SendResult = act { fx ->
        val clean = text.trim()
        when {
            clean.isEmpty() -> return@act SendResult.Rejected(RejectReason.EMPTY)
            clean.length > config.maxTextChars -> return@act SendResult.Rejected(RejectReason.TOO_LONG)
        }
        val now = clock()
        val body = clean.toByteArray(Charsets.UTF_8)
        val p = Packet.create(
            identity, PacketType.BROADCAST, name, null, body, config.defaultTtl, now,
        )
        originate(fx, p, text = clean, recipient = null, now = now)
    }

    /** Send privately to a directory peer; multi-hop if not directly linked. */
    fun sendPrivate(to: PeerId, text: String): SendResult = act { fx ->
        when {
            to == id -> return@act SendResult.Rejected(RejectReason.SELF)
        }
        val clean = text.trim()
        when {
            clean.isEmpty() -> return@act SendResult.Rejected(RejectReason.EMPTY)
            clean.length > config.maxTextChars -> return@act SendResult.Rejected(RejectReason.TOO_LONG)
        }
        val rec = directory[to] ?: return@act SendResult.Rejected(RejectReason.UNKNOWN_PEER)
        val now = clock()
        // The id is made here so it can be bound into the seal's associated data. The recipient
        // rebuilds aad(p.id, id), and opening fails if either the id or the recipient differs.
        val packetId = Crypto.randomBytes(Packet.ID_LEN)
        val sealed = Crypto.seal(rec.key, clean.toByteArray(Charsets.UTF_8), aad(packetId, to))
        val p = Packet.create(
            identity, PacketType.PRIVATE, name, to, sealed, config.defaultTtl, now, packetId,
        )
        originate(fx, p, text = clean, recipient = to, now = now)
    }

    // ---- read-only snapshots ---------------------------------------------

    /** The peer directory: direct links first, then most recently seen, then A→Z. */
    fun peers(): List<PeerInfo> = synchronized(lock) {
        // A link counts as direct only after its hello has set peer. Before that, peer is null.
        val direct = links.values.mapNotNull { it.peer }.toSet()
        directory.values
            .map { PeerInfo(it.id, it.name, it.lastSeen, it.id in direct, it.bidirectional) }
            .sortedWith(compareByDescending<PeerInfo> { it.isDirect }.thenByDescending { it.lastSeenMs }.thenBy { it.name })
    }

    fun linkCount(): Int = synchronized(lock) { links.size }

    fun bufferedCount(): Int = synchronized(lock) { buffer.size }

    fun stats(): MeshStats = synchronized(lock) {
        MeshStats(
            counters[Counter.MALFORMED.ordinal],
            counters[Counter.BAD_SIGNATURE.ordinal],
            counters[Counter.DUPLICATE.ordinal],
            counters[Counter.STALE.ordinal],
            counters[Counter.RATE_LIMITED.ordinal],
            counters[Counter.UNREADABLE.ordinal],
            counters[Counter.RELAYED.ordinal],
        )
    }

    // ---- internals -------------------------------------------------------

    private enum class Counter { MALFORMED, BAD_SIGNATURE, DUPLICATE, STALE, RATE_LIMITED, UNREADABLE, RELAYED }

    private class Link(val id: String) {
        var peer: PeerId? = null
        val sent = LinkedHashSet<String>() // packet ids already sent on this link
        var windowStart = Long.MIN_VALUE
        var count = 0

        /** Records [packetId] as sent; false if it had already been sent on this link. */
        fun markSent(packetId: String, capacity: Int): Boolean {
            if (!sent.add(packetId)) return false
            // Sheds the oldest id once over capacity. A shed id can be sent on this link again.
            if (sent.size > capacity) sent.remove(sent.iterator().next())
            return true
        }

        /** Fixed-window rate check. Returns true if a new packet from this link may proceed. */
        fun allow(now: Long, cfg: MeshConfig): Boolean {
            // windowStart starts at Long.MIN_VALUE so the first frame always opens
            // a window; a clock that steps backwards also starts a new one.
            if (windowStart == Long.MIN_VALUE || now - windowStart >= cfg.rateWindowMs || now < windowStart) {
                windowStart = now
                count = 0
            }
            count++
            return count <= cfg.maxPacketsPerLinkPerWindow
        }
    }

    // key is taken from first contact. Later packets refresh name and lastSeen but never replace
    // key.
    private class PeerRecord(val id: PeerId, var name: String, val key: ByteArray, var lastSeen: Long) {
        var bidirectional = false
    }

    private class Outgoing(val linkId: String, val packetId: String, val data: ByteArray)

    /**
     * Side effects produced while holding the lock. Executed by [act] only after
     * the lock is released, so [sender] and [listener] run unlocked and are safe
     * to call back into the node without deadlocking.
     */
    private class Effects {
        val out = ArrayList<Outgoing>()
        val messages = ArrayList<ChatMessage>()
        var peersChanged = false
    }

    /**
     * Runs [block] under [lock], then flushes its collected effects after the
     * lock is released. Lets the engine be re-entrant (a [listener] may call
     * back in) and thread-safe (public API callable from any thread).
     */
    private fun <T> act(block: (Effects) -> T): T {
        val fx = Effects()
        // Only block runs under the lock. Sends and listener callbacks happen in flush, unlocked.
        val result = synchronized(lock) { block(fx) }
        flush(fx)
        return result
    }

    private fun flush(fx: Effects) {
        val failed = ArrayList<Outgoing>()
        for (o in fx.out) {
            // A thrown exception counts as a failed send, so one bad link doesn't stop the
            // remaining sends or the listener callbacks.
            val ok = try {
                sender.send(o.linkId, o.data)
            } catch (e: Exception) {
                false
            }
            if (!ok) failed += o
        }
        // A failed send poisons nothing: forget the per-link "already sent" mark
        // so the packet can be re-flooded (or re-sent) on a later event, instead
        // of being silently lost to a transport that refused it. Un-mark only the
        // exact ids that failed, so an earlier successful send isn't undone.
        if (failed.isNotEmpty()) {
            synchronized(lock) {
                // The link may have gone down since the send. In that case ?. skips it.
                for (o in failed) links[o.linkId]?.sent?.remove(o.packetId)
            }
        }
        // Messages are delivered before the peers-changed callback.
        for (m in fx.messages) listener.onMessage(m)
        if (fx.peersChanged) listener.onPeersChanged()
    }

    private fun handleHello(fx: Effects, link: Link, p: Packet, now: Long) {
        link.peer = p.senderId
        touch(fx, p, now)
        fx.peersChanged = true
    }

    private fun handleData(fx: Effects, link: Link, p: Packet, now: Long) {
        // Reject timestamps too far from now in either direction.
        if (abs(now - p.timestampMs) > config.maxAgeMs) {
            count(Counter.STALE)
            return
        }
        // Recorded before relaying, so a copy looping back on another link is dropped as
        // DUPLICATE.
        seen[p.idKey] = now
        touch(fx, p, now)

        // A packet arriving with ttl 0 is still delivered here but not relayed. Each relay hop
        // lowers ttl by one.
        var forward = p.ttl > 0

        when (p.type) {
            PacketType.BROADCAST -> {
                fx.messages += ChatMessage(
                    p.idKey, p.senderId, Names.display(p.senderName), null,
                    String(p.body, Charsets.UTF_8).take(config.maxTextChars),
                    p.timestampMs, false,
                )
            }
            PacketType.PRIVATE -> {
                if (p.recipient == id) {
                    forward = false // terminate here; never relay the ciphertext
                    // These bytes must equal the sender's aad(packetId, to) exactly.
                    val plain = identity.open(p.body, aad(p.id, id))
                    if (plain == null) {
                        count(Counter.UNREADABLE) // tampered or not sealed for our key
                    } else {
                        // Only a peer holding our key could seal this: it has heard us.
                        directory[p.senderId]?.takeIf { !it.bidirectional }?.let {
                            it.bidirectional = true
                            fx.peersChanged = true
                        }
                        fx.messages += ChatMessage(
                            p.idKey, p.senderId, Names.display(p.senderName), id,
                            String(plain, Charsets.UTF_8).take(config.maxTextChars),
                            p.timestampMs, false,
                        )
                    }
                }
            }
            PacketType.HELLO -> {}
        }

        if (forward) relay(fx, p.withTtl(p.ttl - 1), except = link.id)
    }

    /** Buffers a new packet and routes or floods it to links other than the one it arrived on. */
    private fun relay(fx: Effects, p: Packet, except: String) {
        // The buffered copy holds the decremented ttl, so an onLinkUp replay sends that ttl.
        buffer[p.idKey] = p
        trimBuffer()
        count(Counter.RELAYED)
        routeOrFlood(fx, p, except)
    }

    /**
     * Records a locally-authored packet, routes/floods it, and returns the send
     * status with the local echo of the message.
     */
    private fun originate(
        fx: Effects,
        p: Packet,
        text: String,
        recipient: PeerId?,
        now: Long,
    ): SendResult {
        seen[p.idKey] = now
        buffer[p.idKey] = p
        trimBuffer()
        // A null except means a locally authored packet may go out on every link.
        val reached = routeOrFlood(fx, p, except = null)
        fx.peersChanged = false
        val msg = ChatMessage(p.idKey, id, name, recipient, text, now, true)
        return SendResult.Sent(msg, reached)
    }

    /**
     * Targeted delivery for private packets when we hold a live link to the
     * recipient (one hop); otherwise floods. Returns the number of links involved.
     */
    private fun routeOrFlood(fx: Effects, p: Packet, except: String?): Int {
        if (p.type == PacketType.PRIVATE) {
            // If two live links report the same peer, the first in link insertion order is used.
            val direct = links.values.firstOrNull { it.peer == p.recipient && it.id != except }
            if (direct != null) {
                if (direct.markSent(p.idKey, config.linkSentCapacity)) {
                    fx.out += Outgoing(direct.id, p.idKey, p.encode())
                }
                // Returns 1 even when markSent finds the packet already sent there and nothing is
                // queued.
                return 1
            }
        }
        // Broadcast (or a private with no live direct link): flood to every link
        // that hasn't yet carried this packet. The per-link "sent" set (markSent)
        // is the dedup surface, same as the onLinkUp buffer replay.
        val data = p.encode()
        var n = 0
        for (l in links.values) {
            if (l.id == except) continue
            if (l.markSent(p.idKey, config.linkSentCapacity)) {
                fx.out += Outgoing(l.id, p.idKey, data)
                n++
            }
        }
        return n
    }

    /** Records/refreshes a peer in the directory, evicting the stalest indirect peer over capacity. */
    private fun touch(fx: Effects, p: Packet, now: Long) {
        val display = Names.display(p.senderName)
        val existing = directory[p.senderId]
        if (existing == null) {
            directory[p.senderId] = PeerRecord(p.senderId, display, p.senderKey, now)
            fx.peersChanged = true
            // Eviction finds no candidate if every record has a live direct link, and the
            // directory then stays above capacity. The new record itself can be the victim if its
            // lastSeen ties for oldest.
            if (directory.size > config.directoryCapacity) evictOldestPeer()
        } else {
            existing.lastSeen = now
            if (existing.name != display) {
                existing.name = display
                fx.peersChanged = true
            }
        }
    }

    /** Drops the least-recently-seen peer that has no live direct link. */
    private fun evictOldestPeer() {
        val direct = links.values.mapNotNull { it.peer }.toSet()
        val victim = directory.values
            .filter { it.id !in direct }
            .minByOrNull { it.lastSeen } ?: return
        directory.remove(victim.id)
    }

    private fun trimBuffer() {
        while (buffer.size > config.bufferCapacity) {
            // Insertion order makes this FIFO: the earliest-buffered packet goes first.
            // Re-assigning an existing id keeps its original position.
            val it = buffer.entries.iterator()
            it.next()
            it.remove()
        }
    }

    private fun purgeExpired(now: Long) {
        // Drop by age alone (symmetric: past or future skew both expire).
        buffer.values.removeAll { abs(now - it.timestampMs) > config.maxAgeMs }
    }

    private fun helloBytes(): ByteArray =
        Packet.create(identity, PacketType.HELLO, name, null, ByteArray(0), 0, clock()).encode()

    private fun count(c: Counter) {
        counters[c.ordinal]++
    }

    // A 16-byte packet id followed by the recipient's bytes.
    private fun aad(packetId: ByteArray, recipient: PeerId): ByteArray = packetId + recipient.toBytes()
}
