package org.velneto.foodjis.pgpid

import java.util.Date
import org.bouncycastle.bcpg.SignatureSubpacketTags
import org.bouncycastle.bcpg.attr.ImageAttribute
import org.bouncycastle.bcpg.sig.RevocationReasonTags
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector
import org.bouncycastle.openpgp.PGPUserAttributeSubpacketVector
import org.bouncycastle.openpgp.PGPUserAttributeSubpacketVectorGenerator
import org.pgpainless.PGPainless

/**
 * Les *modifications* d'un certificat lui-même. Non destructif — chaque
 * méthode rend un nouveau [PGPPublicKeyRing].
 *
 *   * Ajouter ou remplacer une identité ne *supprime* jamais l'ancienne.
 *   * On *réutilise* l'auto-signature d'identité (0x13/0x10) existante comme
 *     modèle, plutôt que d'en fabriquer une (préférences, drapeaux).
 *   * La date d'expiration se pose en recopiant le *reste* de l'auto-signature
 *     existante et en y substituant *Key Expiration Time* ; une date absente
 *     la retire explicitement.
 */
object CertEdit {

    /**
     * Ajoute un uid, auto-signé avec les préférences de l'existant.
     * Les signatures déjà posées sur les identités existantes sont gardées à
     * l'identique.
     */
    fun addUserId(ring: PGPPublicKeyRing, uid: String, signer: Signing.Signer,
                  now: Date = Date()): PGPPublicKeyRing {
        val key = ring.publicKey
        val model = selfSignature(key)
            ?: error("ce certificat n'a pas d'auto-signature à suivre")
        val sg = generator(key, model, signer)
        sg.init(PGPSignature.POSITIVE_CERTIFICATION, null)
        // The whole hashed area of the model is copied, so the new uid inherits its preferences,
        // flags and any expiry. Only the creation time and primary flag are replaced.
        sg.setHashedSubpackets(PGPSignatureSubpacketGenerator(model.hashedSubPackets).also {
            for (old in it.getSubpackets(SignatureSubpacketTags.CREATION_TIME)) it.removePacket(old)
            // The primary flag is removed so that a model taken from the primary uid does not make
            // the added uid primary too.
            for (old in it.getSubpackets(SignatureSubpacketTags.PRIMARY_USER_ID)) it.removePacket(old)
            // The new creation time must not be earlier than older self-signatures, or the
            // latest-signature lookups would keep picking the old one.
            it.setSignatureCreationTime(false, now)
            it.setIssuerFingerprint(false, key)
        }.generate())
        sg.setUnhashedSubpackets(PGPSignatureSubpacketGenerator().also {
            // The Issuer Key ID sits in the unhashed area, next to the hashed Issuer Fingerprint.
            it.setIssuerKeyID(false, key.keyID)
        }.generate())
        val certedKey = PGPPublicKey.addCertification(
            key, uid, sg.generateCertification(uid, key))
        return replace(ring, certedKey)
    }

    /**
     * Révoque chaque identité du certificat qui rapporte à [uid] par son
     * adresse. Refus si rien n'en subsiste digne de l'être.
     *
     * Seules les identités qui tiennent encore sont révoquées.
     */
    fun revokeUserIds(ring: PGPPublicKeyRing, uid: String, signer: Signing.Signer,
                      now: Date = Date()): PGPPublicKeyRing {
        val info = PGPainless.inspectKeyRing(ring, now)
        val mine = Property.sameAddress(info.userIds, uid)
        val standing = Cert.of(ring, now).standingUserIds.toSet()
        // Only uids that still stand are revoked, so repeating the call does not stack
        // revocations. It fails when none remain.
        val targets = mine.filter { it in standing }
        if (targets.isEmpty())
            error("cette identité est déjà révoquée sur la copie détenue ici " +
                    "(${mine.size} uid vus)")
        var c = ring
        // Each revocation reads ring.publicKey of the ring returned by the previous step, so
        // earlier ones are kept.
        for (u in targets) c = revokeOne(c, u, signer, now)
        return c
    }

