/*
 * Groups a node's tunable limits with defaults and rejects out-of-range values when an instance is
 * constructed.
 */
package dev.mesh.core

/** Tunable limits of a mesh node. */
data class MeshConfig(
    val defaultTtl: Int = 8,
    val maxAgeMs: Long = 24 * 60 * 60 * 1000L,
    val seenCapacity: Int = 4096,
    val bufferCapacity: Int = 200,
    val directoryCapacity: Int = 500,
    val linkSentCapacity: Int = 512,
    val maxPacketsPerLinkPerWindow: Int = 600,
    val rateWindowMs: Long = 60_000L,
    val maxTextChars: Int = 2_000,
) {
    init {
        // A default TTL above Packet.MAX_TTL would produce packets that decode refuses.
        require(defaultTtl in 0..Packet.MAX_TTL)
        require(bufferCapacity > 0 && seenCapacity > 0 && directoryCapacity > 0)
    }
}
