package org.velneto.foodjis

import java.io.File
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.velneto.foodjis.card.OpenPgpCard
import org.velneto.foodjis.openpgp.Decrypt

/** Has the card open the session key of a message another app asked to read. */
class DecryptActivity : CardErrandActivity() {

    override fun words() = Words(
        R.string.decrypt_title, R.string.decrypt_asks, R.string.decrypt_asks_pin,
        R.string.decrypt_nothing, R.string.decrypt_given_up, R.string.card_other_card,
    )

    /** The service's own name for the operation, so the journal lines of one request agree. */
    override fun named() = "decrypt_verify"

    /**
     * The parked input is the session-key field of the message: the card turns its ephemeral point
     * into the shared secret, from which the session key is unwrapped here.
     */
    override fun errand(card: OpenPgpCard, code: String, mine: PGPPublicKeyRing, asked: File): ByteArray {
        val key = Decrypt.encryptionKey(mine)
            ?: throw IllegalStateException("this certificate carries no key that opens messages")
        val locked = Decrypt.unpick(asked.readBytes())
        // Deciphering needs the PIN verified for the other operations (mode 82).
        card.verify(code)
        return Decrypt.sessionKey(key, card.decipher(locked.ephemeral), locked)
    }
}
