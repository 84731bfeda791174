package org.velneto.foodjis.pgpid

import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection
import org.pgpainless.PGPainless
import org.pgpainless.wot.KeyRingCertificateStore
import org.pgpainless.wot.PGPNetworkParser
import org.pgpainless.wot.api.AuthenticationLevel
import org.pgpainless.wot.api.WebOfTrustAPI
import org.pgpainless.wot.network.Fingerprint
import org.pgpainless.wot.network.Root
import org.pgpainless.wot.network.Roots

/**
 * Which user ids of which keys in the store the web of trust certifies,
 * seen from an anchor and the roots its credits add.
 *
 * Expensive only to build, so a build is kept in memory, and on disk when
 * [saved] is set, and reused while the store, anchor, credits and lent
 * period are unchanged and it is younger than [FRESH_MS]. Keys whose lent
 * period has lapsed are not offered to the solver unless they are the anchor
 * or still carry an expiration date.
 */
class Wot private constructor(private val certified: Map<String, Set<String>>) {

    /** Does a key with this fingerprint hold any of these ids through the web? */
    fun isCertified(fingerprint: String, userIds: List<String>): Boolean {
        // Keys are stored as uppercase hex, so lookups in any case match.
        val held = certified[fingerprint.uppercase()] ?: return false
        return userIds.any { it in held }
    }

    /** This web as a [Cert.Trust]. */
    fun asTrust(): Cert.Trust = Cert.Trust { fp, ids -> isCertified(fp, ids) }

    /** Progress of the build. */
    interface Watcher {
        fun started(certificates: Int)
        fun finished(certificates: Int, certified: Int, millis: Long)

        /**
         * The build is being skipped and the last one restored from disk:
         * [ageMillis] old, [certified] keys, of [certificates].
         */
        fun restored(certificates: Int, certified: Int, ageMillis: Long) {}
    }

