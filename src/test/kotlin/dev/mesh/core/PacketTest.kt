/*
 * Tests Packet's wire format: a signed broadcast built by Packet.create is encoded, and variants
 * made by patching one byte, appending, truncating or breaking a type rule at creation must each
 * make Packet.decode throw PacketFormatException. A second test checks that only the TTL can
 * change without making verify fail.
 */
package dev.mesh.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PacketTest {
    private val identity = Identity.generate()
    private fun packet(type: PacketType = PacketType.BROADCAST, name: String = "A", to: PeerId? = null, body: String = "hi") =
        Packet.create(identity, type, name, to, body.toByteArray(), 5, 1_000L)

    /**
     * Patches a copy, so the shared good encoding stays intact for every other case in the map.
     */
    private fun ByteArray.with(index: Int, value: Int) = copyOf().also { it[index] = value.toByte() }

    @Test
    fun decodeRejectsEachMalformedForm() {
        val good = packet().encode()
        // Offsets 0, 1 and 2 hold the version, TTL and type; the rule-breaking cases come straight
        // from Packet.create, so create must not refuse them itself or the test errors before
        // decode runs.
        val malformed = mapOf(
            "version" to good.with(0, 2),
            "ttl" to good.with(1, Packet.MAX_TTL + 1),
            "type" to good.with(2, 9),
            "recipient mismatch" to packet(PacketType.PRIVATE).encode(),
            "recipient on a broadcast" to packet(to = identity.id).encode(),
            "hello with a body" to packet(PacketType.HELLO).encode(),
            "name length" to packet(name = "n".repeat(Packet.MAX_NAME_BYTES + 1)).encode(),
            // The body length's top byte, after the key, the name "A" and the recipient flag.
            "body length" to good.with(27 + 2 + identity.publicKey.size + 2 + 1 + 1, 0x7f),
            "trailing bytes" to good + 0,
            "truncated" to good.copyOf(good.size - 1),
            "too large" to ByteArray(Packet.MAX_PACKET + 1),
        )
        for ((what, bytes) in malformed) {
            assertThrows(what, PacketFormatException::class.java) { Packet.decode(bytes) }
        }
        assertEquals("hi", String(Packet.decode(good).body))
    }

    @Test
    fun onlyTheTtlMayChangeUnderTheSignature() {
        val p = packet()
        assertTrue(Packet.decode(p.withTtl(2).encode()).verify())
        val bytes = p.encode()
        // Offsets 3, 19 and the body's last byte: the id, the timestamp and the text.
        for (i in listOf(3, 19, bytes.size - p.signature.size - 3)) {
            assertFalse("byte $i", Packet.decode(bytes.with(i, bytes[i] + 1)).verify())
        }
    }
}
