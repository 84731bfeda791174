package org.velneto.foodjis.pgpid

import java.io.ByteArrayInputStream
import org.pgpainless.PGPainless
import org.pgpainless.key.OpenPgpFingerprint

/**
 * Fetches public certs and imports them into the [CertStore]. A keyserver
 * lookup that comes up empty falls back to WKD when the query is an email.
 */
class CertGet(private val store: CertStore, private val keyserver: Keyserver = Keyserver()) {

    /** Fetch whatever public material matches [raw] and import it. Returns what
     *  the store reported for each imported cert. */
    fun fetch(raw: String): List<String> {
        val q = query(raw)
        val traffic = keyserver.lookup(q)
        if (traffic.bodies.isNotEmpty()) {
            return traffic.bodies.flatMap(::importResponse).distinct()
        }
        if ("@" in q) Wkd.urls(q).forEach { url ->
            keyserver.fetchUrl(url)?.let { body ->
                runCatching { importResponse(body) }.getOrNull()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { return it }
            }
        }
        return emptyList()
    }

    /**
     * Fetch a list of queries in one keyserver lookup, importing every body that
     * comes back. Bodies that fail to import are skipped.
     */
    fun fetchMany(raws: List<String>): List<String> {
        val qs = raws.map(::query)
        val traffic = keyserver.lookupMany(qs) { probe -> ids(probe) }
        return traffic.bodies
            .flatMap { runCatching { importResponse(it) }.getOrDefault(emptyList()) }
            .distinct()
    }

    /** Uppercase fingerprints and 16-hex key ids of every key and subkey in a
     *  response body. Empty on anything unparseable. */
    private fun ids(raw: ByteArray): Set<String> = runCatching {
        PGPainless.readKeyRing().publicKeyRingCollection(ByteArrayInputStream(stripToArmor(raw)))
            .flatMap { ring ->
                ring.publicKeys.asSequence().flatMap { k ->
                    sequenceOf(
                        OpenPgpFingerprint.of(k).toString().uppercase(),
                        "%016X".format(k.keyID),
                    )
                }.toList()
            }
            .toSet()
    }.getOrDefault(emptySet())

    /** Parse an armored/binary response and hand each key ring to the store. */
    fun importResponse(raw: ByteArray): List<String> =
        PGPainless.readKeyRing()
            .publicKeyRingCollection(ByteArrayInputStream(stripToArmor(raw)))
            .map { store.importCert(PGPainless.asciiArmor(it).toByteArray()) }

    /** Drops anything in front of the first armor header, such as a text or
     *  HTML preamble. */
    private fun stripToArmor(bytes: ByteArray): ByteArray {
        val marker = "-----BEGIN PGP".toByteArray()
        val at = bytes.indexOf(marker)
        return if (at > 0) bytes.copyOfRange(at, bytes.size) else bytes
    }

    /** Trims the query; a bare hex key id or fingerprint (16, 40 or 64 hex digits,
     *  whitespace ignored) gets a `0x` prefix, anything else is passed on as is. */
    fun query(raw: String): String {
        val t = raw.trim()
        if (t.startsWith("0x") || t.startsWith("0X")) return t
        // A bare hex keyid becomes 0x<kid>.
        val hex = t.filterNot { it.isWhitespace() }
        if (hex.isNotEmpty() && hex.all { it.isDigit() || it.lowercaseChar() in "abcdef" } &&
            hex.length in setOf(16, 40, 64)) return "0x$hex"
        return t
    }

    private fun ByteArray.indexOf(needle: ByteArray): Int {
        if (needle.isEmpty() || size < needle.size) return -1
        for (i in 0..size - needle.size) if (needle.indices.all { this[i + it] == needle[it] }) return i
        return -1
    }
}
