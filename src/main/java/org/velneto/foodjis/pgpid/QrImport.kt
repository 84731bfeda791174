package org.velneto.foodjis.pgpid

import java.io.IOException
import java.net.URI
import java.security.NoSuchAlgorithmException
import org.bouncycastle.bcpg.PacketTags

/**
 * Reads scanned content and sorts it into what it leads to: a URL to fetch, a fingerprint to
 * search for, key bytes already carried, or secret key material that is not imported.
 */
internal object QrImport {

    /** Armor markers of secret and public key blocks. */
    private const val PRIVATE_ARMOR = "-----BEGIN PGP PRIVATE KEY BLOCK-----"
    private const val PUBLIC_ARMOR = "-----BEGIN PGP PUBLIC KEY BLOCK-----"

    /** What was read. */
    sealed interface Found {
        /** A URL to fetch the key from. */
        data class Fetch(val url: String) : Found

        /** A fingerprint to search for. */
        data class Search(val query: String) : Found

        /** Key bytes carried in the scan itself. */
        class Carried(val bytes: ByteArray) : Found

        /** Secret key material. */
        data object Secret : Found
    }

    /** What [text] (or, failing that, [raw]) holds; null when nothing is recognised. */
    fun read(text: String, raw: ByteArray? = null): Found? {
        val t = text.trim()
        if (t.contains(PRIVATE_ARMOR) || isSheet(t)) return Found.Secret
        if (t.contains(PUBLIC_ARMOR)) {
            val armor = t.substring(t.indexOf(PUBLIC_ARMOR)).toByteArray(Charsets.US_ASCII)
            return Found.Carried(armor)
        }
        fetchUrl(t)?.let { return Found.Fetch(it) }
        fingerprint(t)?.let { return Found.Search(it) }
        return raw?.let { binary(it) }
    }

    /** Whether [t] is a secret sheet; a malformed one still counts as one. */
    private fun isSheet(t: String): Boolean =
        runCatching { SecretSheets.parse(t) != null }.getOrElse { it is SecretSheets.Malformed }

    /**
     * The URL to fetch for [text]: hkp becomes http (port 11371 by default), hkps becomes https,
     * and http(s) stays. A key server lookup is rewritten to ask for the key itself.
     */
    fun fetchUrl(text: String): String? {
        val uri = runCatching { URI(text) }.getOrNull() ?: return null
        val host = uri.host ?: return null
        val (scheme, port) = when (uri.scheme?.lowercase()) {
            "hkp" -> "http" to if (uri.port != -1) uri.port else Keyserver.HKP_PORT
            "hkps" -> "https" to uri.port
            "http" -> "http" to uri.port
            "https" -> "https" to uri.port
            else -> return null
        }
        val path = uri.rawPath ?: ""
        var query = uri.rawQuery
        if (path.trimEnd('/').endsWith("/pks/lookup")) {
            val search = query ?: ""
            val keep = search.split('&').filter { it.isNotEmpty() && it.substringBefore('=') !in setOf("op", "options") }
            query = (listOf("op=get", "options=mr") + keep).joinToString("&")
        }
        return buildString {
            append(scheme).append("://").append(host)
            if (port != -1) append(':').append(port)
            append(path)
            query?.let { append('?').append(it) }
        }
    }

    /** An OpenPGP fingerprint (40 or 64 hex digits, prefixed or bare), upper-cased. */
    private fun fingerprint(text: String): String? {
        val bare = if (text.startsWith("openpgp4fpr:", ignoreCase = true)) text.substringAfter(':') else text
        val hex = bare.filterNot { it.isWhitespace() }
        if (hex.all { it.isDigit() || it.lowercaseChar() in "abcdef" } && hex.length in setOf(40, 64))
            return "" + hex.uppercase()
        return null
    }

    /** Binary OpenPGP packets, judged by the first packet's tag: secret keys or a public key. */
    private fun binary(bytes: ByteArray): Found? {
        val b = bytes.firstOrNull()?.toInt() ?: return null
        if ((b and 0x80) == 0) return null
        val tag = if ((b and 0x40) != 0) b and 0x3f else (b and 0x3c) shr 2
        return when (tag) {
            PacketTags.SECRET_KEY, PacketTags.SECRET_SUBKEY -> Found.Secret
            PacketTags.PUBLIC_KEY -> Found.Carried(bytes)
            else -> null
        }
    }

    /**
     * Imports what [read] found through [get], using [fetch] to download a [Found.Fetch] URL.
     * Secret material and failed downloads import nothing.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun bring(found: Found, get: CertGet, fetch: (String) -> ByteArray?): List<String> = when (found) {
        is Found.Fetch -> fetch(found.url)?.let(get::importResponse) ?: emptyList()
        is Found.Search -> get.fetch(found.query)
        is Found.Carried -> get.importResponse(found.bytes)
        Found.Secret -> emptyList()
    }
}
