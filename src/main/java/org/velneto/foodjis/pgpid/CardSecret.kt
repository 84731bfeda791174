package org.velneto.foodjis.pgpid

import java.io.ByteArrayInputStream
import java.io.IOException
import java.math.BigInteger
import org.bouncycastle.bcpg.ECPublicBCPGKey
import org.bouncycastle.bcpg.ECSecretBCPGKey
import org.bouncycastle.bcpg.EdSecretBCPGKey
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags
import org.bouncycastle.openpgp.PGPException
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory
import org.pgpainless.PGPainless
import org.pgpainless.algorithm.KeyFlag
import org.pgpainless.key.info.KeyRingInfo
import org.pgpainless.key.protection.UnlockSecretKey
import org.pgpainless.util.Passphrase

/** Une clé secrète toute prête à être rangée sur une carte : les ~32 octets secrets de chaque partie. */
class CardSecret private constructor(val ring: PGPSecretKeyRing) {

    val fingerprint: String = hex(ring.publicKey.fingerprint)

    /** Le certificate public correspondant. */
    val certificate: PGPPublicKeyRing = PGPainless.extractCertificate(ring)

    /** Les clés secrètes sont-elles protégées par une phrase secrète (S2K) ? */
    val isProtected: Boolean
        get() = ring.secretKeys.asSequence().any { it.s2KUsage != 0 } // 0 = en clair

    /** Une partie secrète prête à être injectée sur la carte (tries SIG, DEC, AUT). */
    class Slot(
        val index: Int,
        /** algo + OID PGP nu, exactement les octets à placer dans le template de clé. */
        val attributes: ByteArray,
        /** scalaire secret ou graine, paddé à gauche à 32 octets. */
        val secret: ByteArray,
        val fingerprint: ByteArray,
        val created: Long,
    ) {
        fun wipe() = secret.fill(0)
    }

    /**
     * Extrait les clés des rôles signature (primary), déchiffrement (X25519) et authentification.
     * Protégé : [passphrase] permet de déverrouiller.
     */
    @Throws(IOException::class, PGPException::class, Unfit::class)
    fun slots(passphrase: CharArray?): List<Slot> {
        val info = PGPainless.inspectKeyRing(ring)
        val master = ring.publicKey

        if (!isCurve(master, PublicKeyAlgorithmTags.EDDSA, ED25519)) {
            throw Unfit("la clé principale n'est pas une clé Ed25519")
        }

        // The primary key and revoked or not validly bound subkeys can never be picked for the
        // decryption or authentication slot.
        val candidates =
            ring.publicKeys.asSequence()
                .filter { !it.isMasterKey && !it.hasRevocation() && info.isKeyValidlyBound(it.keyID) }
                .toList()

        val dec =
            newest(candidates.filter {
                isCurve(it, PublicKeyAlgorithmTags.ECDH, CURVE25519) &&
                    (flagsOf(info, it).contains(KeyFlag.ENCRYPT_COMMS) ||
                        flagsOf(info, it).contains(KeyFlag.ENCRYPT_STORAGE))
            }) ?: throw Unfit("pas de sous-clé Curve25519 de chiffrement")

        val aut =
            newest(
                candidates.filter {
                    isCurve(it, PublicKeyAlgorithmTags.EDDSA, ED25519) &&
                        flagsOf(info, it).contains(KeyFlag.AUTHENTICATION)
                },
            ) ?: throw Unfit("pas de sous-clé Ed25519 d'authentification")

        // finally clears this copy; the caller's array is left for the caller to wipe.
        val pass = passphrase?.let { Passphrase(it.copyOf()) } ?: Passphrase.emptyPassphrase()
        val out = mutableListOf<Slot>()
        try {
            // The list index is the slot: 0 is signature (primary), 1 is decryption, 2 is
            // authentication.
            listOf(master, dec, aut).forEachIndexed { index, pub ->
                val sec = ring.getSecretKey(pub.keyID) ?: throw Unfit("une partie secrète manque")
                val unlocked = UnlockSecretKey.unlockSecretKey(sec, pass)
                val priv = unlocked.privateKeyDataPacket
                val scalar =
                    when (priv) {
                        is EdSecretBCPGKey -> priv.x
                        is ECSecretBCPGKey -> priv.x
                        else -> throw Unfit("partie secrète d'un type inattendu")
                    }
                out +=
                    Slot(
                        index = index,
                        attributes = byteArrayOf(pub.algorithm.toByte()) + oidOf(pub),
                        secret = fixed(scalar),
                        fingerprint = pub.fingerprint,
                        created = pub.creationTime.time / 1000,
                    )
            }
        } catch (e: Exception) {
            // A failure midway wipes the secrets already extracted before rethrowing.
            out.forEach { it.wipe() }
            throw e
        } finally {
            pass.clear()
        }
        return out
    }

