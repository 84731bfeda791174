/*
 * Checks the card-backed OpenPGP paths end to end against a SoftCard. A detached signature made
 * through the card's signer must verify for the original text and fail for altered text. A message
 * encrypted to the card's certificate must decrypt when the session key is recovered through the
 * card's decipher call, which is wired into Verify.read as an opener callback.
 */
package org.velneto.foodjis.openpgp

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.velneto.foodjis.pgpid.SoftCard

class CardCryptoTest {
    private val text = "Meet me at noon.\n".toByteArray()

    @Test
    fun aSignatureMadeThroughTheCardVerifies() {
        val card = SoftCard()
        val signature = Sign.detached(ByteArrayInputStream(text), card.certificate, card.signer)
        val verdict = Verify.read(ByteArrayInputStream(text), ByteArrayOutputStream(), listOf(card.certificate), detached = signature)
        assertTrue(verdict.toString(), verdict is Verify.Verdict.Signed)
        val forged = Verify.read(ByteArrayInputStream("Meet me at one.\n".toByteArray()), ByteArrayOutputStream(),
            listOf(card.certificate), detached = signature)
        // Only the time in the text changes, so any verdict other than Signed means the forgery
        // was caught.
        assertTrue(forged !is Verify.Verdict.Signed)
    }

    @Test
    fun aMessageSealedForTheCardOpensWithIt() {
        val card = SoftCard()
        val sealed = ByteArrayOutputStream()
        Encrypt.sealed(ByteArrayInputStream(text), sealed, listOf(card.certificate), armored = true)
        // The double bang makes the test fail at once if the certificate yields no encryption key.
        val key = Decrypt.encryptionKey(card.certificate)!!
        // The callback splits the locked data, hands only its ephemeral point to the card, and
        // derives the session key from the card's answer and the locked parts.
        val opener = Decrypt.opener(card.certificate, key) { data ->
            val locked = Decrypt.unpick(data)
            Decrypt.sessionKey(key, card.decipher(locked.ephemeral), locked)
        }
        val out = ByteArrayOutputStream()
        // No certificates are given, so nothing is checked as a signer here; only the opened
        // plaintext matters.
        Verify.read(ByteArrayInputStream(sealed.toByteArray()), out, emptyList(), openers = listOf(opener))
        assertEquals(String(text), out.toString())
    }
}
