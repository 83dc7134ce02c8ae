/*
 * Builds, signs, serializes and parses chat packets in one versioned binary layout. create signs
 * signedBytes, which is a domain marker followed by the field block from writeCommon. encode
 * writes the version and ttl ahead of that same block and appends the signature. decode reads the
 * layout back and checks each length against a fixed cap and the remaining input. It does not
 * check the signature, so callers must call verify. Because ttl is outside the signed bytes,
 * withTtl can change it on relay without signing again.
 */
package dev.mesh.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

/**
 * Wire packet. Encoding: fixed version byte, bounded unsigned length fields.
 * The signature covers every field except `ttl`.
 */
class Packet private constructor(
    val type: PacketType,
    val id: ByteArray,
    val ttl: Int,
    val timestampMs: Long,
    val senderKey: ByteArray,
    val senderName: String,
    val recipient: PeerId?,
    val body: ByteArray,
    val signature: ByteArray,
) {
    /**
     * String form of id, computed once. Arrays compare by reference, so equal ids only match in
     * maps or sets through a key like this.
     */
    val idKey: String = id.toHex()

    /**
     * PUBLICATION mode lets racing threads each compute the value, but all of them see the first
     * stored result.
     */
    val senderId: PeerId by lazy(LazyThreadSafetyMode.PUBLICATION) { PeerId.fromPublicKey(senderKey) }

    /**
     * Reuses the same arrays and the original signature. The signature still covers the packet
     * because ttl is not part of signedBytes.
     */
    fun withTtl(newTtl: Int): Packet =
        Packet(type, id, newTtl, timestampMs, senderKey, senderName, recipient, body, signature)

    /**
     * Rebuilds the canonical bytes from the current fields instead of keeping the bytes that were
     * signed.
     */
    fun verify(): Boolean = Crypto.verify(senderKey, signedBytes(), signature)

    /** Canonical bytes the signature covers: domain marker + all fields except ttl. */
    fun signedBytes(): ByteArray {
        val bos = ByteArrayOutputStream()
        val out = DataOutputStream(bos)
        // The domain marker goes only into the signed bytes and never onto the wire, which ties
        // signatures to this packet format.
        out.write(DOMAIN)
        writeCommon(out)
        return bos.toByteArray()
    }

    fun encode(): ByteArray {
        val bos = ByteArrayOutputStream()
        val out = DataOutputStream(bos)
        out.writeByte(VERSION)
        // ttl is written outside writeCommon so that it stays unsigned, and writeByte keeps only
        // its low 8 bits.
        out.writeByte(ttl)
        writeCommon(out)
        // The signature comes last, after the common block, with a 2-byte length prefix.
        writeShortBytes(out, signature)
        return bos.toByteArray()
    }

    /**
     * The write order here must match decode's read order: type, id, timestamp, length-prefixed
     * key and UTF-8 name, recipient flag with optional id, then the body length and body.
     */
    private fun writeCommon(out: DataOutputStream) {
        out.writeByte(type.code)
        out.write(id)
        out.writeLong(timestampMs)
        writeShortBytes(out, senderKey)
        writeShortBytes(out, senderName.toByteArray(Charsets.UTF_8))
        if (recipient != null) {
            out.writeByte(1)
            out.write(recipient.toBytes())
        } else {
            out.writeByte(0)
        }
        // The body uses a 4-byte length, while the key, name and signature use 2-byte unsigned
        // lengths.
        out.writeInt(body.size)
        out.write(body)
    }

    companion object {
        const val VERSION = 1
        const val ID_LEN = 16
        const val MAX_TTL = 16
        const val MAX_PACKET = 32 * 1024
        const val MAX_BODY = 16 * 1024
        const val MAX_NAME_BYTES = 96
        private const val MAX_KEY = 200
        private const val MAX_SIG = 80
        private val DOMAIN = "mesh-chat-v1/packet".toByteArray(Charsets.UTF_8)

        /**
         * The id defaults to ID_LEN fresh random bytes on each call unless the caller passes one.
         */
        fun create(
            identity: Identity,
            type: PacketType,
            name: String,
            recipient: PeerId?,
            body: ByteArray,
            ttl: Int,
            timestampMs: Long,
            id: ByteArray = Crypto.randomBytes(ID_LEN),
        ): Packet {
            // The empty placeholder signature has no effect, because signedBytes never includes
            // the signature field.
            val unsigned = Packet(type, id, ttl, timestampMs, identity.publicKey, name, recipient, body, ByteArray(0))
            return Packet(
                type, id, ttl, timestampMs, identity.publicKey, name, recipient, body,
                identity.sign(unsigned.signedBytes()),
            )
        }

        /** @throws PacketFormatException if the bytes are not a well-formed packet. */
        fun decode(bytes: ByteArray): Packet {
            // The size cap is checked before any parsing, so oversized input is rejected without
            // being read.
            if (bytes.size > MAX_PACKET) throw PacketFormatException("packet too large")
            return try {
                val inp = DataInputStream(ByteArrayInputStream(bytes))
                val version = inp.readUnsignedByte()
                if (version != VERSION) throw PacketFormatException("unsupported version")
                val ttl = inp.readUnsignedByte()
                // ttl is read unsigned as 0..255, and anything above MAX_TTL (16) is refused.
                if (ttl > MAX_TTL) throw PacketFormatException("ttl too large")
                val type = PacketType.fromCode(inp.readUnsignedByte())
                    ?: throw PacketFormatException("unknown type")
                val id = inp.readExact(ID_LEN)
                val timestampMs = inp.readLong()
                val senderKey = inp.readShortBytes(MAX_KEY)
                val senderName = String(inp.readShortBytes(MAX_NAME_BYTES), Charsets.UTF_8)
                if (senderKey.isEmpty()) throw PacketFormatException("empty key")
                val recipient = when (inp.readUnsignedByte()) {
                    0 -> null
                    1 -> PeerId.fromBytes(inp.readExact(ID_LEN))
                    else -> throw PacketFormatException("bad recipient flag")
                }
                // PRIVATE packets must carry a recipient and every other type must not, so this
                // comparison rejects both mismatches.
                if ((type == PacketType.PRIVATE) != (recipient != null)) {
                    throw PacketFormatException("recipient mismatch")
                }
                val bodyLen = inp.readInt()
                // A negative length fails the range check. A length larger than the bytes left,
                // such as 100 with 40 remaining, is refused before any buffer is allocated.
                if (bodyLen !in 0..MAX_BODY || bodyLen > inp.available()) {
                    throw PacketFormatException("bad body length")
                }
                if (type == PacketType.HELLO && bodyLen != 0) {
                    throw PacketFormatException("hello with body")
                }
                val body = inp.readExact(bodyLen)
                val signature = inp.readShortBytes(MAX_SIG)
                if (signature.isEmpty()) throw PacketFormatException("empty signature")
                // Any byte left after the signature makes the whole packet invalid.
                if (inp.available() != 0) throw PacketFormatException("trailing bytes")
                Packet(type, id, ttl, timestampMs, senderKey, senderName, recipient, body, signature)
            } catch (e: IOException) {
                // Short reads raise EOFException, which is an IOException. PacketFormatException
                // extends Exception rather than IOException, so the specific messages above pass
                // through unchanged.
                throw PacketFormatException("truncated packet")
            }
        }

        private fun writeShortBytes(out: DataOutputStream, data: ByteArray) {
            out.writeShort(data.size)
            out.write(data)
        }

        private fun DataInputStream.readShortBytes(max: Int): ByteArray {
            val len = readUnsignedShort()
            // Checking available() as well as max rejects lengths that run past the input, for
            // example len 50 with 10 bytes left.
            if (len > max || len > available()) throw PacketFormatException("bad field length")
            return readExact(len)
        }

        private fun DataInputStream.readExact(n: Int): ByteArray {
            val buf = ByteArray(n)
            // readFully throws EOFException when fewer than n bytes remain.
            readFully(buf)
            return buf
        }
    }
}
