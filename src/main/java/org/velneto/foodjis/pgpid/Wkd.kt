package org.velneto.foodjis.pgpid

import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale

/**
 * The OpenPGP Web Key Directory: where a mail domain publishes the certificate of an address.
 */
object Wkd {

    // z-base-32, in index order.
    private const val ZBASE32 = "ybndrfg8ejkmcpqxot1uwisza345h769"

    /**
     * The URLs that may hold the certificate of [address] (bare, or inside `<…>`): the advanced
     * method first, then the direct one. Empty when the address has no local part or its domain
     * no dot.
     */
    fun urls(address: String): List<String> {
        val bare = address.trim().let { if ('<' in it) it.substringAfter('<').substringBefore('>') else it }.trim()
        val at = bare.lastIndexOf('@')
        if (at <= 0) return emptyList()
        val local = bare.substring(0, at)
        val domain = bare.substring(at + 1).lowercase(Locale.ROOT)
        if ('.' !in domain) return emptyList()
        val hash = zbase32(MessageDigest.getInstance("SHA-1")
            .digest(local.lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8)))
        val l = URLEncoder.encode(local, "UTF-8")
        return listOf(
            "https://openpgpkey.$domain/.well-known/openpgpkey/$domain/hu/$hash?l=$l",
            "https://$domain/.well-known/openpgpkey/hu/$hash?l=$l",
        )
    }

    /** Five bits a character, most significant first; a short last group is padded with zeros. */
    private fun zbase32(bytes: ByteArray): String {
        val out = StringBuilder()
        var acc = 0
        var bits = 0
        for (b in bytes) {
            acc = (acc shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                out.append(ZBASE32[(acc shr (bits - 5)) and 31])
                bits -= 5
            }
        }
        if (bits > 0) out.append(ZBASE32[(acc shl (5 - bits)) and 31])
        return out.toString()
    }
}
