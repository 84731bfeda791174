package org.velneto.foodjis.pgpid

import java.util.Date
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider

/**
 * Who certified whom: collects the certifications on a cert's user ids and
 * resolves the signers against the [CertStore] where their keys are held.
 */
object CertSigs {
    /** One certification of a directory cert. [keyId] is always present — the
     *  signer need not be in the store — and everything else is the signer's own
     *  identity *if we have their key*. */
    data class Certifier(
        val keyId: String,
        val fingerprint: String?,
        val eid: String?,
        val email: String?,
        val name: String?,
        val created: Date,
        val self: Boolean,
    )

    /**
     * Every certifier whose newest certification still stands, newest first.
     * [allUids] looks at every standing user id, otherwise only the identity uid.
     * [selfSigs] decides whether the key's own certifications are included.
     */
    fun of(ring: PGPPublicKeyRing, store: CertStore, allUids: Boolean = true,
           selfSigs: Boolean = true): List<Certifier> {
        val main = ring.publicKey ?: return emptyList()
        val cert = Cert.of(ring)
        val uids = if (allUids) cert.standingUserIds else listOfNotNull(identityUid(cert))

        // The store is only consulted once a third-party signature needs checking
        // or a certifier needs resolving.
        val held by lazy { store.byKeyId() }

        // Newest certification per signer, across uids and signature types.
        // Signatures whose signer key is at hand must verify to be counted.
        val latest = LinkedHashMap<Long, Triple<Date, Boolean, Boolean>>() // keyId -> (created, self, revocation)
        for (uid in uids) {
            val it = main.getSignaturesForID(uid) ?: continue
            while (it.hasNext()) {
                val sig = it.next()
                val self = sig.keyID == main.keyID
                val signerKey = if (self) main
                    else held[sig.keyID]?.let { r -> r.getPublicKey(sig.keyID) ?: r.publicKey }
                if (signerKey != null && !verifies(sig, uid, main, signerKey)) continue
                val cur = latest[sig.keyID]
                if (cur == null || sig.creationTime.after(cur.first))
                    latest[sig.keyID] = Triple(sig.creationTime, self, sig.signatureType == PGPSignature.CERTIFICATION_REVOCATION)
            }
        }
        fun entryOf(keyId: Long, e: Triple<Date, Boolean, Boolean>): Certifier {
            val signer = held[keyId]?.let { Cert.of(it) }
            return Certifier("%016X".format(keyId), signer?.fingerprint, signer?.eid,
                signer?.primaryEmail ?: signer?.emails?.firstOrNull(),
                signer?.let { VCard.fullName(it) }, e.first, e.second)
        }

        return latest.entries
            // Signers whose newest signature is a revocation are dropped.
            .filterNot { it.value.third }
            // Self-certifications only when asked for.
            .filter { selfSigs || !it.value.second }
            .map { entryOf(it.key, it.value) }
            .sortedByDescending { it.created }
    }

    private fun verifies(sig: PGPSignature, uid: String, key: PGPPublicKey, signer: PGPPublicKey): Boolean =
        runCatching {
            sig.init(BcPGPContentVerifierBuilderProvider(), signer)
            sig.verifyCertification(uid, key)
        }.getOrDefault(false)

    /** The user id carrying an eid, preferring one that starts with "UID". */
    fun identityUid(cert: Cert): String? =
        cert.standingUserIds.firstOrNull { it.startsWith("UID") && Eid.of(it) != null }
            ?: cert.standingUserIds.firstOrNull { Eid.of(it) != null }
}
