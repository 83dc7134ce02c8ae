package dev.mesh.core

/**
 * A known peer; [isDirect] is true for a peer on a direct link, [bidirectional] for one whose
 * private message sealed to our key we have opened.
 */
data class PeerInfo(
    val id: PeerId,
    val name: String,
    val lastSeenMs: Long,
    val isDirect: Boolean,
    val bidirectional: Boolean,
)
