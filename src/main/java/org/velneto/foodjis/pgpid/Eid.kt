package org.velneto.foodjis.pgpid

/**
 * Entity identifiers (`u4…` and `u5…`) as they appear in user ids and in free text.
 */
object Eid {

    // The Base64URL characters, in index order.
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    // Body of a u4 eid: 22 Base64URL characters followed by the shared suffix.
    private const val U4_RE = "[a-zA-Z0-9_-]{22}e[_-][0-9]{2}\\.[0-9]{2}[_-][01][0-9]{2}\\.[0-9]{2}"
    private const val CO_RE = "e[_-][0-9]{2}\\.[0-9]{2}[_-][01][0-9]{2}\\.[0-9]{2}"
    private const val U4H_RE = "[a-zA-Z0-9_-]{22}"
    // Body of a u5 eid: a timestamp followed by the shared suffix.
    private const val U5_RE = "[01-][0-9]{11}\\.[0-9]{3}e[_-][0-9]{2}\\.[0-9]{2}[_-][01][0-9]{2}\\.[0-9]{2}"
    private const val TIME_RE = "[01-][0-9]{11}\\.[0-9]{3}"

    // An eid carried by a `UID…` user id.
    private val standard = Regex("^UID.*(u4$U4_RE|u5$U5_RE)")

    // The older `u4=`, `udid5:`, `u4.x3a` forms.
    private val deprecated = Regex("u(did)?(4|5)([=:]|\\.x3a)($U4_RE|$U5_RE)")

    /** The bare entity identifier carried by [uid], or null when there is none. */
    fun of(uid: String?): String? {
        if (uid == null) return null
        // The older forms are tried first, so a uid holding both kinds yields the older one.
        val velneto = deprecated.find(uid)
        if (velneto != null) {  // Older forms: drop the separator
            val n = velneto.groupValues[2]
            val x = velneto.groupValues[4]
            // Group 2 is the digit and group 4 the body, so "u4=" plus a body becomes "u4" plus
            // the same body.
            return "u$n$x"
        }
        val m = standard.find(uid)
        if (m != null) {  // For identifiers like `UID:…u4…`
            return m.groupValues[1]
        }
        return null
    }

    /**
     * The first well-formed bare eid in [text], or null. The eid may be written as `u4`/`u5` or
     * `udid4`/`udid5`, optionally followed by `=`; only a body that passes [bodyIsSound] is returned.
     */
    fun bare(text: String?): String? {
        if (text == null) return null
        var i = 0
        while (i < text.length) {
            val digit: Char
            val bodyAt: Int
            when {
                // "udid" must be tested before the lone 'u', which it also starts with. Text
                // ending right after the prefix ends the whole search.
                text.startsWith("udid", i) -> { digit = text.getOrNull(i + 4) ?: return null; bodyAt = i + 5 }
                text[i] == 'u' -> { digit = text.getOrNull(i + 1) ?: return null; bodyAt = i + 2 }
                else -> { i++; continue }
            }
            if (digit != '4' && digit != '5') { i++; continue }
            val start = bodyAt + (if (text.getOrNull(bodyAt) == '=') 1 else 0)
            // 36 is 22 Base64URL characters plus the 14-character suffix. 30 is 12 digits, a dot
            // and 3 digits, plus the same 14.
            val length = if (digit == '4') 36 else 30
            if (start + length > text.length) { i++; continue }
            val e = "u" + digit + text.substring(start, start + length)
            if (bodyIsSound(e)) return e
            // The scan moves one character on, so a candidate starting inside a rejected one is
            // still tried.
            i++
        }
        return null
    }

    /** Is an already detected eid of the shape "bare" returns? */
    fun bodyIsSound(eid: String): Boolean {
        // Only the prefix of the required shape is checked. Characters after the suffix are not
        // examined.
        if (eid.length < 2 || eid[0] != 'u' || (eid[1] != '4' && eid[1] != '5')) return false
        var p = 2
        fun digits(n: Int): Boolean {
            repeat(n) {
                if (p >= eid.length || eid[p] !in '0'..'9') return false
                p++
            }
            return true
        }
        if (eid[1] == '4') {
            repeat(22) {
                if (p >= eid.length || eid[p] !in ALPHABET) return false
                p++
            }
        } else {
            if (!digits(12)) return false
            if (p >= eid.length || eid[p] != '.') return false
            p++
            if (!digits(3)) return false
        }
        // Both families end in the same suffix (CO_RE): eDD.DD_DDD.DD, with `_` or `-` as separator.
        return run {
            // In this pattern, D is a digit, S is '_' or '-', '.' is a literal dot, and 'e' is
            // itself.
            val shape = "eSDD.DDSDDD.DD"
            for (s in shape) {
                if (p >= eid.length) return@run false
                val c = eid[p]
                val ok = when (s) {
                    'D' -> c in '0'..'9'
                    'S' -> c == '_' || c == '-'
                    '.' -> c == '.'
                    else -> c == 'e'
                }
                if (!ok) return@run false
                p++
            }
            true
        }
    }

}