    /**
     * Sur la copie : ajoute l'adresse [address] si elle n'y figure pas, et
     * *resignée* si elle y figure — même uid, nouvelle auto-signature.
     */
    fun addEmail(ring: PGPPublicKeyRing, address: String, signer: Signing.Signer,
                 now: Date = Date()): PGPPublicKeyRing {
        val uid = Property.emailUid(address)
        val want = Property.addressOf(uid) ?: error("cette adresse ne ressemble pas à une adresse")
        val info = PGPainless.inspectKeyRing(ring, now)
        val existing = info.userIds.filter { Property.addressOf(it) == want }
        // When no uid carries the address, a new uid is added instead of resigning.
        if (existing.isEmpty()) return addUserId(ring, uid, signer, now)
        // The primary key's current expiry is reused. When there is none, the resign also leaves
        // the uid without expiry.
        val expiry = info.primaryKeyExpirationDate
        var c = ring
        for (u in existing) c = resign(c, u, expiry, signer, now)
        return c
    }

    /**
     * Met [uid] à jour en resignant son auto-signature avec la date
     * d'expiration.
     *
     * Copie la dernière auto-signature *de cet uid* ; à défaut, la plus récente
     * du certificat.
     */
    private fun resign(ring: PGPPublicKeyRing, uid: String, expiry: Date?,
                       signer: Signing.Signer, now: Date): PGPPublicKeyRing {
        val key = ring.publicKey
        // When the uid has no self-signature of its own, the most recent one on the certificate
        // serves as template.
        val model = signatureOver(key, uid)
            ?: selfSignature(key) ?: error("ce certificat n'a pas d'auto-signature à suivre")
        val sg = generator(key, model, signer)
        sg.init(PGPSignature.POSITIVE_CERTIFICATION, null)
        sg.setHashedSubpackets(restamped(model, key, expiry, now, key))
        sg.setUnhashedSubpackets(PGPSignatureSubpacketGenerator().also {
            it.setIssuerKeyID(false, key.keyID)
        }.generate())
        val resigned = PGPPublicKey.addCertification(
            key, uid, sg.generateCertification(uid, key))
        return replace(ring, resigned)
    }

    /**
     * Rend [uid] primaire — et l'être *seul* : les autres identités qui
     * portent le drapeau le perdent.
     */
    fun setPrimaryUserId(ring: PGPPublicKeyRing, uid: String, signer: Signing.Signer,
                         now: Date = Date()): PGPPublicKeyRing {
        val key = ring.publicKey
        val standing = Cert.of(ring, now).standingUserIds
        if (uid !in standing)
            error("cette identité ne tient pas sur la copie détenue ici")
        val info = PGPainless.inspectKeyRing(ring, now)

        // Chaque nouvelle certification s'ajoute à la clé rendue par la précédente.
        var host = flag(key, key, uid, primary = true, signer, now)
        for (o in standing) {
            if (o == uid) continue
            // If the latest certification cannot be read, the uid counts as not flagged and is
            // left alone.
            val flagged = runCatching {
                info.getLatestUserIdCertification(o)?.hashedSubPackets?.isPrimaryUserID
            }.getOrNull() == true
            if (flagged) host = flag(host, key, o, primary = false, signer, now)
        }
        return PGPPublicKeyRing.insertPublicKey(ring, host)
    }

    /**
     * Une auto-signature d'identité réémise à l'identique, à la date et au
     * drapeau _primary user ID_ près. [carrying] reçoit la certification,
     * [key] signe.
     */
    private fun flag(carrying: PGPPublicKey, key: PGPPublicKey, uid: String, primary: Boolean,
                     signer: Signing.Signer, now: Date): PGPPublicKey {
        // The model is looked up on key, the unchanged original, even when carrying already holds
        // newer certifications.
        val model = signatureOver(key, uid)
            ?: error("cette identité n'a pas d'auto-signature à suivre")
        val sg = generator(key, model, signer)
        sg.init(PGPSignature.POSITIVE_CERTIFICATION, null)
        sg.setHashedSubpackets(PGPSignatureSubpacketGenerator(model.hashedSubPackets).also {
            for (old in it.getSubpackets(SignatureSubpacketTags.CREATION_TIME)) it.removePacket(old)
            for (old in it.getSubpackets(SignatureSubpacketTags.PRIMARY_USER_ID)) it.removePacket(old)
            it.setSignatureCreationTime(false, now)
            it.setPrimaryUserID(false, primary)
            it.setIssuerFingerprint(false, key)
        }.generate())
        sg.setUnhashedSubpackets(issuer(key))
        return PGPPublicKey.addCertification(carrying, uid, sg.generateCertification(uid, key))
    }

