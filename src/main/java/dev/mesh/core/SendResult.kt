package dev.mesh.core

/** The outcome of a send call. */
sealed interface SendResult {
    /** The message was sent over [links] links. */
    data class Sent(val message: ChatMessage, val links: Int) : SendResult

    /** The message was rejected. */
    data class Rejected(val reason: RejectReason) : SendResult
}
