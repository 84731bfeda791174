/*
 * Checks U4 eids. The eid is an MD5 of surname, given name and date in the
 * MUELLER<<ZOE<<1990-01-31 form, then URL-safe Base64 without padding, then the country's
 * coordinates. It also checks refusals for bad dates, unknown countries and missing names.
 */
package org.velneto.foodjis.pgpid

import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test

class U4Test {
    @Test
    fun anEidIsTheDigestOfNamesAndDateThenTheCountry() {
        val digest = MessageDigest.getInstance("MD5").digest("MUELLER<<ZOE<<1990-01-31".toByteArray())
        val expected = "u4" + Base64.getUrlEncoder().withoutPadding().encodeToString(digest) + "e_46.00_002.00"
        val typed = U4.of("Müller", "Zoë", "1990-01-31", "fra")
        assertEquals(expected, typed.eid)
        // Transliterated letters are reported, and spelling them out gives the same eid.
        assertEquals("MUELLER", typed.surnameAs)
        // Lowercase spelled-out names, a date without dashes and an uppercase country code give
        // the same eid.
        assertEquals(expected, U4.of("mueller", "zoe", "19900131", "FRA").eid)
    }

    @Test
    fun aBadDateAnUnknownCountryOrNoNameIsRefused() {
        // 1900 is not a leap year, so the date is refused, and BAD_DATE wins over the unknown
        // country XYZ.
        assertEquals(U4.Refusal.BAD_DATE, U4.of("Doe", "John", "1900-02-29", "XYZ").refusal)
        assertEquals(U4.Refusal.UNKNOWN_COUNTRY, U4.of("Doe", "John", "2000-02-29", "XYZ").refusal)
        assertEquals(U4.Refusal.NO_NAMES, U4.of("Doe", "", "2000-02-29", "FRA").refusal)
    }
}