    /**
     * Motif posé dans la révocation du certificat, avec son code.
     */
    enum class Reason(val tag: Byte) {
        /**
         * These are the reason-for-revocation codes of the OpenPGP standard. 0x20 used for uids
         * means the user ID is no longer valid.
         */
        COMPROMISED(RevocationReasonTags.KEY_COMPROMISED), RETIRED(RevocationReasonTags.KEY_RETIRED), SUPERSEDED(RevocationReasonTags.KEY_SUPERSEDED)
    }

    /**
     * Révoque le certificat tout entier.
     *
     * Signature [PGPSignature.KEY_REVOCATION] (0x20) directe sur la clé. On ne
     * touche ni aux identités, ni aux liaisons de sous-clés.
     *
     * Refuse de se rejouer sur ce qui l'est déjà.
     */
    fun revokeKey(ring: PGPPublicKeyRing, why: Reason, signer: Signing.Signer,
                  now: Date = Date()): PGPPublicKeyRing {
        val key = ring.publicKey
        // Revoking twice is refused.
        if (key.hasRevocation()) error("ce certificat est déjà révoqué sur la copie détenue ici")
        val model = selfSignature(key)
            ?: error("ce certificat n'a pas d'auto-signature à suivre")
        val sg = generator(key, model, signer)
        sg.init(PGPSignature.KEY_REVOCATION, null)
        // The hashed area is built fresh. The model only supplies the hash algorithm through
        // generator.
        sg.setHashedSubpackets(PGPSignatureSubpacketGenerator().also {
            it.setIssuerFingerprint(false, key)
            it.setSignatureCreationTime(false, now)
            it.setRevocationReason(false, why.tag, "")
        }.generate())
        sg.setUnhashedSubpackets(issuer(key))
        val revoked = PGPPublicKey.addCertification(key, sg.generateCertification(key))
        return replace(ring, revoked)
    }

    /**
     * Émet une révocation de certification d'identité (0x30) sur [uid].
     */
    private fun revokeOne(ring: PGPPublicKeyRing, uid: String, signer: Signing.Signer,
                          now: Date): PGPPublicKeyRing {
        val key = ring.publicKey
        val model = selfSignature(key)
            ?: error("ce certificat n'a pas d'auto-signature à suivre")
        val sg = generator(key, model, signer)
        sg.init(PGPSignature.CERTIFICATION_REVOCATION, null)
        // Fresh subpackets are used. Nothing is copied from the model, which fixes only the hash
        // algorithm.
        sg.setHashedSubpackets(PGPSignatureSubpacketGenerator().also {
            it.setIssuerFingerprint(false, key)
            it.setSignatureCreationTime(false, now)
            // 0x20 : l'identité n'est plus valable.
            it.setRevocationReason(false, RevocationReasonTags.USER_NO_LONGER_VALID,
                "")
        }.generate())
        sg.setUnhashedSubpackets(PGPSignatureSubpacketGenerator().also {
            it.setIssuerKeyID(false, key.keyID)
        }.generate())
        val revoked = PGPPublicKey.addCertification(
            key, uid, sg.generateCertification(uid, key))
        return replace(ring, revoked)
    }

    /**
     * Ajoute [new], puis révoque [old] s'il est donné et différent. L'ancien
     * n'est pas supprimé.
     */
    fun replaceUserId(ring: PGPPublicKeyRing, old: String?, new: String,
                      signer: Signing.Signer, now: Date = Date()): PGPPublicKeyRing {
        val added = addUserId(ring, new, signer, now)
        // When old equals new, revoking would cancel the uid just added, so only the addition is
        // kept.
        return if (old == null || old == new) added else revokeOne(added, old, signer, now)
    }

