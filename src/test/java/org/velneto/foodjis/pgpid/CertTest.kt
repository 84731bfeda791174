/*
 * Checks how Cert.of ranks validity. A certificate is uncertified without a trust function and
 * certified with one, and then expired, revoked and broken each override what came before. It also
 * checks that the eid is read from the SoftCard's user id.
 */
package org.velneto.foodjis.pgpid

import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.pgpainless.PGPainless

class CertTest {
    /**
     * A year in milliseconds, leap days ignored.
     */
    private val year = 365L * 24 * 3600 * 1000

    @Test
    fun validityFollowsItsPrecedence() {
        val card = SoftCard()
        val ring = card.certificate
        val everyone = Cert.Trust { _, _ -> true }
        assertEquals(Validity.UNCERTIFIED, Cert.of(ring).validity)
        assertEquals(Validity.CERTIFIED, Cert.of(ring, trust = everyone).validity)
        assertEquals(SoftCard.EID, Cert.of(ring).eid)

        // Expired beats certified, revoked beats expired, broken beats revoked.
        val bob = PGPainless.extractCertificate(PGPainless.generateKeyRing().modernKeyRing("Bob <bob@example.org>"))
        // Far enough ahead that the freshly generated key counts as expired, as the next assertion
        // needs.
        val later = Date(System.currentTimeMillis() + 6 * year)
        assertEquals(Validity.CERTIFIED, Cert.of(bob, trust = everyone).validity)
        assertEquals(Validity.EXPIRED, Cert.of(bob, now = later, trust = everyone).validity)
        val revoked = CertEdit.revokeKey(ring, CertEdit.Reason.RETIRED, card.signer)
        assertEquals(Validity.REVOKED, Cert.of(revoked, trust = everyone).validity)
        // A user id with no email address makes the certificate broken even under a trust function
        // that accepts everything, and brokenBecause names that cause.
        val nameless = PGPainless.extractCertificate(PGPainless.generateKeyRing().modernKeyRing("no address"))
        val broken = Cert.of(nameless, trust = everyone)
        assertEquals(Validity.BROKEN, broken.validity)
        assertEquals(Broken.NO_ADDRESS, broken.brokenBecause)
    }
}
