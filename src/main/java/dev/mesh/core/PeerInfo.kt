package dev.mesh.core

/** A known peer; [isDirect] is true for a peer on a direct link. */
data class PeerInfo(
    val id: PeerId,
    val name: String,
    val lastSeenMs: Long,
    val isDirect: Boolean
)