    companion object {
        /**
         * Reuse a finished build this long before starting another.
         *
         * Twelve hours.
         */
        private const val FRESH_MS = 12L * 60 * 60 * 1000

        /** Version of the saved file's layout. */
        private const val FORMAT = 1

        private class Built(
            val key: String,
            val at: Long,
            val web: Wot,
            val certificates: Int,
        )

        /** Nothing is certified. */
        val NONE = Wot(emptyMap())

        @Volatile private var built: Built? = null

        /** Where to keep the build, or null for no disk at all. */
        @Volatile var saved: java.io.File? = null

        /** Who hears about it. */
        @Volatile var watcher: Watcher? = null

        /** Drops the build kept in memory. */
        internal fun forget() { built = null }

        /** The key is stored only as its SHA-256 digest. */
        private fun digest(key: String): String =
            java.security.MessageDigest.getInstance("SHA-256")
                .digest(key.toByteArray()).joinToString("") { "%02x".format(it) }

        /** Writes to a temporary file first and renames it over; failures are ignored. */
        private fun save(built: Built) {
            val file = saved ?: return
            runCatching {
                val tmp = java.io.File(file.path + ".new")
                java.io.DataOutputStream(java.io.BufferedOutputStream(tmp.outputStream())).use { o ->
                    o.writeInt(FORMAT)
                    // Only the digest is written, so the store path and anchor inside the key
                    // never reach the file.
                    o.writeUTF(digest(built.key))
                    o.writeLong(built.at)
                    o.writeInt(built.certificates)
                    o.writeInt(built.web.certified.size)
                    built.web.certified.forEach { (fp, ids) ->
                        o.writeUTF(fp)
                        o.writeInt(ids.size)
                        // An id longer than 65535 encoded bytes makes writeUTF throw, which
                        // abandons the whole save.
                        ids.forEach { o.writeUTF(it) }
                    }
                }
                // If the rename fails, any earlier file stays and the new one is removed.
                if (!tmp.renameTo(file)) tmp.delete()
            }
        }

        /** The saved build for this key, or null when missing, of another format or key, or unreadable. */
        private fun restore(key: String): Built? {
            val file = saved ?: return null
            if (!file.isFile) return null
            return runCatching {
                java.io.DataInputStream(java.io.BufferedInputStream(file.inputStream())).use { i ->
                    if (i.readInt() != FORMAT) return null
                    if (i.readUTF() != digest(key)) return null
                    val at = i.readLong()
                    val certificates = i.readInt()
                    val certified = HashMap<String, Set<String>>()
                    // A corrupt count or a short file throws, and the whole restore yields null.
                    repeat(i.readInt()) {
                        val fp = i.readUTF()
                        val count = i.readInt()
                        val ids = ArrayList<String>(count)
                        repeat(count) { ids.add(i.readUTF()) }
                        certified[fp] = ids.toSet()
                    }
                    Built(key, at, Wot(certified), certificates)
                }
            }.getOrNull()
        }

        /** The web seen from [anchor], or [NONE] when there is no anchor. */
        fun seenFrom(store: CertStore, anchor: String?, credits: Map<String, Credit> = emptyMap()): Wot {
            if (anchor.isNullOrBlank()) return NONE
            val lent = Cert.defaultLent
            // Credits are sorted so that the same credits in another map order give the same key;
            // any change to the store's state, anchor, credits or lent period makes a new key.
            val key = listOf(store.path, store.state(), anchor.uppercase(), credits.toSortedMap().toString(), "$lent").joinToString("\n")
            // Callers are serialized, so concurrent calls wait for one build instead of each
            // running the solver.
            synchronized(this) {
                val now = System.currentTimeMillis()
                // Reused only for the same key and while younger than twelve hours.
                built?.let { if (it.key == key && now - it.at < FRESH_MS) return it.web }
                // Nothing kept in memory yet: try the build saved on disk.
                if (built == null) restore(key)?.let {
                    // The range also rejects a saved time in the future, so a file stamped ahead
                    // of the clock is rebuilt rather than trusted.
                    if (now - it.at in 0 until FRESH_MS) {
                        built = it
                        watcher?.restored(it.certificates, it.web.certified.size, now - it.at)
                        return it.web
                    }
                }
                val today = java.util.Date()
                val certs = store.list().filter { cert ->
                    val fp = cert.publicKey.fingerprint.joinToString("") { "%02X".format(it) }
                    // Keys past their lent period are left out unless they are
                    // the anchor or still carry an expiration date.
                    if (!Cert.lentLapsed(cert.publicKey.creationTime, lent, today) || fp.equals(anchor, true)) return@filter true
                    // A key that cannot be inspected counts as having no expiration date and is
                    // left out.
                    runCatching { PGPainless.inspectKeyRing(cert, today).primaryKeyExpirationDate }.getOrNull() != null
                }
                watcher?.started(certs.size)
                // A build that failed as a whole returns NONE, which is kept and saved like any
                // other result until it goes stale.
                val web = build(certs, anchor, credits)
                watcher?.finished(certs.size, web.certified.size, System.currentTimeMillis() - now)
                // The age counts from when this call started, not from when the build ended.
                val b = Built(key, now, web, certs.size)
                save(b)
                built = b
                return web
            }
        }

        /**
         * Authenticates every user id of every certificate from the roots;
         * any failure of the build as a whole yields [NONE].
         */
        private fun build(certificates: List<PGPPublicKeyRing>, anchor: String, credits: Map<String, Credit>): Wot = runCatching {
            val rings = PGPPublicKeyRingCollection(certificates)
            val parser = PGPNetworkParser(KeyRingCertificateStore(rings))
            val network = parser.buildNetwork(PGPainless.getPolicy(), org.pgpainless.wot.network.ReferenceTime.now())
            val wot = WebOfTrustAPI(network, Roots(rootsFrom(anchor, credits)), false, false, AuthenticationLevel.Fully, org.pgpainless.wot.network.ReferenceTime.now())
            val certified = HashMap<String, Set<String>>()
            for (cert in certificates) {
                // An id that fails to authenticate counts as not certified,
                // without costing the others.
                val fpKey = cert.publicKey.fingerprint.joinToString("") { "%02X".format(it) }
                val authenticated = cert.publicKey.userIDs.asSequence()
                    .filter {
                        // An id whose authentication throws counts as not certified.
                        runCatching { wot.authenticate(Fingerprint(fpKey), it, false).acceptable }.getOrDefault(false)
                    }.toSet()
                // Keys with no certified id are left out, so the map's size is the number of
                // certified keys.
                if (authenticated.isNotEmpty()) certified[fpKey] = authenticated
            }
            Wot(certified)
        }.getOrDefault(NONE)

        /**
         * The anchor as a root, plus every other key its credits make a root,
         * each with the credit's amount.
         */
        fun rootsFrom(anchor: String, credits: Map<String, Credit>): List<Root> {
            val me = anchor.uppercase()
            // The anchor is a root without an amount; a credit naming the anchor is skipped so it
            // is never a root twice.
            return listOf(Root(Fingerprint(me))) +
                credits.filter { it.value.isRoot && it.key.uppercase() != me }
                    .map { (fp, credit) -> Root(Fingerprint(fp.uppercase()), credit.amount) }
        }
    }
}
