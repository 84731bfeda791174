package org.velneto.foodjis.pgpid

import java.security.MessageDigest
import java.util.Locale

/**
 * U4: a person's transliterated names plus birth date become an
 * identifier: the first 22 characters of the base64url MD5 of names and
 * date, followed by the country's coordinates.
 */
object U4 {

    class Country(val code: String, val coordinates: String, val name: String)

    val countries: List<Country> =
        U4Tables.COUNTRIES.map { Country(it[0], it[1], it[2]) }

    fun country(code: String): Country? {
        if (code.length != 3) return null
        val upper = code.uppercase(Locale.ROOT)
        // binarySearch needs COUNTRIES sorted by code in String order. Upper-casing in the root
        // locale makes the lookup case-blind under any default locale.
        val i = countries.binarySearch { it.code.compareTo(upper) }
        return if (i >= 0) countries[i] else null
    }

    enum class Refusal {
        /** Not eight digits, or not a real calendar date */
        BAD_DATE,
        /** Country code unknown to this application */
        UNKNOWN_COUNTRY,
        /** The name does not compose to `<<`-joined tokens */
        NO_NAMES,
        /** The text holds a lone surrogate */
        NOT_TEXT,
    }

    class Outcome(
        val u4: String?,
        val refusal: Refusal?,
        /** The name as actually composed, only when it differs from what
         * was typed */
        val surnameAs: String? = null,
        val givenNamesAs: String? = null,
    ) {
        /** The identifier prefixed with `u4`, or null when there is none */
        val eid: String? get() = u4?.let { "u4$it" }
    }

    fun of(surname: String, givenNames: String, birthDate: String,
           countryCode: String): Outcome {
        // Refusals come in this order, so a bad date is reported even when the country is also
        // unknown.
        val date = readBirthDate(birthDate)
            ?: return Outcome(null, Refusal.BAD_DATE)
        val country = country(countryCode)
            ?: return Outcome(null, Refusal.UNKNOWN_COUNTRY)
        val s = transliterate(surname) ?: return Outcome(null, Refusal.NOT_TEXT)
        val g = transliterate(givenNames) ?: return Outcome(null, Refusal.NOT_TEXT)
        // The trailing << closes the given names for extractNames. With DOE and JOHN<PAUL<ANN the
        // match is DOE<<JOHN<PAUL<, so only two given names count.
        val names = extractNames("$s<<$g<<") ?: return Outcome(null, Refusal.NO_NAMES)

        val digest = MessageDigest.getInstance("MD5")
            .digest((names + date).toByteArray(Charsets.US_ASCII))
        // MD5 gives 16 bytes, which unpadded base64url writes as 22 characters, so the substring
        // keeps the whole digest.
        val u4 = base64url(digest).substring(0, 22) + country.coordinates

        return Outcome(u4, null,
            surnameAs = if (changed(surname, s)) s else null,
            givenNamesAs = if (changed(givenNames, g)) g else null)
    }

    /**
     * Upper-case ASCII with separators folded into single `<`; characters
     * without a transliteration are dropped. Null when the string holds a
     * lone surrogate.
     */
    fun transliterate(text: String): String? {
        val out = StringBuilder()
        var i = 0
        while (i < text.length) {
            val cp = Character.codePointAt(text, i)
            // codePointAt returns an unpaired surrogate as a single char, and charCount reports
            // that as 1.
            if (Character.isSurrogate(text[i]) &&
                Character.charCount(cp) == 1) return null
            i += Character.charCount(cp)
            if (isSeparator(cp)) {
                // This never writes a leading or doubled <, but a trailing one stays, so "DOE "
                // gives DOE<.
                if (out.isNotEmpty() && out.last() != '<') out.append('<')
                continue
            }
            if (cp < 128) {
                out.append(asciiUpper(cp.toChar()))
                continue
            }
            // TRANSLIT_CP must be sorted ascending and line up index for index with
            // TRANSLIT_ASCII.
            val ascii = asciiOf(cp) ?: continue
            for (c in ascii) out.append(asciiUpper(c))
        }
        return out.toString()
    }

    // Length of the run of capitals A-Z starting at from, at most 32.
    private fun capitalRun(composed: String, from: Int): Int {
        var n = 0
        while (n < 32 && from + n < composed.length) {
            val c = composed[from + n]
            if (c !in 'A'..'Z') break
            n++
        }
        return n
    }

