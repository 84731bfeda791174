package org.velneto.foodjis.pgpid

import java.io.IOException
import java.security.SecureRandom
import java.util.Date
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.bcpg.sig.RevocationReasonTags
import org.bouncycastle.openpgp.PGPException
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator
import org.pgpainless.PGPainless

/**
 * Certifying other people's identity certificates: finding them by EID, checking them
 * against the fingerprint the holder reads out, signing, keeping and publishing them.
 */
class Certify(
    private val store: CertStore,
    private val keyserver: Keyserver,
) {

    /** Fingerprints of the stored certificates with a user id that carries [eid]. */
    fun held(eid: String): List<String> {
        // The EID is reduced to its head once, so the user id test below matches both the current
        // and the older spelling.
        val head = head(eid)
        val old = oldHead(head)
        return store.list()
            .filter { ring ->
                ring.publicKey.userIDs.asSequence().any { uid ->
                    carries(uid, head, old)
                }
            }
            .map { ring -> Cert.of(ring).fingerprint }
            .distinct()
    }

    /** The certificates that name this person; the keyserver is asked only when nothing is held. */
    fun candidates(eid: String): List<String> {
        // Held certificates are returned without asking the keyserver, still subject to the cap.
        held(eid).let { if (it.isNotEmpty()) return capped(it, eid) }
        val getter = CertGet(store, keyserver)
        var reached = false
        // Needs an EID of at least two characters. The second term is the older spelling, e.g.
        // "u4abc" is also looked up as "u4=abc".
        for (term in listOf(eid, "u${eid[1]}=${eid.substring(2)}")) {
            val query = keyserver.lookup(term)
            // Stays true if any one lookup reached the keyserver. That separates NOT_FOUND from
            // UNREACHABLE below.
            reached = reached || query.reached
            for (body in query.bodies) {
                // A body that fails to import is skipped, so the other bodies are still kept.
                runCatching { getter.importResponse(body) }
            }
        }
        // Reread from the store, so only what was actually imported counts.
        val found = held(eid)
        if (found.isEmpty()) {
            throw Refused(if (reached) Failure.NOT_FOUND else Failure.UNREACHABLE)
        }
        return capped(found, eid)
    }

    private fun capped(found: List<String>, eid: String): List<String> {
        // Exactly MAX_CANDIDATES still passes. One more is refused as NO_MATCH rather than
        // truncated.
        if (found.size > MAX_CANDIDATES) {
            throw Refused(Failure.NO_MATCH, "more than $MAX_CANDIDATES certificates carry $eid")
        }
        return found
    }

    /**
     * The user ids this certifies: the valid identity ones that carry the EID, or failing
     * that any valid one that carries it.
     */
    fun uidsToSign(ring: PGPPublicKeyRing, eid: String): List<String> {
        val head = head(eid)
        val old = oldHead(head)
        // If inspection fails, no user id is treated as valid, so sign refuses with NO_MATCH.
        val usable = runCatching { PGPainless.inspectKeyRing(ring).validUserIds }
            .getOrElse { emptyList() }
        val identity = usable.filter {
            it.contains("UID:urn:eid:") && carries(it, head, old)
        }
        return identity.ifEmpty { usable.filter { carries(it, head, old) } }
    }

    /** Add this signer's own certification to each of the target's matching user ids. */
    @Throws(PGPException::class, Refused::class)
    fun sign(
        target: PGPPublicKeyRing,
        eid: String,
        signerCert: PGPPublicKeyRing,
        signer: Signing.Signer,
        now: Date = Date(),
    ): PGPPublicKeyRing {
        val by = signerCert.publicKey
        var key = target.publicKey
        // A signer's own primary key is never certified.
        if (key.fingerprint.contentEquals(by.fingerprint)) throw Refused(Failure.SELF)
        val uids = uidsToSign(target, eid)
        if (uids.isEmpty()) throw Refused(Failure.NO_MATCH)
        // Uses the signer's self-signature hash algorithm when one is found, otherwise SHA-512.
        val hash = CertEdit.selfSignature(by)?.hashAlgorithm ?: HashAlgorithmTags.SHA512
        for (uid in uids) {
            // A fresh generator for each user id, since each certification is initialised and
            // generated separately.
            val gen = PGPSignatureGenerator(Signing.Builder(by.keyID, by.algorithm, signer, hash))
            gen.init(PGPSignature.DEFAULT_CERTIFICATION, null)
            val hashed = PGPSignatureSubpacketGenerator().apply {
                setIssuerFingerprint(false, by)
                setSignatureCreationTime(false, now)
            }
            gen.setHashedSubpackets(hashed.generate())
            val unhashed = PGPSignatureSubpacketGenerator().apply {
                setIssuerKeyID(false, by.keyID)
            }
            gen.setUnhashedSubpackets(unhashed.generate())
            // The key accumulates one certification per user id. The ring is rebuilt once with the
            // final key.
            key = PGPPublicKey.addCertification(key, uid, gen.generateCertification(uid, key))
        }
        return PGPPublicKeyRing.insertPublicKey(target, key)
    }

    /**
     * Revoke this signer's standing certifications on the target's user ids. The old
     * certifications stay in the certificate; the revocations supersede them.
     */
    @Throws(PGPException::class, Refused::class)
    fun withdraw(
        target: PGPPublicKeyRing,
        signerCert: PGPPublicKeyRing,
        signer: Signing.Signer,
        now: Date = Date(),
    ): PGPPublicKeyRing {
        val by = signerCert.publicKey
        var key = target.publicKey
        // Only user ids whose newest signature by this signer still stands. A second withdraw
        // therefore finds none and is refused.
        val mine = Cert.of(target).standingUserIds.filter { uid ->
            vouchedFor(key, uid, by.keyID)
        }
        if (mine.isEmpty()) throw Refused(Failure.NO_MATCH)
        val hash = CertEdit.selfSignature(by)?.hashAlgorithm ?: HashAlgorithmTags.SHA512
        for (uid in mine) {
            val gen = PGPSignatureGenerator(Signing.Builder(by.keyID, by.algorithm, signer, hash))
            gen.init(PGPSignature.CERTIFICATION_REVOCATION, null)
            val hashed = PGPSignatureSubpacketGenerator().apply {
                setIssuerFingerprint(false, by)
                setSignatureCreationTime(false, now)
                // Hashed, with NO_REASON and an empty description.
                setRevocationReason(false, RevocationReasonTags.NO_REASON, "")
            }
            gen.setHashedSubpackets(hashed.generate())
            val unhashed = PGPSignatureSubpacketGenerator().apply {
                setIssuerKeyID(false, by.keyID)
            }
            gen.setUnhashedSubpackets(unhashed.generate())
            key = PGPPublicKey.addCertification(key, uid, gen.generateCertification(uid, key))
        }
        return PGPPublicKeyRing.insertPublicKey(target, key)
    }

    /**
     * Whether the newest signature by [keyId] on this user id is a certification that
     * stands, that is, not a revocation. With no such signature it does not.
     */
    private fun vouchedFor(key: PGPPublicKey, uid: String, keyId: Long): Boolean {
        var newest: PGPSignature? = null
        // A user id with no signatures at all is never vouched for.
        val signatures = key.getSignaturesForID(uid) ?: return false
        while (signatures.hasNext()) {
            val sig = signatures.next()
            if (sig.keyID != keyId) continue
            // On equal creation times the later one seen wins.
            if (newest == null || !sig.creationTime.before(newest.creationTime)) newest = sig
        }
        // Other signature types by this signer count as standing; only a revocation does not.
        return newest != null && newest.signatureType != PGPSignature.CERTIFICATION_REVOCATION
    }

    /**
     * End to end: check and fetch the target, sign it, keep it and publish it. [credit] is
     * told the fingerprint of what was kept.
     */
    @Throws(IOException::class, PGPException::class, Refused::class)
    fun certify(
        eid: String,
        fingerprint: String,
        signerCert: PGPPublicKeyRing,
        signer: Signing.Signer,
        credit: (String) -> Unit = {},
        now: Date = Date(),
    ): PGPPublicKeyRing {
        val target = prepare(eid, fingerprint)
        // Signed before anything is stored. A refusal here leaves the store holding only the
        // refreshed target.
        val signed = sign(target, eid, signerCert, signer, now)
        keep(signed, credit)
        // Runs after keep, so NOT_PUBLISHED means the signed certificate is already stored.
        publish(signed)
        return signed
    }

    /**
     * The first half: the stored certificate with this fingerprint, provided it is one
     * of those that carry [eid].
     */
    @Throws(Refused::class)
    fun prepare(eid: String, fingerprint: String): PGPPublicKeyRing {
        // Refresh the target from the keyserver first; a failure here is not fatal.
        runCatching { CertGet(store, keyserver).fetch("0x$fingerprint") }
        val found = held(eid)
        if (found.isEmpty()) throw Refused(Failure.NOT_FOUND)
        // Fingerprints compare without regard to case.
        if (found.none { it.equals(fingerprint, ignoreCase = true) }) {
            throw Refused(Failure.NO_MATCH)
        }
        return store.get(fingerprint) ?: throw Refused(Failure.NOT_FOUND)
    }

    /** The second half: store the signed certificate and credit its fingerprint. */
    @Throws(IOException::class)
    fun keep(
        signed: PGPPublicKeyRing,
        credit: (String) -> Unit = {},
    ) {
        val bytes = PGPainless.asciiArmor(signed).toByteArray()
        store.importCert(bytes)
        // Credited only after the import returns; an IOException skips it.
        credit(Cert.of(signed).fingerprint)
    }

    /** Upload what has been signed; refused, naming the keyservers that did not accept it. */
    @Throws(IOException::class, Refused::class)
    fun publish(signed: PGPPublicKeyRing) {
        val results = keyserver.publish(PGPainless.asciiArmor(signed))
        // Keyservers mapped to false are the ones that refused. Any one of them fails the whole
        // publish.
        val refused = results.filterValues { !it }.keys
        if (refused.isNotEmpty()) {
            throw Refused(Failure.NOT_PUBLISHED, refused.joinToString(", "))
        }
    }

    enum class Failure {
        NO_KEY,
        NOT_FOUND,   // neither held nor offered by the keyserver
        UNREACHABLE, // nothing held, and the keyserver could not be asked
        SELF,        // the target is the signer's own key
        NO_MATCH,    // nothing, or too much, matches this identity
        NOT_PUBLISHED, // signed and kept here, refused by a keyserver
    }

    /**
     * Without a message, the failure's name is used.
     */
    class Refused(val why: Failure, message: String? = null) : Exception(message ?: why.name)

    companion object {

        /** Hex digits in a fingerprint. */
        const val FINGERPRINT_LENGTH = 40

        /** Hex digits of the fingerprint the holder reads out. */
        const val WINDOW = 8

        /** More certificates than this carrying one EID are refused. */
        const val MAX_CANDIDATES = 32

        /**
         * The single candidate whose digits at [offset] match what was typed, ignoring
         * anything that is not hex; null when none or several do.
         */
        fun matchWindow(
            candidates: List<String>,
            offset: Int,
            typed: String,
        ): String? {
            // Spaces and other separators are dropped, e.g. "ab12 cd34" becomes "AB12CD34".
            // Anything but exactly WINDOW hex digits matches nothing.
            val digits = typed.filter { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }.uppercase()
            if (digits.length != WINDOW) return null
            val agree = candidates.filter {
                // The length check runs first, so substring is only applied to 40-character
                // strings. The offset must be at most 32.
                it.length == FINGERPRINT_LENGTH &&
                    it.substring(offset, offset + WINDOW).equals(digits, ignoreCase = true)
            }
            // Two candidates sharing the window give null, the same as none.
            return agree.singleOrNull()
        }

        /** A random window-aligned offset into the fingerprint. */
        fun drawOffset(random: SecureRandom = SecureRandom()): Int =
            random.nextInt((FINGERPRINT_LENGTH - WINDOW) / WINDOW + 1) * WINDOW

        /** The fingerprint with the window at [offset] blanked out, in groups of four. */
        fun masked(fingerprint: String, offset: Int): String =
            (fingerprint.substring(0, offset) + "░".repeat(WINDOW) + fingerprint.substring(offset + WINDOW))
                .chunked(4).joinToString(" ")

        /** A sound `u4` EID cut to its first 25 characters; anything else as it is. */
        fun head(eid: String): String =
            if (eid.startsWith("u4") && Eid.bodyIsSound(eid)) eid.substring(0, 25) else eid

        /** The older `u4=`/`u5=` spelling of [head], or null when it has none. */
        fun oldHead(head: String): String? =
            if (head.length > 2 && head[0] == 'u' && (head[1] == '4' || head[1] == '5'))
                "u${head[1]}=${head.substring(2)}"
            else null

        fun carries(uid: String, head: String, old: String?) =
            uid.contains(head) || (old != null && uid.contains(old))
    }
}
