/*
 * Checks that vCard escaping covers semicolons, commas, backslashes and newlines, and that
 * unescaping undoes either mode.
 */
package org.velneto.foodjis.pgpid

import org.junit.Assert.assertEquals
import org.junit.Test

class VCardTest {
    @Test
    fun escapedTextUnescapesToWhatWasTyped() {
        val typed = "12 Main St; Flat 3, back\\door\nSecond line"
        assertEquals("12 Main St\\; Flat 3\\, back\\\\door\\nSecond line", VCard.escape(typed, true))
        for (structural in listOf(true, false)) assertEquals(typed, VCard.unescape(VCard.escape(typed, structural)))
        // Unescaping also reads \N as a newline and leaves an unknown escape such as \x as it
        // stands.
        assertEquals("a,b;c\nd\\e\\x", VCard.unescape("a\\,b\\;c\\Nd\\\\e\\x"))
    }
}
