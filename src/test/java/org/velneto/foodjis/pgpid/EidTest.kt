/*
 * Checks reading an eid from a user id, in the urn form and in the u4= form, and finding a bare
 * eid in free text.
 */
package org.velneto.foodjis.pgpid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EidTest {
    private val u4 = "u4sRyUhEbNU5OwyLEjfSwaXAe_42.17-002.76"
    private val u5 = "u5001777236237.945e_43.30_005.38"

    @Test
    fun anEidIsReadFromAUserIdInEitherSpelling() {
        assertEquals(u4, Eid.of("UID:urn:eid:$u4"))
        assertEquals(u5, Eid.of("UID:urn:eid:$u5"))
        // The u4= form carries the eid without its u4 prefix, and Eid.of gives it back whole.
        assertEquals(u4, Eid.of("Alex <alex@example.org> u4=" + u4.substring(2)))
        assertNull(Eid.of("Alex <alex@example.org>"))
    }

    @Test
    fun aBareEidIsFoundInFreeTextOnlyWhenWellFormed() {
        assertEquals(u5, Eid.bare("Robin, $u5 claude"))
        assertEquals(u4, Eid.bare("udid4=" + u4.substring(2)))
        // A longitude of 5.38 without its zero padding is refused, unlike 005.38 in u5.
        assertNull(Eid.bare("u5001777236237.945e_43.30_5.38"))
    }
}
