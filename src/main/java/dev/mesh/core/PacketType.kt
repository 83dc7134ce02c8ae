package dev.mesh.core

/** Packet kinds carried on the wire. */
enum class PacketType(val code: Int) {
    /** Handshake packet. */
    HELLO(1),

    /** Public chat message. */
    BROADCAST(2),

    /** Message addressed to a specific peer. */
    PRIVATE(3);

    /**
     * Codes must stay unique; on a duplicate code, fromCode returns the first declared entry.
     */
    companion object {
        /** Returns the type for [code], or null for an unknown code. */
        fun fromCode(code: Int): PacketType? = entries.firstOrNull { it.code == code }
    }
}
