/*
 * Checks that Names.display strips control and bidi characters, collapses and trims whitespace,
 * cuts 30 emoji to 24 and gives "anon" for a name of only blanks, a zero-width space and NUL, and
 * that PeerId refuses uppercase, 31-character and 17-byte ids.
 */
package dev.mesh.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class NamesPeerIdTest {
    @Test
    fun namesDropControlAndBidiCollapseWhitespaceAndCap() {
        assertEquals("a b c", Names.display("  a\t\tb\u0007 \u202Ec\u2066 "))
        assertEquals("😀".repeat(24), Names.display("😀".repeat(30)))
        assertEquals("anon", Names.display(" \u200B\u0000 "))
    }

    @Test
    fun peerIdRefusesUppercaseAndWrongLengths() {
        assertEquals("ab".repeat(16), PeerId.parseOrNull("ab".repeat(16))?.hex)
        assertNull(PeerId.parseOrNull("AB".repeat(16)))
        assertNull(PeerId.parseOrNull("a".repeat(31)))
        assertThrows(IllegalArgumentException::class.java) { PeerId.fromBytes(ByteArray(17)) }
    }
}
