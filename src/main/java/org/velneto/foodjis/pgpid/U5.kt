package org.velneto.foodjis.pgpid

import java.util.Calendar
import java.util.Locale
import kotlin.math.abs

/**
 * U5: an instant and a place become an identifier: the seconds since the epoch in twelve
 * digits, a dot and the milliseconds, followed by the place's coordinates in the suffix
 * [U4] uses.
 */
object U5 {

    /**
     * The instant of a date (month 1-based) and time ([time] null is midnight) plus [millis],
     * read in the device's time zone; null for a date that does not exist or one before 1970,
     * which twelve digits cannot write.
     */
    fun epochMs(year: Int, month: Int, day: Int, time: Triple<Int, Int, Int>?, millis: Int): Long? =
        runCatching {
            val c = Calendar.getInstance().apply {
                clear()
                isLenient = false
                set(year, month - 1, day, time?.first ?: 0, time?.second ?: 0, time?.third ?: 0)
                set(Calendar.MILLISECOND, millis)
            }
            // A non-lenient calendar throws here for a field out of range.
            c.timeInMillis
        }.getOrNull()?.takeIf { it >= 0 }

    /** `u5`, then seconds, `.`, milliseconds, then `e`, latitude and longitude with their signs. */
    fun of(epochMs: Long, latitude: Double, longitude: Double): String =
        "u5%012d.%03de%s%s".format(Locale.ROOT, epochMs / 1000, epochMs % 1000,
            coordinate(latitude, "%05.2f"), coordinate(longitude, "%06.2f"))

    /** `_` for north or east, `-` for south or west; the sign is taken after rounding. */
    private fun coordinate(value: Double, shape: String): String {
        val digits = shape.format(Locale.ROOT, abs(value))
        val zero = digits.all { it == '0' || it == '.' }
        return (if (value < 0 && !zero) "-" else "_") + digits
    }
}