    private fun charOrNull(composed: String, index: Int): Char? = composed.getOrNull(index)

    /**
     * The first substring shaped as capitals, `<<`, capitals, `<`,
     * optional capitals, `<`; null when there is none.
     */
    fun extractNames(composed: String): String? {
        val n = composed.length
        // A run of more than 32 capitals never matches whole. A longer surname matches from a
        // later start, keeping its last 32 letters.
        for (start in 0 until n) {
            var p = start
            val s = capitalRun(composed, p)
            if (s < 1) continue
            p += s
            if (charOrNull(composed, p) != '<') continue
            if (charOrNull(composed, p + 1) != '<') continue
            p += 2
            val g = capitalRun(composed, p)
            if (g < 1) continue
            p += g
            if (charOrNull(composed, p) != '<') continue
            p += 1
            p += capitalRun(composed, p)
            if (charOrNull(composed, p) != '<') continue
            p += 1
            return composed.substring(start, p)
        }
        return null
    }

    /** YYYY-MM-DD, or null. */
    fun readBirthDate(given: String): String? {
        // Every non-digit is dropped, so 1990-01-31 and 19900131 both pass. Day-first 31/01/1990
        // reads as year 3101, month 19, and is refused.
        val digits = given.filter { it in '0'..'9' }
        if (digits.length != 8) return null
        val date = "${digits.substring(0, 4)}-${digits.substring(4, 6)}-" +
                   digits.substring(6, 8)
        return if (dateIsSound(date)) date else null
    }

    private fun dateIsSound(d: String): Boolean {
        val y = d.substring(0, 4).toInt()
        val m = d.substring(5, 7).toInt()
        val day = d.substring(8, 10).toInt()
        if (m !in 1..12 || day < 1) return false
        // Gregorian rule: 1900 is not a leap year, 2000 is.
        val leap = (y % 4 == 0 && y % 100 != 0) || y % 400 == 0
        val last = when (m) {
            2 -> if (leap) 29 else 28
            4, 6, 9, 11 -> 30
            else -> 31
        }
        return day <= last
    }

    private fun changed(typed: String, taken: String): Boolean {
        val cleaned = StringBuilder()
        for (c in typed) {
            if (isSeparator(c.code)) {
                if (cleaned.isNotEmpty() && cleaned.last() != '<') cleaned.append('<')
            } else cleaned.append(c)
        }
        // Any character transliterate rewrote or dropped makes this true, since only separators
        // and a-z are normalised here.
        return cleaned.map { asciiUpper(it) }.joinToString("") != taken
    }

    private fun isSeparator(cp: Int): Boolean =
        cp == ' '.code || cp == ';'.code || cp == ','.code ||
        cp == '-'.code || cp == '<'.code

    private fun asciiUpper(c: Char): Char =
        if (c in 'a'..'z') (c - 32) else c

    private fun asciiOf(cp: Int): String? {
        val i = U4Tables.TRANSLIT_CP.binarySearch(cp)
        return if (i >= 0) U4Tables.TRANSLIT_ASCII[i] else null
    }

    // URL-safe base64 alphabet, output unpadded
    private const val ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    /**
     * A final partial group writes 2 or 3 characters, with missing bits as zero and no padding.
     */
    private fun base64url(bytes: ByteArray): String {
        val out = StringBuilder()
        var i = 0
        while (i < bytes.size) {
            val b0 = bytes[i].toInt() and 0xFF
            val b1 = if (i + 1 < bytes.size) bytes[i + 1].toInt() and 0xFF else -1
            val b2 = if (i + 2 < bytes.size) bytes[i + 2].toInt() and 0xFF else -1
            out.append(ALPHABET[b0 shr 2])
            out.append(ALPHABET[((b0 and 3) shl 4) or ((if (b1 < 0) 0 else b1) shr 4)])
            if (b1 >= 0) {
                out.append(ALPHABET[((b1 and 15) shl 2) or ((if (b2 < 0) 0 else b2) shr 6)])
            }
            if (b2 >= 0) out.append(ALPHABET[b2 and 63])
            i += 3
        }
        return out.toString()
    }
}
