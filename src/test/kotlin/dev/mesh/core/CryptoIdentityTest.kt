/*
 * Checks that sealed data opens only with the right identity and the same associated data. It also
 * checks that an identity restores from serialize output only when the bytes are complete and
 * consistent.
 */
package dev.mesh.core

import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CryptoIdentityTest {
    private val alice = Identity.generate()
    private val bob = Identity.generate()

    @Test
    fun openReturnsNullForAnotherKeyOtherAadOrCutInput() {
        val sealed = Crypto.seal(alice.publicKey, "тайна".toByteArray(), byteArrayOf(1))
        assertArrayEquals("тайна".toByteArray(), alice.open(sealed, byteArrayOf(1)))
        assertNull(bob.open(sealed, byteArrayOf(1)))
        assertNull(alice.open(sealed, byteArrayOf(2)))
        assertNull(alice.open(sealed.copyOf(sealed.size - 1), byteArrayOf(1)))
        assertNull(alice.open(sealed.copyOf(40), byteArrayOf(1)))
    }

    @Test
    fun serializedIdentityRestoresOnlyWhole() {
        val bytes = alice.serialize()
        assertEquals(alice.id, Identity.deserialize(bytes)?.id)
        assertNull(Identity.deserialize(bytes + 0))
        // The layout read here is a 2-byte length followed by the private key, and this copy keeps
        // just those key bytes.
        val private = bytes.copyOfRange(2, 2 + ByteBuffer.wrap(bytes).short)
        // Rebuilds the same layout with Bob's public key after Alice's private key, which
        // deserialize must refuse as a mismatch.
        val mismatched = ByteBuffer.allocate(4 + private.size + bob.publicKey.size)
            .putShort(private.size.toShort()).put(private)
            .putShort(bob.publicKey.size.toShort()).put(bob.publicKey).array()
        assertNull(Identity.deserialize(mismatched))
    }
}
