package dev.mesh.core

/** One chat message as one user's device saw it. */
data class ChatMessage(
    val id: String,
    val from: PeerId,
    val fromName: String,
    val to: PeerId?,
    val text: String,
    val timestampMs: Long,
    val outgoing: Boolean, // sent by *this* user
)