    /**
     * Pose une image JPEG comme photo de contact — et retire les
     * précédentes.
     *
     * L'auto-signature est ré-émise avec le drapeau _primary user ID_ retiré.
     * Les précédentes reçoivent une signature
     * [PGPSignature.CERTIFICATION_REVOCATION], comme [revokeOne].
     */
    fun replaceImage(ring: PGPPublicKeyRing, jpeg: ByteArray, signer: Signing.Signer,
                     now: Date = Date()): PGPPublicKeyRing {
        val key = ring.publicKey
        val model = selfSignature(key)
            ?: error("ce certificat n'a pas d'auto-signature à suivre")

        // Les images tenant sont lues *avant* d'ajouter la nouvelle.
        val standing = standingImages(key)

        val avatar = PGPUserAttributeSubpacketVectorGenerator().also {
            it.setImageAttribute(ImageAttribute.JPEG, jpeg)
        }.generate()
        var host = PGPPublicKey.addCertification(
            key, avatar, certifyImage(key, model, signer, avatar, now))
        for (old in standing) host = PGPPublicKey.addCertification(
            host, old, revokeImage(key, model, signer, old, now))
        return replace(ring, host)
    }

    /** Les images *tenant* (non révoquées), celles que nous allons remplacer. */
    private fun standingImages(key: PGPPublicKey): List<PGPUserAttributeSubpacketVector> {
        val out = ArrayList<PGPUserAttributeSubpacketVector>()
        val it = key.userAttributes ?: return out
        while (it.hasNext()) {
            val a = it.next()
            val data = a?.imageAttribute?.imageData
            // Attributes without image data are not photos and are never revoked here.
            if (data == null || data.isEmpty()) continue
            var latest: PGPSignature? = null
            val sigs = key.getSignaturesForUserAttribute(a) ?: continue
            while (sigs.hasNext()) {
                val s = sigs.next()
                // Only self-signatures count. On equal times, the one met last wins.
                if (s.keyID == key.keyID &&
                    (latest == null || !s.creationTime.before(latest.creationTime)))
                    latest = s
            }
            // An image with no self-signature at all still counts as standing and will be revoked.
            if (latest == null || latest.signatureType != PGPSignature.CERTIFICATION_REVOCATION)
                out.add(a)
        }
        return out
    }

    /**
     * Certifie l'image [image] par une auto-signature 0x13 copiée de [model],
     * sans drapeau _primary user ID_.
     */
    private fun certifyImage(key: PGPPublicKey, model: PGPSignature, signer: Signing.Signer,
                             image: PGPUserAttributeSubpacketVector, now: Date): PGPSignature {
        val sg = generator(key, model, signer)
        sg.init(PGPSignature.POSITIVE_CERTIFICATION, null)
        sg.setHashedSubpackets(PGPSignatureSubpacketGenerator(model.hashedSubPackets).also {
            for (old in it.getSubpackets(SignatureSubpacketTags.CREATION_TIME)) it.removePacket(old)
            for (old in it.getSubpackets(SignatureSubpacketTags.PRIMARY_USER_ID)) it.removePacket(old)
            it.setSignatureCreationTime(false, now)
            it.setIssuerFingerprint(false, key)
        }.generate())
        sg.setUnhashedSubpackets(issuer(key))
        return sg.generateCertification(image, key)
    }

    private fun revokeImage(key: PGPPublicKey, model: PGPSignature, signer: Signing.Signer,
                            image: PGPUserAttributeSubpacketVector, now: Date): PGPSignature {
        val sg = generator(key, model, signer)
        sg.init(PGPSignature.CERTIFICATION_REVOCATION, null)
        sg.setHashedSubpackets(PGPSignatureSubpacketGenerator().also {
            it.setIssuerFingerprint(false, key)
            it.setSignatureCreationTime(false, now)
            it.setRevocationReason(false, RevocationReasonTags.USER_NO_LONGER_VALID, "")
        }.generate())
        sg.setUnhashedSubpackets(issuer(key))
        return sg.generateCertification(image, key)
    }

    /** Le sous-paquet non haché *Issuer Key ID*. */
    private fun issuer(key: PGPPublicKey): PGPSignatureSubpacketVector =
        PGPSignatureSubpacketGenerator().also { it.setIssuerKeyID(false, key.keyID) }.generate()

