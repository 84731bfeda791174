/*
 * Checks how U5 eids are written and how a local date and time becomes epoch milliseconds, which
 * depends on the JVM's default time zone.
 */
package org.velneto.foodjis.pgpid

import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class U5Test {
    @Test
    fun anEidIsTheInstantThenThePlace() {
        // The instant is written as seconds padded to 12 digits, a dot and the milliseconds, then
        // e, then latitude and longitude each led by _ when positive or - when negative, with
        // longitude padded to three digits.
        assertEquals("u5001777236237.945e_43.30_005.38", U5.of(1777236237945, 43.30, 5.38))
        assertEquals("u5000000000001.002e-33.87-070.50", U5.of(1002, -33.87, -70.5))
    }

    @Test
    fun theInstantIsReadInTheDeviceZoneAndImpossibleDatesGiveNone() {
        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
            assertEquals(1777236237945, U5.epochMs(2026, 4, 26, Triple(20, 43, 57), 945))
            assertEquals(1777161600000, U5.epochMs(2026, 4, 26, null, 0))
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"))
            // Paris is two hours ahead of UTC in late April, so the same wall-clock time is two
            // hours earlier as an instant.
            assertEquals(1777236237945 - 2 * 3600 * 1000, U5.epochMs(2026, 4, 26, Triple(20, 43, 57), 945))
            // February 30 does not exist, so the result is null rather than a rolled-over date.
            assertNull(U5.epochMs(2026, 2, 30, null, 0))
        } finally {
            // Restores the zone so later tests do not run in UTC or Paris time.
            TimeZone.setDefault(zone)
        }
    }
}
