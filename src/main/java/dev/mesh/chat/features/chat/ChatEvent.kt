package dev.mesh.chat.features.chat

/** One-off notices for the chat screen. */
sealed interface ChatEvent {
    val message: String

    data class Notice(override val message: String) : ChatEvent
}
