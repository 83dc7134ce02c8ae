package dev.mesh.core

/**
 * Peer identifier: 16 bytes encoded as 32 lowercase hex characters. Ids derived
 * from a public key use the first 16 bytes of its SHA-256.
 */
@JvmInline
value class PeerId private constructor(val hex: String) {

    init {
        // Uppercase digits are rejected, so each id has one spelling and value equality matches
        // byte equality.
        require(hex.length == HEX_LEN && hex.all { it in '0'..'9' || it in 'a'..'f' }) {
            "invalid peer id"
        }
    }

    /** First six hex characters of the id. */
    val short: String get() = hex.substring(0, 6)

    /** The raw 16 bytes of this id. */
    fun toBytes(): ByteArray = ByteArray(BYTES) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /**
     * Returns the bare hex, so parseOrNull(id.toString()) always gives an equal id.
     */
    override fun toString(): String = hex

    companion object {
        /** Number of id bytes. */
        const val BYTES = 16
        const val HEX_LEN = BYTES * 2

        /** Derives the peer id from a peer's public key. */
        fun fromPublicKey(key: ByteArray): PeerId =
            PeerId(sha256(key).copyOf(BYTES).toHex())

        /** Builds a peer id from its raw [bytes]. */
        fun fromBytes(bytes: ByteArray): PeerId {
            // A short or long array is refused, never padded or truncated.
            require(bytes.size == BYTES) { "invalid peer id length" }
            return PeerId(bytes.toHex())
        }

        /** Parses a peer id from [s], or returns null if it is not a valid id. */
        fun parseOrNull(s: String): PeerId? =
            try {
                PeerId(s)
            } catch (e: IllegalArgumentException) {
                null
            }
    }
}