    val eid: String?
        get() = Cert.of(certificate).eid

    val email: String?
        get() = Cert.of(certificate).emails.firstOrNull()

    private fun isCurve(key: PGPPublicKey, algorithm: Int, oid: String): Boolean {
        if (key.algorithm != algorithm) return false
        // Non-EC keys yield false rather than an exception.
        val pkt = key.publicKeyPacket.key as? ECPublicBCPGKey ?: return false
        return pkt.curveOID.id == oid
    }

    @Throws(IOException::class)
    private fun oidOf(key: PGPPublicKey): ByteArray {
        val pkt = key.publicKeyPacket.key as ECPublicBCPGKey
        val der = pkt.curveOID.encoded // OBJECT IDENTIFIER + longueur
        // Skips the DER tag and the single-byte length, which holds only while the encoded OID is
        // under 128 bytes.
        return der.copyOfRange(2, der.size)
    }

    class Unfit(message: String) : Exception(message)

    companion object {
        const val ED25519 = "1.3.6.1.4.1.11591.15.1"
        const val CURVE25519 = "1.3.6.1.4.1.3029.1.5.1"

        /** null si les octets ne sont pas une clé secrète — un certificate nu, un autre objet. */
        fun read(bytes: ByteArray): CardSecret? = runCatching {
            val input = PGPUtil.getDecoderStream(ByteArrayInputStream(bytes))
            // Only the first object is looked at. Any parse failure makes read return null.
            val obj = BcPGPObjectFactory(input).nextObject()
            (obj as? PGPSecretKeyRing)?.let { CardSecret(it) }
        }.getOrNull()

        /** Un scalaire secret en 32 octets, zéros de tête rétablis. Refuse tout ce qui est plus long. */
        @Throws(Unfit::class)
        fun fixed(n: BigInteger): ByteArray {
            // toByteArray() is two's complement, so a 32-byte scalar with its top bit set comes
            // back as 33 bytes with a leading zero, and a small scalar comes back shorter than 32.
            val raw = n.toByteArray()
            val len = 32
            val out = ByteArray(len)
            // Example: 33 bytes give start 1, dropping the sign byte; 31 bytes give start 0,
            // copied to offset 1 so the first byte stays zero.
            val start = maxOf(0, raw.size - len)
            // Les octets de tête au-delà de la longueur doivent tous être nuls.
            if (raw.size - start > len) throw Unfit("partie secrète trop longue")
            // Only leading zero bytes may be dropped; anything else does not fit in 32 bytes.
            if (start > 0 && raw.copyOfRange(0, start).any { it != 0.toByte() }) {
                throw Unfit("partie secrète trop longue")
            }
            System.arraycopy(raw, start, out, len - (raw.size - start), raw.size - start)
            // Scrubs the intermediate copy of the secret; only the returned array carries it.
            raw.fill(0)
            return out
        }

        private fun hex(bytes: ByteArray): String =
            bytes.joinToString("") { "%02X".format(it) }

        private fun flagsOf(info: KeyRingInfo, key: PGPPublicKey): List<KeyFlag> =
            runCatching { info.getKeyFlagsOf(key.keyID) }.getOrNull() ?: emptyList()

        /**
         * Returns null on an empty list, which the callers turn into Unfit. On equal times the
         * first key wins.
         */
        private fun newest(keys: List<PGPPublicKey>): PGPPublicKey? = keys.maxByOrNull { it.creationTime.time }
    }
}