    /** Générateur de certification servi par le [Signing.Signer], avec
     * l'algorithme de hachage de [model]. */
    private fun generator(key: PGPPublicKey, model: PGPSignature, signer: Signing.Signer):
            PGPSignatureGenerator =
        PGPSignatureGenerator(
            Signing.Builder(key.keyID, key.algorithm, signer, model.hashAlgorithm))

    /**
     * Pose ([at]) ou retire ([at] nul) l'expiration du certificat.
     *
     * Réécrit l'auto-signature de chaque identité qui tient et la signature de
     * liaison de chaque sous-clé, en recopiant l'existante. Les identités dont
     * l'adresse a été révoquée sont laissées telles quelles.
     */
    fun setExpiry(ring: PGPPublicKeyRing, at: Date?, signer: Signing.Signer,
                  now: Date = Date()): PGPPublicKeyRing {
        val key = ring.publicKey
        val info = PGPainless.inspectKeyRing(ring, now)
        val revoked = info.userIds.filter { info.getUserIdRevocation(it) != null }
            .mapNotNullTo(HashSet()) { Property.addressOf(it) }
        // A valid uid is skipped if any revoked uid shares its address. A uid with no parsable
        // address is always kept.
        val standing = info.validUserIds.filter { uid ->
            val address = Property.addressOf(uid)
            address == null || address !in revoked
        }
        if (standing.isEmpty()) error("ce certificat n'a aucune identité qui tienne")

        // Les identités d'abord, puis les sous-clés.
        var host = key
        for (uid in standing) {
            // A uid without its own self-signature is passed over rather than failing the whole
            // change.
            val model = signatureOver(key, uid) ?: continue
            val sg = generator(key, model, signer)
            sg.init(PGPSignature.POSITIVE_CERTIFICATION, null)
            sg.setHashedSubpackets(restamped(model, key, at, now, key))
            sg.setUnhashedSubpackets(issuer(key))
            host = PGPPublicKey.addCertification(host, uid, sg.generateCertification(uid, key))
        }

        // The updated primary is inserted before the subkeys, and each bound subkey then replaces
        // its entry in out.
        var out = PGPPublicKeyRing.insertPublicKey(ring, host)
        val subs = ring.publicKeys
        while (subs.hasNext()) {
            val sub = subs.next()
            if (sub.isMasterKey) continue
            val model = bindingSignature(sub) ?: continue
            val sg = generator(key, model, signer)
            // The binding is signed by the primary over the subkey. The expiry inside it counts
            // from the subkey's own creation time.
            sg.init(PGPSignature.SUBKEY_BINDING, null)
            sg.setHashedSubpackets(restamped(model, sub, at, now, key))
            sg.setUnhashedSubpackets(issuer(key))
            val bound = PGPPublicKey.addCertification(sub, sg.generateCertification(key, sub))
            out = PGPPublicKeyRing.insertPublicKey(out, bound)
        }
        return out
    }

    /**
     * L'auto-signature [model] réécrite : ses sous-paquets hachés recopiés, sauf
     * la date de création et *Key Expiration Time*, exprimé en secondes
     * comptées depuis la création de [over]. `0` la retire. [by], la clé qui
     * signe, y est nommée comme émettrice.
     */
    private fun restamped(model: PGPSignature, over: PGPPublicKey, at: Date?,
                          now: Date, by: PGPPublicKey): PGPSignatureSubpacketVector =
        PGPSignatureSubpacketGenerator(model.hashedSubPackets).also {
            for (old in it.getSubpackets(SignatureSubpacketTags.CREATION_TIME)) it.removePacket(old)
            // Any existing expiry packets are dropped first so the new value is the only one in
            // the hashed area.
            for (old in it.getSubpackets(SignatureSubpacketTags.KEY_EXPIRE_TIME)) it.removePacket(old)
            it.setSignatureCreationTime(false, now)
            val seconds = if (at == null) 0L
                          else secondsFrom(over.creationTime, at)
            // Seconds zero means no expiry, so a null date removes it. Otherwise the value counts
            // from the creation of over, not from now. For example, a key made at T and expiring
            // at T plus 30 days gives 2,592,000.
            it.setKeyExpirationTime(true, seconds)
            it.setIssuerFingerprint(false, by)
        }.generate()

