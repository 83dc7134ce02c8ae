package dev.mesh.core

/**
 * Transport abstraction: a way to push bytes to a link we hold a channel for.
 */
fun interface LinkSender {
    /**
     * As a fun interface, a lambda (linkId, data) -> Boolean can implement it.
     */
    fun send(linkId: String, data: ByteArray): Boolean
}
