package dev.mesh.core

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.PrivateKey

/**
 * A peer's cryptographic identity: an ECDSA P-256 keypair. The [PeerId] is
 * derived from the public key.
 */
class Identity private constructor(
    private val privateKey: PrivateKey,
    val publicKey: ByteArray, // X.509 SubjectPublicKeyInfo encoding
) {
    /**
     * The id is computed once, when the identity is constructed.
     */
    val id: PeerId = PeerId.fromPublicKey(publicKey)

    fun sign(data: ByteArray): ByteArray = Crypto.sign(privateKey, data)

    /** Decrypt a [Crypto.seal]ed payload addressed to this peer; null if not ours or tampered. */
    fun open(sealed: ByteArray, aad: ByteArray): ByteArray? = Crypto.open(privateKey, publicKey, sealed, aad)

    fun serialize(): ByteArray {
        val priv = privateKey.encoded // PKCS#8
        // Layout: [2B private len][PKCS#8][2B public len][X.509 public]. Deserialize reads the
        // same order.
        return ByteBuffer.allocate(2 + priv.size + 2 + publicKey.size)
            .putShort(priv.size.toShort()).put(priv)
            .putShort(publicKey.size.toShort()).put(publicKey)
            .array()
    }

    companion object {
        fun generate(): Identity {
            val kp = Crypto.newKeyPair()
            return Identity(kp.private, kp.public.encoded)
        }

        /**
         * Restore from [serialize] output; null if the record is unreadable
         * or its keys don't belong together.
         */
        fun deserialize(bytes: ByteArray): Identity? = try {
            val bb = ByteBuffer.wrap(bytes)
            // Lengths are read unsigned; a length longer than the data throws underflow, giving
            // null.
            val priv = ByteArray(bb.short.toInt() and 0xFFFF).also(bb::get)
            val pub = ByteArray(bb.short.toInt() and 0xFFFF).also(bb::get)
            // Trailing bytes after the public key reject the record.
            if (bb.hasRemaining()) null
            else Identity(Crypto.decodePrivate(priv), pub).takeIf {
                // Sign with the restored private key and verify with the stored public key; a
                // mismatched pair yields null.
                val probe = "probe".toByteArray() // confirm key material round-trips
                Crypto.verify(pub, probe, it.sign(probe))
            }
        } catch (e: GeneralSecurityException) {
            null
        } catch (e: BufferUnderflowException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
