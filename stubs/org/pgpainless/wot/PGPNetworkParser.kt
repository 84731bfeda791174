// Stand-in for pgpainless-wot 1.0.0's PGPNetworkParser (not served by the registry): builds the
// certification network of a store's certificates, checking every third-party certification.
package org.pgpainless.wot

import java.util.Date
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.pgpainless.key.info.KeyRingInfo
import org.pgpainless.policy.Policy
import org.pgpainless.signature.consumer.SignatureValidator
import org.pgpainless.signature.subpackets.SignatureSubpacketsUtil
import org.pgpainless.wot.network.Certification
import org.pgpainless.wot.network.Fingerprint
import org.pgpainless.wot.network.Network
import org.pgpainless.wot.network.Node
import org.pgpainless.wot.network.ReferenceTime

/** Reads the certificates of [store] into a [Network]. */
class PGPNetworkParser(private val store: KeyRingCertificateStore) {

    private class Held(val ring: PGPPublicKeyRing, val info: KeyRingInfo, val fingerprint: Fingerprint) {
        val key: PGPPublicKey get() = ring.publicKey
    }

    /**
     * One node per readable certificate, and for each target and issuer the newest signature
     * that checks out: a certification over one of its user ids, or a delegation (a direct-key
     * signature with a trust signature). A newest one that is a revocation or has expired
     * leaves no edge.
     */
    fun buildNetwork(policy: Policy, referenceTime: ReferenceTime): Network {
        val at = referenceTime.timestamp
        val held = store.certificates.mapNotNull { ring ->
            runCatching { KeyRingInfo(ring, policy, at).let { Held(ring, it, Fingerprint(it.fingerprint.toString())) } }.getOrNull()
        }
        val byKeyId = held.associateBy { it.key.keyID }
        val nodes = held.associate { h ->
            h.fingerprint to Node(h.fingerprint, usable(h.info, at),
                runCatching { h.info.validUserIds.toSet() }.getOrDefault(emptySet()))
        }
        val into = held.associate { target ->
            val edges = ArrayList<Certification>()
            for (uid in target.key.userIDs.asSequence().toList()) {
                val sigs = target.key.getSignaturesForID(uid)?.asSequence()?.toList().orEmpty()
                edges += standing(sigs, target, byKeyId, policy, at, uid) {
                    SignatureValidator.correctSignatureOverUserId(uid, target.key, it)
                }
            }
            val direct = target.key.getSignaturesOfType(PGPSignature.DIRECT_KEY).asSequence().toList()
            edges += standing(direct, target, byKeyId, policy, at, null) {
                SignatureValidator.correctSignatureOverKey(it, target.key)
            }.filter { it.depth > 0 }
            target.fingerprint to edges
        }
        return Network(nodes, into)
    }

    /** Neither revoked nor expired at [at]. */
    private fun usable(info: KeyRingInfo, at: Date): Boolean = runCatching {
        info.revocationState.isNotRevoked && info.primaryKeyExpirationDate.let { it == null || it.after(at) }
    }.getOrDefault(false)

    /** Whether [issuer] could still certify at [made]: not hard-revoked, nor revoked or expired by then. */
    private fun stood(issuer: KeyRingInfo, made: Date): Boolean = runCatching {
        val state = issuer.revocationState
        val expires = issuer.primaryKeyExpirationDate
        !state.isHardRevocation && !(state.isSoftRevocation && !state.date.after(made)) &&
            (expires == null || expires.after(made))
    }.getOrDefault(false)

    /** The standing certification of each third-party issuer among [sigs] over [target]. */
    private fun standing(
        sigs: List<PGPSignature>,
        target: Held,
        byKeyId: Map<Long, Held>,
        policy: Policy,
        at: Date,
        uid: String?,
        correct: (PGPPublicKey) -> SignatureValidator,
    ): List<Certification> {
        val newest = HashMap<Held, PGPSignature>()
        for (sig in sigs) {
            val issuer = byKeyId[sig.keyID] ?: continue
            if (issuer === target) continue
            if (!checks(sig, issuer.key, target.key, policy, at, correct(issuer.key))) continue
            // On equal creation times the one seen later wins.
            val kept = newest[issuer]
            if (kept == null || !sig.creationTime.before(kept.creationTime)) newest[issuer] = sig
        }
        return newest.mapNotNull { (issuer, sig) ->
            if (sig.signatureType == PGPSignature.CERTIFICATION_REVOCATION) return@mapNotNull null
            if (!passes(SignatureValidator.signatureIsNotYetExpired(at), sig)) return@mapNotNull null
            if (!stood(issuer.info, sig.creationTime)) return@mapNotNull null
            val trust = SignatureSubpacketsUtil.getTrustSignature(sig)
            // A regular expression that does not compile voids the certification.
            val regexes = runCatching { SignatureSubpacketsUtil.getRegularExpressions(sig).map { Regex(it.regex) } }
                .getOrNull() ?: return@mapNotNull null
            Certification(issuer.fingerprint, target.fingerprint, uid,
                trust?.depth ?: 0, trust?.trustAmount ?: 120, regexes)
        }
    }

    /** A certification (or its revocation) that is well formed, acceptable, in force at [at] and correct. */
    private fun checks(
        sig: PGPSignature,
        issuer: PGPPublicKey,
        target: PGPPublicKey,
        policy: Policy,
        at: Date,
        correct: SignatureValidator,
    ): Boolean {
        val types = if (sig.signatureType == PGPSignature.DIRECT_KEY) setOf(PGPSignature.DIRECT_KEY)
            else setOf(PGPSignature.DEFAULT_CERTIFICATION, PGPSignature.NO_CERTIFICATION,
                PGPSignature.CASUAL_CERTIFICATION, PGPSignature.POSITIVE_CERTIFICATION,
                PGPSignature.CERTIFICATION_REVOCATION)
        if (sig.signatureType !in types) return false
        return listOf(
            SignatureValidator.signatureIsNotMalformed(issuer),
            SignatureValidator.signatureUsesAcceptableHashAlgorithm(policy),
            SignatureValidator.signatureUsesAcceptablePublicKeyAlgorithm(policy, issuer),
            SignatureValidator.signatureIsAlreadyEffective(at),
            SignatureValidator.signatureDoesNotPredateSignee(target),
            correct,
        ).all { passes(it, sig) }
    }

    private fun passes(validator: SignatureValidator, sig: PGPSignature): Boolean =
        runCatching { validator.verify(sig) }.isSuccess
}
