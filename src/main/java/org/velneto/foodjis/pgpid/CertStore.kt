package org.velneto.foodjis.pgpid

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.pgpainless.PGPainless

/**
 * A directory of public certificates: every file named after a fingerprint,
 * holding that key's public ring in ASCII armour. Certificates only — there
 * is no secret key material anywhere in the directory.
 */
class CertStore(private val dir: File) {

    /**
     * The mkdirs result is not checked. If the directory can't be made, files() sees an empty
     * store.
     */
    init {
        dir.mkdirs()
    }

    val path: String get() = dir.path

    /**
     * listFiles gives null when the directory is missing or unreadable, and that counts as an
     * empty store. The arrivals file has no .asc extension, so it is never listed as a
     * certificate.
     */
    private fun files(): Array<File> =
        dir.listFiles { f -> f.isFile && f.extension == "asc" } ?: emptyArray()

    /**
     * What this store holds: every certificate file's name and content digest,
     * sorted by name. Changes on import, delete and any change to a file's bytes.
     */
    fun state(): String = files().sortedBy { it.name }.joinToString("|") {
        "${it.name}:${digest(it)}"
    }

    /**
     * A SHA-256 of one file's bytes, cached per path and only recomputed when
     * the file's modification time or length has changed. A file that can't
     * be read falls back to "modified:size".
     */
    private fun digest(f: File): String {
        val modified = f.lastModified()
        val size = f.length()
        digests[f.path]?.let { if (it.modified == modified && it.size == size) return it.value }
        val value = runCatching {
            MessageDigest.getInstance("SHA-256").digest(f.readBytes())
                .joinToString("") { "%02x".format(it) }
        }.getOrDefault("$modified:$size")
        digests[f.path] = Digest(modified, size, value)
        return value
    }

    private class Digest(val modified: Long, val size: Long, val value: String)

    /**
     * fingerprint -> the certificate file's modification time.
     */
    fun touched(): Map<String, Long> =
        files().associate { it.nameWithoutExtension to it.lastModified() }

    /** Record that these contacts were just used (by fingerprint). */
    fun touch(fingerprints: Collection<String>, now: Long = System.currentTimeMillis()) {
        for (fp in fingerprints) {
            val f = fileFor(fp.uppercase())
            // Only certificates already held get stamped. An unknown fingerprint creates no file.
            if (f.isFile) f.setLastModified(now)
        }
    }

    /**
     * Import a certificate. Parses before storing — a rejected input
     * leaves the directory untouched — and joins with what is already
     * held under the same fingerprint. Returns the fingerprint the
     * certificate is stored under.
     */
    fun importCert(bytes: ByteArray, now: Long = System.currentTimeMillis() / 1000): String {
        val arriving = PGPainless.readKeyRing().publicKeyRing(bytes)
            ?: throw IllegalArgumentException("no OpenPGP certificate in the input")
        val fp = PGPainless.inspectKeyRing(arriving).fingerprint.toString()
        val merged = get(fp)?.let { kept ->
            // If joining fails, keep what is already held.
            runCatching { PGPPublicKeyRing.join(kept, arriving) }.getOrDefault(kept)
        } ?: arriving
        fileFor(fp).writeText(PGPainless.asciiArmor(merged))
        // Arrival times are in seconds, unlike touch, which stamps file times in milliseconds. For
        // example, a clock reading of 5000 ms is recorded here as 5.
        noteArrival(fp, now)
        return fp
    }

    /**
     * When each certificate first arrived, as recorded in the "arrivals" file
     * in the store's directory. Unreadable or malformed lines are skipped; an
     * unreadable file yields an empty map.
     */
    fun arrivals(): Map<String, Long> {
        if (!arrivalsFile.exists()) return emptyMap()
        return runCatching {
            arrivalsFile.readLines().mapNotNull { line ->
                line.trim().split(' ').let { p ->
                    val at = p.getOrNull(1)?.toLongOrNull()
                    // A line must be exactly "FINGERPRINT SECONDS". A doubled space or a third
                    // field drops it.
                    if (p.size == 2 && at != null) p[0] to at else null
                }
            }.toMap()
        }.getOrDefault(emptyMap())
    }

