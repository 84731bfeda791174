/*
 * Drives OpenPgpCard against a software card built from a freshly generated key. The tests check
 * selection, fingerprints, algorithm, PIN counters and blocking, and the bytes decipher sends.
 * Before each test Words is given plain formats, so refusal messages are built from ids and
 * arguments without Android resources.
 */
package org.velneto.foodjis.card

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.velneto.foodjis.pgpid.SoftCard as Key
import org.velneto.foodjis.pgpid.Words
import org.velneto.foodjis.standin.SoftCard

class OpenPgpCardTest {
    /**
     * The same key backs the card, so both the signature and anchor fingerprints read back must
     * equal key.secret.fingerprint.
     */
    private val key = Key()
    private val card = OpenPgpCard(SoftCard(key.secret))

    @Before
    fun words() {
        Words.text = { id, args -> "$id ${args.joinToString()}" }
        Words.plural = { id, count, _ -> "$id $count" }
    }

    @Test
    fun theCardIsReadAndTakesItsPin() {
        card.select()
        assertTrue(card.applicationIdentifier()!!.isOpenPgp)
        val fingerprints = card.fingerprints()
        assertEquals(key.secret.fingerprint, fingerprints.signature)
        assertEquals(key.secret.fingerprint, fingerprints.anchor)
        assertTrue(card.signatureAlgorithm()!!.isEdDsa)
        // A fresh card reports 3 PIN tries and 3 admin tries, with 0 in the middle value.
        assertEquals(OpenPgpCard.Retries(3, 0, 3), card.retries())
        card.verify(OpenPgpCard.DEFAULT_PIN)
        card.verifyAdmin(OpenPgpCard.DEFAULT_ADMIN)
    }

    @Test
    fun aWrongPinCountsDownThenBlocks() {
        card.select()
        for (left in listOf(2, 1, 0)) {
            // Each wrong PIN lowers the counter by one, from 2 down to 0. The refusal is marked
            // wrongCode and reports the same count that retries then returns.
            val refused = refusal { card.verify("654321") }
            assertTrue(refused.wrongCode)
            assertEquals(left, refused.left)
            assertEquals(left, card.retries().pin)
        }
        // Blocked: even the right PIN is refused now.
        assertEquals(0x6983, refusal { card.verify(OpenPgpCard.DEFAULT_PIN) }.statusWord)
        assertTrue(card.retries().pinIsBlocked)
        assertEquals(3, card.retries().adminPin)
    }

    @Test
    fun aLongEphemeralPointIsSentInLongFormLengths() {
        // A point of 133 bytes, as on P-521: the card must find it again in A6 > 7F49 > 86.
        val point = ByteArray(133) { (it + 1).toByte() }
        var sent = ByteArray(0)
        // This channel answers 9000 to anything and records the APDU. The slice drops the four
        // header bytes and the length byte in front, and the last byte, leaving the data field.
        OpenPgpCard(object : CardChannel {
            override fun transceive(apdu: ByteArray) = byteArrayOf(0x90.toByte(), 0x00).also { sent = apdu }
        }).decipher(point)
        assertArrayEquals(point, Tlv.findNested(sent.copyOfRange(5, sent.size - 1), 0xA6, 0x7F49, 0x86))
    }

    /**
     * Returns the CardRefused the block throws. If nothing is thrown, fail ends the test, and the
     * throw after it only satisfies the return type.
     */
    private fun refusal(block: () -> Unit): OpenPgpCard.CardRefused {
        try {
            block()
        } catch (refused: OpenPgpCard.CardRefused) {
            return refused
        }
        fail("the card took it")
        throw AssertionError()
    }
}
