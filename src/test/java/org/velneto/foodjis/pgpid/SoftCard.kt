package org.velneto.foodjis.pgpid

import java.util.Date
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.openpgp.PGPPublicKeyRing

/** A key made by the app's own GenKey, whose secret parts play the card's: it signs digests and opens ECDH points. */
class SoftCard(email: String = "alice@example.org", now: Date = Date()) {
    val secret = CardSecret.read(GenKey.export(GenKey.generate(EID, email, GenKey.defaultName(email), now)))!!
    val certificate: PGPPublicKeyRing get() = secret.certificate
    private val slots = secret.slots(null)

    /** The card's PSO:COMPUTE DIGITAL SIGNATURE: Ed25519 over the digest. */
    val signer = Signing.Signer { digest ->
        Ed25519Signer().run {
            init(true, Ed25519PrivateKeyParameters(slots[0].secret))
            update(digest, 0, digest.size)
            generateSignature()
        }
    }

    /** The card's PSO:DECIPHER: X25519 of the stored scalar (kept big-endian, as OpenPGP writes it) and the point. */
    fun decipher(point: ByteArray): ByteArray {
        val shared = ByteArray(32)
        X25519PrivateKeyParameters(slots[1].secret.reversedArray())
            .generateSecret(org.bouncycastle.crypto.params.X25519PublicKeyParameters(point.takeLast(32).toByteArray()), shared, 0)
        return shared
    }

    companion object {
        const val EID = "u5017000000000.000e_48.85_002.35"
    }
}
