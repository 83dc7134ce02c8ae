/*
 * Hex-encodes bytes in lowercase, two characters per byte, and computes SHA-256 digests.
 */
package dev.mesh.core

import java.security.MessageDigest

private const val HEX = "0123456789abcdef"

fun ByteArray.toHex(): String = buildString(size * 2) {
    for (b in this@toHex) {
        // Masking maps signed bytes to 0..255, so -1 gives "ff".
        val v = b.toInt() and 0xff
        append(HEX[v ushr 4]).append(HEX[v and 0xf])
    }
}

fun sha256(data: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").digest(data)
