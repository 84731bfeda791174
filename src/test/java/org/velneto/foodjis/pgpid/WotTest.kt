/*
 * Checks the web of trust that Wot builds over a CertStore, seen from an anchor key. The anchor's
 * own certifications count, a fully credited key introduces others alone, and two marginal keys
 * introduce together where one does not. A withdrawn certification stops counting. Keys are
 * SoftCards made two days back and certified through Certify.sign a day later, and each check
 * builds a fresh store in a new temporary folder that also holds the anchor.
 */
package org.velneto.foodjis.pgpid

import java.util.Date
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.pgpainless.PGPainless

class WotTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val hour = 3600L * 1000
    // Keys made two days ago, certified a day later, so every signature is in force now.
    private val made = Date(System.currentTimeMillis() - 48 * hour)
    /**
     * Certification time lies between key creation and now, so no signature predates its key or
     * lies in the future.
     */
    private val signed = Date(made.time + 24 * hour)
    /**
     * Every SoftCard is made with the same EID, and Certify.sign certifies it, so this one
     * identity is what each check asks about.
     */
    private val identity = listOf("UID:urn:eid:" + SoftCard.EID)
    /**
     * Lazy because the TemporaryFolder rule is only set up after the test instance is built; this
     * Certify is given no keyservers.
     */
    private val certify by lazy { Certify(CertStore(folder.newFolder()), Keyserver(emptyList())) }

    private fun card(name: String) = SoftCard("$name@example.org", made)
    private val SoftCard.fingerprint: String get() = secret.fingerprint

    /** [target] certified by [by], the way the app certifies. */
    private fun PGPPublicKeyRing.by(by: SoftCard): PGPPublicKeyRing =
        certify.sign(this, SoftCard.EID, by.certificate, by.signer, signed)

    /** The web over a fresh store holding [rings], seen from [anchor]. */
    private fun web(anchor: SoftCard, vararg rings: PGPPublicKeyRing, credits: Map<String, Credit> = emptyMap()): Wot {
        val store = CertStore(folder.newFolder())
        // The anchor's certificate goes in after the given rings.
        rings.toList().plusElement(anchor.certificate).forEach { store.importCert(PGPainless.asciiArmor(it).toByteArray()) }
        return Wot.seenFrom(store, anchor.fingerprint, credits)
    }

    @Test
    fun theAnchorVouchesForItselfAndWhomItCertifiedOnly() {
        val anchor = card("anchor")
        val bob = card("bob")
        val carol = card("carol")
        // Bob is certified, not made an introducer: his certification of Carol counts for nothing.
        val web = web(anchor, bob.certificate.by(anchor), carol.certificate.by(bob))
        assertTrue(web.isCertified(anchor.fingerprint, identity))
        assertTrue(web.isCertified(bob.fingerprint, identity))
        assertFalse(web.isCertified(carol.fingerprint, identity))
    }

    @Test
    fun aFullyCreditedKeyIntroduces() {
        val anchor = card("anchor")
        val full = card("full")
        // Dave is certified only by full, whom the anchor never certified, so only the FULL credit
        // can make that certification count.
        val dave = card("dave").certificate.by(full)
        val fp = Cert.of(dave).fingerprint
        assertTrue(web(anchor, full.certificate, dave, credits = mapOf(full.fingerprint to Credit.FULL)).isCertified(fp, identity))
        assertFalse(web(anchor, full.certificate, dave).isCertified(fp, identity))
    }

    @Test
    fun twoMarginallyCreditedKeysIntroduceWhereOneDoesNot() {
        val anchor = card("anchor")
        val one = card("one")
        val two = card("two")
        // Erin carries certifications from both marginal keys, Frank from one only.
        val both = card("erin").certificate.by(one).by(two)
        val single = card("frank").certificate.by(one)
        val credits = mapOf(one.fingerprint to Credit.MARGINAL, two.fingerprint to Credit.MARGINAL)
        val web = web(anchor, one.certificate, two.certificate, both, single, credits = credits)
        assertTrue(web.isCertified(Cert.of(both).fingerprint, identity))
        assertFalse(web.isCertified(Cert.of(single).fingerprint, identity))
    }

    @Test
    fun aWithdrawnCertificationNoLongerCounts() {
        val anchor = card("anchor")
        val bob = card("bob")
        val vouched = bob.certificate.by(anchor)
        assertTrue(web(anchor, vouched).isCertified(bob.fingerprint, identity))
        // The withdrawal is dated an hour after the certification, so it is the later signature
        // while still lying in the past.
        val withdrawn = certify.withdraw(vouched, anchor.certificate, anchor.signer, Date(signed.time + hour))
        assertFalse(web(anchor, withdrawn).isCertified(bob.fingerprint, identity))
    }
}