    private fun noteArrival(fingerprint: String, now: Long) {
        val known = arrivals()
        // Only the first arrival is kept, so re-importing a held fingerprint writes no new line. A
        // failed append is ignored and the import still succeeds.
        if (known.containsKey(fingerprint)) return
        runCatching { arrivalsFile.appendText("$fingerprint $now\n") }
    }

    fun list(): List<PGPPublicKeyRing> =
        files().sortedBy { it.name }
            .mapNotNull { f -> runCatching { read(f) }.getOrNull() }

    fun count(): Int = files().size

    fun get(fingerprint: String): PGPPublicKeyRing? {
        val f = fileFor(fingerprint)
        if (!f.exists()) return null
        return runCatching { read(f) }.getOrNull()
    }

    /**
     * Find the certificate holding a key with this fingerprint: first by file
     * name, then by searching the keys each stored ring contains.
     */
    fun findByKey(fingerprint: String): PGPPublicKeyRing? {
        val wanted = fingerprint.uppercase()
        get(wanted)?.let { return it }
        return list().firstOrNull { ring ->
            ring.publicKeys.asSequence().any { k ->
                k.fingerprint.joinToString("") { "%02X".format(it) } == wanted
            }
        }
    }

    fun findByKeyId(keyId: Long): PGPPublicKeyRing? =
        list().firstOrNull { ring -> ring.getPublicKey(keyId) != null }

    /** Every key of every certificate we hold, by key id; the first ring wins. */
    fun byKeyId(): Map<Long, PGPPublicKeyRing> {
        val out = HashMap<Long, PGPPublicKeyRing>()
        for (ring in list()) {
            // list() is sorted by file name, so when two rings share a key id, the ring whose file
            // sorts first wins.
            for (k in ring.publicKeys.asSequence()) out.putIfAbsent(k.keyID, ring)
        }
        return out
    }

    /** Remove a certificate and its arrival record. */
    fun delete(fingerprint: String): Boolean {
        (arrivals() - fingerprint).let { kept ->
            runCatching { arrivalsFile.writeText(kept.entries.joinToString("") { (k, v) -> "$k $v\n" }) }
        }
        // Dropping the cached parse means a later certificate written to this path can't match the
        // old entry.
        parsed.remove(fileFor(fingerprint).path)
        return fileFor(fingerprint).delete()
    }

    /**
     * Parsed rings, kept across reads and keyed together with the
     * file's modification time and length: a changed certificate is
     * re-read.
     */
    private fun read(f: File): PGPPublicKeyRing? {
        val modified = f.lastModified()
        val size = f.length()
        // Each call builds a new ring from the cached encoding, so no two callers get the same
        // ring object.
        parsed[f.path]?.let { if (it.modified == modified && it.size == size) return PGPPublicKeyRing(it.bytes, BcKeyFingerprintCalculator()) }
        val ring = PGPainless.readKeyRing().publicKeyRing(f.readText()) ?: return null
        val bytes = ring.encoded
        parsed[f.path] = Parsed(modified, size, bytes)
        return PGPPublicKeyRing(bytes, BcKeyFingerprintCalculator())
    }

    private class Parsed(val modified: Long, val size: Long, val bytes: ByteArray)

    private fun fileFor(fingerprint: String): File {
        return File(dir, "$fingerprint.asc")
    }

    private val arrivalsFile: File get() = File(dir, "arrivals")

    private companion object {
        /** Per file path, shared across every instance. */
        private val parsed = ConcurrentHashMap<String, Parsed>()

        /** Per file path, shared across every instance. */
        private val digests = ConcurrentHashMap<String, Digest>()
    }
}