    /** Secondes qui amènent de [made] à [until], au moins 1 : `0` retirerait
     * l'expiration. */
    private fun secondsFrom(made: Date, until: Date): Long =
        ((until.time - made.time) / 1000L).coerceAtLeast(1L)

    /** L'auto-signature d'identité (0x13 ou 0x10) la plus récente sur [uid],
     * ou nul. */
    fun signatureOver(key: PGPPublicKey, uid: String): PGPSignature? {
        var best: PGPSignature? = null
        val sigs = key.getSignaturesForID(uid) ?: return null
        while (sigs.hasNext()) {
            val s = sigs.next()
            // Only 0x13 or 0x10 signatures by this key that have a hashed area qualify. On equal
            // times, the last one seen wins.
            if (s.keyID == key.keyID &&
                (s.signatureType == PGPSignature.POSITIVE_CERTIFICATION ||
                 s.signatureType == PGPSignature.DEFAULT_CERTIFICATION) &&
                s.hashedSubPackets != null &&
                (best == null || !s.creationTime.before(best.creationTime)))
                best = s
        }
        return best
    }

    /**
     * L'uid qui porte l'auto-signature d'identité la plus récente du
     * certificat, avec elle, ou nul s'il n'y en a pas.
     */
    fun selfSignatureOver(key: PGPPublicKey): Pair<String, PGPSignature>? {
        var best: Pair<String, PGPSignature>? = null
        val uids = key.userIDs
        while (uids.hasNext()) {
            val uid = uids.next()
            val sigs = key.getSignaturesForID(uid) ?: continue
            while (sigs.hasNext()) {
                val s = sigs.next()
                // The same filter as signatureOver, kept across all uids together with the uid
                // that carries the result.
                if (s.keyID == key.keyID &&
                    (s.signatureType == PGPSignature.POSITIVE_CERTIFICATION ||
                     s.signatureType == PGPSignature.DEFAULT_CERTIFICATION) &&
                    s.hashedSubPackets != null &&
                    (best == null || !s.creationTime.before(best.second.creationTime)))
                    best = uid to s
            }
        }
        return best
    }

    /**
     * La signature de liaison d'une sous-clé : `0x18` *Subkey Binding
     * Signature*, la plus *récente*, ou nul.
     */
    private fun bindingSignature(sub: PGPPublicKey): PGPSignature? {
        var best: PGPSignature? = null
        val sigs = sub.signatures ?: return null
        while (sigs.hasNext()) {
            val s = sigs.next()
            // Only the most recent 0x18 signature with a hashed area is kept. Ties go to the last
            // one seen.
            if (s.signatureType == PGPSignature.SUBKEY_BINDING &&
                s.hashedSubPackets != null &&
                (best == null || !s.creationTime.before(best.creationTime)))
                best = s
        }
        return best
    }

    /**
     * L'auto-signature d'identité *la plus récente* du certificat, ou nul.
     */
    fun selfSignature(key: PGPPublicKey): PGPSignature? {
        var best: PGPSignature? = null
        val uids = key.userIDs
        while (uids.hasNext()) {
            val uid = uids.next()
            val sigs = key.getSignaturesForID(uid) ?: continue
            while (sigs.hasNext()) {
                val s = sigs.next()
                if (s.keyID == key.keyID &&
                    (s.signatureType == PGPSignature.POSITIVE_CERTIFICATION ||
                     s.signatureType == PGPSignature.DEFAULT_CERTIFICATION) &&
                    s.hashedSubPackets != null &&
                    (best == null || s.creationTime.after(best.creationTime)))
                    best = s
            }
        }
        return best
    }

    /**
     * The entry with the same key ID is replaced in a new ring. The ring passed in is left
     * unchanged.
     */
    private fun replace(ring: PGPPublicKeyRing, key: PGPPublicKey): PGPPublicKeyRing =
        PGPPublicKeyRing.insertPublicKey(ring, key)
}
