/*
 * Produces a detached OpenPGP signature of the requested file with the card's signing key. The
 * errand flow supplies the card, the entered code, the public key ring and the file, and receives
 * the signature bytes.
 */
package org.velneto.foodjis

import java.io.File
import java.io.FileInputStream
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.velneto.foodjis.card.OpenPgpCard
import org.velneto.foodjis.openpgp.Sign
import org.velneto.foodjis.pgpid.Signing

/** Makes a detached signature of a file with the card. */
class SignActivity : CardErrandActivity() {

    companion object {
        /** Intent extra: sign the input as text rather than as binary. */
        const val EXTRA_TEXT = "text"
    }

    override fun words() = Words(
        R.string.sign_title, R.string.sign_asks, R.string.sign_asks_pin,
        R.string.sign_nothing, R.string.sign_given_up, R.string.card_other_card,
    )

    override fun named() = "detached_sign"

    override fun errand(card: OpenPgpCard, code: String, mine: PGPPublicKeyRing, asked: File): ByteArray {
        // Every digest handed to this callback is signed only after the code has been verified for
        // signing on the card.
        val signer = Signing.Signer { digest ->
            card.verifyForSigning(code)
            card.signDigest(digest)
        }
        // The text extra picks canonical-text signing; without it, binary signing is used.
        val canonical = if (intent.getBooleanExtra(EXTRA_TEXT, false)) PGPSignature.CANONICAL_TEXT_DOCUMENT else PGPSignature.BINARY_DOCUMENT
        return FileInputStream(asked).use { Sign.detached(it, mine, signer, type = canonical) }
    }
}
