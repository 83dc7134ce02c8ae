package dev.mesh.core

object Names {
    const val MAX_CHARS = 24
    const val FALLBACK = "anon"

    /** Strips control/format characters and collapses whitespace. May return an empty string. */
    fun sanitize(raw: String): String {
        val sb = StringBuilder()
        var count = 0
        var lastSpace = false
        var i = 0
        // The cap counts code points, including collapsed spaces, so scanning stops early on long
        // input.
        while (i < raw.length && count < MAX_CHARS) {
            val cp = raw.codePointAt(i)
            // Advances by one or two chars, so a surrogate pair is read as one code point.
            i += Character.charCount(cp)
            // Whitespace is told apart first: tabs and newlines are ISO controls too, and must
            // still separate words.
            val isSpace = Character.isWhitespace(cp) || Character.isSpaceChar(cp)
            if (!isSpace && isForbidden(cp)) continue
            if (isSpace) {
                // Leading whitespace is dropped and each run becomes one space, e.g. "  a\t\tb"
                // gives "a b".
                if (!lastSpace && sb.isNotEmpty()) {
                    sb.append(' ')
                    lastSpace = true
                    count++
                }
            } else {
                sb.appendCodePoint(cp)
                lastSpace = false
                count++
            }
        }
        // The trim removes a single trailing space, so the result may be shorter than MAX_CHARS.
        return sb.toString().trim()
    }

    /**
     * Input made only of whitespace or forbidden characters is shown as FALLBACK.
     */
    fun display(raw: String): String = sanitize(raw).ifEmpty { FALLBACK }

    private fun isForbidden(cp: Int): Boolean =
        Character.isISOControl(cp) ||
            cp in 0x202A..0x202E || // bidi overrides
            cp in 0x2066..0x2069 || // bidi isolates
            Character.getType(cp) == Character.FORMAT.toInt() ||
            Character.getType(cp) == Character.UNASSIGNED.toInt() ||
            Character.getType(cp) == Character.SURROGATE.toInt() ||
            Character.getType(cp) == Character.PRIVATE_USE.toInt()
}
