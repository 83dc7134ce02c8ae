/*
 * Wraps JCA primitives for P-256 keys: generation and decoding, ECDSA-SHA256 signing and
 * verification, and sender-anonymous sealing. seal makes a fresh ephemeral keypair, runs ECDH
 * against the recipient key, derives an AES key through deriveKey and hkdf bound to both encoded
 * public keys, then encrypts with AES-GCM under the caller's aad. open parses the length-prefixed
 * ephemeral key and nonce and repeats the ECDH from the recipient side. It must get the same aad
 * and the recipient's own encoded key, or the tag check fails and it returns null. One
 * SecureRandom serves key generation, nonces and signing.
 */
package dev.mesh.core

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypto {
    private const val CURVE = "secp256r1"
    private const val NONCE_LEN = 12
    private const val TAG_BITS = 128
    /**
     * Upper bound on the ephemeral key length prefix that open accepts; an X.509-encoded P-256 key
     * is 91 bytes.
     */
    private const val MAX_EPH_KEY = 200

    private val random = SecureRandom()

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also(random::nextBytes)

    fun newKeyPair(): KeyPair {
        val gen = KeyPairGenerator.getInstance("EC")
        gen.initialize(ECGenParameterSpec(CURVE), random)
        return gen.generateKeyPair()
    }

    fun decodePublic(bytes: ByteArray): PublicKey {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(bytes))
        if (key !is ECPublicKey) throw InvalidKeyException("not an EC key")
        // Only the field size is checked, so a P-384 key, for example, is rejected here.
        if (key.params.curve.field.fieldSize != 256) throw InvalidKeyException("wrong curve")
        return key
    }

    fun decodePrivate(bytes: ByteArray): PrivateKey =
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(bytes))

    fun sign(privateKey: PrivateKey, data: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").run {
            initSign(privateKey, random)
            update(data)
            sign()
        }

    fun verify(publicKey: ByteArray, data: ByteArray, signature: ByteArray): Boolean =
        try {
            Signature.getInstance("SHA256withECDSA").run {
                // A malformed key makes decodePublic throw a GeneralSecurityException, which turns
                // into false below.
                initVerify(decodePublic(publicKey))
                update(data)
                verify(signature)
            }
        } catch (e: GeneralSecurityException) {
            false
        }

    /**
     * Encrypt [plaintext] so only [recipientPublic]'s owner can read it. The
     * sender's own identity key is not involved — ephemeral ECDH means even
     * the recipient cannot learn who sent it (sender-anonymous).
     */
    fun seal(recipientPublic: ByteArray, plaintext: ByteArray, aad: ByteArray): ByteArray {
        val recipient = decodePublic(recipientPublic)
        val eph = newKeyPair()
        val ephPub = eph.public.encoded
        // The KDF info includes recipientPublic exactly as passed, so open must receive the same
        // bytes as ownPublic to derive the same key.
        val key = deriveKey(eph.private, recipient, ephPub, recipientPublic)
        val nonce = randomBytes(NONCE_LEN)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
            updateAAD(aad)
        }
        // GCM appends the 16-byte tag (TAG_BITS / 8) to the ciphertext.
        val ct = cipher.doFinal(plaintext)
        // [2B ephPub len][ephPub][12B nonce][ct+tag]
        return ByteBuffer.allocate(2 + ephPub.size + NONCE_LEN + ct.size)
            .putShort(ephPub.size.toShort())
            .put(ephPub).put(nonce).put(ct).array()
    }

    /** Decrypt a [seal]ed payload with our own private key; null if not addressed to us (or tampered). */
    fun open(privateKey: PrivateKey, ownPublic: ByteArray, sealed: ByteArray, aad: ByteArray): ByteArray? {
        return try {
            val bb = ByteBuffer.wrap(sealed)
            // The prefix is read as unsigned, so 0xFFFF becomes 65535 and fails the range check.
            val n = bb.short.toInt() and 0xFFFF
            // With n = 91, at least 91 + 12 + 16 = 119 bytes must follow the prefix; an empty
            // plaintext still passes.
            if (n !in 1..MAX_EPH_KEY || bb.remaining() < n + NONCE_LEN + TAG_BITS / 8) return null
            val ephPub = ByteArray(n).also(bb::get)
            val nonce = ByteArray(NONCE_LEN).also(bb::get)
            val ct = ByteArray(bb.remaining()).also(bb::get)
            // ECDH of our private key with the ephemeral public key gives the same secret that
            // seal got from the ephemeral private key and our public key.
            val key = deriveKey(privateKey, decodePublic(ephPub), ephPub, ownPublic)
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
                updateAAD(aad)
            }.doFinal(ct)
        } catch (e: GeneralSecurityException) {
            // A wrong recipient or altered bytes raise AEADBadTagException, a
            // GeneralSecurityException, so the result is null.
            null
        } catch (e: BufferUnderflowException) {
            null
        }
    }

    private fun deriveKey(priv: PrivateKey, otherPub: PublicKey, ephPub: ByteArray, recipientPub: ByteArray): ByteArray {
        val secret = KeyAgreement.getInstance("ECDH").run {
            init(priv)
            doPhase(otherPub, true)
            generateSecret()
        }
        return hkdf(secret, "mesh-chat-v1/seal".toByteArray() + ephPub + recipientPub)
    }

    /** Single-block HKDF-SHA256 with an all-zero salt (output 32 bytes). */
    private fun hkdf(secret: ByteArray, info: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // The first HMAC extracts a pseudorandom key from the ECDH secret, and the second expands
        // it with info.
        mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        val prk = mac.doFinal(secret)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        mac.update(info)
        // Counter byte 1 marks the single expand block; one HMAC-SHA256 output is 32 bytes, which
        // gives an AES-256 key.
        mac.update(1.toByte())
        return mac.doFinal()
    }
}
