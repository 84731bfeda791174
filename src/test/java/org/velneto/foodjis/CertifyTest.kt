/*
 * Walks CertifyActivity through certifying another person: the identity step compares typed data
 * with an eid, the holder's fingerprint digits are read out on the hex pad, the PIN dialog is
 * answered, then the card signs through CardReader and a result step shows. The Journal and
 * PinCache are both cleared before each test, since both live outside the Stage. Card and
 * keyserver work runs on other threads, so every wait goes through until, which polls for up to 20
 * seconds. Outcomes are checked in the local store and on the keyserver by looking for a signature
 * from the holder's key.
 */
package org.velneto.foodjis

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.nfc.NfcAdapter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.time.Instant
import java.time.ZoneId
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.velneto.foodjis.pgpid.Journal
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.pgpid.U4
import org.velneto.foodjis.pgpid.U5
import org.velneto.foodjis.standin.CardIsoDep
import org.velneto.foodjis.standin.CardReader
import org.velneto.foodjis.standin.SoftCard

/** Certifying someone met in person: identity, fingerprint read out, the card's signature, kept and published. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CardIsoDep::class])
class CertifyTest {

    /**
     * Built from the same surname, given name, birth date and country that typeU4 types, so typing
     * day 12 agrees with it and day 13 does not.
     */
    private val u4 = U4.of("Doe", "Ann", "1985-04-12", "FRA").eid!!
    /**
     * Made on 2024-03-15, the date typeU5 is given by default; typing the 16th gives a day
     * mismatch.
     */
    private val u5 = U5.of(U5.epochMs(2024, 3, 15, Triple(14, 30, 0), 250)!!, 48.85, 2.35)

    @Before
    fun fresh() {
        PinCache.forget()
        Journal.clear()
    }

    @Test
    fun certifiesSomeoneFromTheirCertificatePage(): Unit = Stage().use { stage ->
        val me = stage.holder()
        val them = stage.person("ann@example.org", u4).also { stage.store.importCert(it.certificate.encoded) }
        // Built through Robolectric rather than Stage so the test can later stop and restart the
        // page's lifecycle itself.
        val page = Robolectric.buildActivity(CertActivity::class.java, Intent(stage.app, CertActivity::class.java)
            .putExtra(CertActivity.EXTRA_FINGERPRINT, them.fingerprint)).setup()
        // The certify button appears only after the certificate has loaded.
        until(stage) { s(R.string.cert_certify) in stage.texts(page.get()) }
        assertFalse(s(R.string.validity_certified) in stage.texts(page.get()))
        stage.tap(page.get(), s(R.string.cert_certify))
        // The page is stopped so that the certify screen it started stands in front.
        page.pause().stop()
        val certify = stage.next(page.get())!!
        assertEquals(u4, certify.intent.getStringExtra("eid"))
        stage.tap(certify, s(R.string.btn_continue))
        // Day 12 together with the other typed fields agrees with the eid.
        typeU4(stage, certify, "12")
        stage.tap(certify, s(R.string.btn_continue))
        readOut(stage, certify, them.fingerprint)
        assertTrue(s(R.string.certify_fpr_match) in stage.texts(certify))
        stage.tap(certify, s(R.string.btn_continue))
        pin(stage)
        sign(stage, certify, me.card)
        assertTrue(s(R.string.certify_result_success) in stage.texts(certify))
        // The last result line in the journal must carry the DONE tone.
        assertEquals(Journal.Tone.DONE, Journal.lines().last { it.message == R.string.journal_result }.tone)
        // Kept here and published, with my certification.
        assertTrue(certifiedBy(stage.store.get(them.fingerprint)!!, me))
        assertTrue(certifiedBy(stage.keyserver.certificate(them.fingerprint)!!, me))
        // Certifying someone else starts over, with no eid.
        stage.tap(certify, s(R.string.certify_again))
        // The new journey starts with no eid at all.
        assertNull(shadowOf(certify).nextStartedActivity.getStringExtra("eid"))
        // The certificate page, back in front, reads the certificate again.
        page.restart().start().resume()
        stage.idle()
        until(stage) { s(R.string.validity_certified) in stage.texts(page.get()) }
    }

    @Test
    fun theIdentityMustAgreeWithTheEid(): Unit = Stage().use { stage ->
        stage.holder()
        // A u4 whose typed data give another eid.
        val certify = stage.open(CertifyActivity::class.java, "eid" to u4)
        stage.tap(certify, s(R.string.btn_continue))
        // Day 13 gives an eid other than the one passed in, so the journey stays on the identity
        // step.
        typeU4(stage, certify, "13")
        stage.tap(certify, s(R.string.btn_continue))
        assertTrue(s(R.string.certify_result_no_match) in stage.texts(certify))
        assertTrue(s(R.string.certify_u4_title) in stage.texts(certify))
        // A u5 from Home: only a u5 is taken, and only with the day it was made.
        val home = stage.open(HomeActivity::class.java)
        stage.tap(home, s(R.string.home_step_certify))
        val other = stage.next(home)!!
        stage.tap(other, s(R.string.btn_continue))
        stage.tap(other, s(R.string.certify_fork_u5))
        // The first shown field takes the eid text; a value of the other kind is refused there.
        field(other, null).setText(u4)
        assertTrue(s(R.string.certify_u5_not_a_u5) in stage.texts(other))
        typeU5(stage, other, u5, 2024, 3, 16)
        assertTrue(s(R.string.certify_u5_day_mismatch) in stage.texts(other))
        assertTrue(s(R.string.certify_u5_title) in stage.texts(other))
    }

    @Test
    fun wrongDigitsMatchNothingAndLeavingIsJournaled(): Unit = Stage().use { stage ->
        stage.holder()
        val them = stage.person("bob@example.org", u5)
        val home = stage.open(HomeActivity::class.java)
        stage.tap(home, s(R.string.home_step_certify))
        // Built from Home's started intent so the journey can be destroyed below, which is what
        // writes the abandon line.
        val journey = Robolectric.buildActivity(CertifyActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        val certify = journey.get()
        stage.tap(certify, s(R.string.btn_continue))
        stage.tap(certify, s(R.string.certify_fork_u5))
        typeU5(stage, certify, u5, 2024, 3, 15)
        // Found on the keyserver by its eid, then the holder reads out other digits.
        readOut(stage, certify, them.fingerprint.map { if (it == '0') '1' else '0' }.joinToString(""))
        assertTrue(s(R.string.certify_fpr_mismatch) in stage.texts(certify))
        // After a mismatch the journey cannot go on.
        assertFalse(button(certify, s(R.string.btn_continue)).isEnabled)
        certify.onBackPressed()
        journey.pause().stop().destroy()
        assertTrue(Journal.lines().any { it.message == R.string.certify_abandoned })
    }

    @Test
    fun refusedBeforeTheCard(): Unit = Stage().use { stage ->
        val me = stage.holder()
        // Nobody carries this eid.
        assertTrue(s(R.string.certify_result_not_found) in throughIdentity(stage, u5))
        // My own certificate is gone from this phone.
        val them = stage.person("bob@example.org", u5)
        // Deleting the holder's own certificate makes the journey stop once the fingerprint step
        // is passed.
        stage.store.delete(me.fingerprint)
        val certify = stage.open(CertifyActivity::class.java, "eid" to u5)
        stage.tap(certify, s(R.string.btn_continue))
        typeU5(stage, certify, u5, 2024, 3, 15)
        readOut(stage, certify, them.fingerprint)
        stage.tap(certify, s(R.string.btn_continue))
        assertTrue(s(R.string.certify_result_no_key) in stage.texts(certify))
        // No keyserver answers.
        stage.keyserver.close()
        // A different time gives another eid, so the lookup must reach a keyserver, which is now
        // closed.
        val other = U5.of(U5.epochMs(2024, 3, 15, Triple(9, 0, 0), 0)!!, 48.85, 2.35)
        assertTrue(s(R.string.certify_result_unreachable) in throughIdentity(stage, other))
        // The three failures are not found, no key and unreachable, each journaled once as FAILED.
        assertEquals(3, Journal.lines().count { it.message == R.string.journal_result && it.tone == Journal.Tone.FAILED })
    }

    @Test
    fun anotherCardIsRefusedAndALostCardReArms(): Unit = Stage().use { stage ->
        val me = stage.holder()
        val them = stage.person("bob@example.org", u5)
        val certify = throughFingerprint(stage, u5, them.fingerprint)
        // Their card does not carry my key.
        val theirs = CardReader.present(them.card, certify).also { it.await(); stage.idle() }
        assertTrue(dialogSays(s(R.string.certify_other_card)))
        // A card gone before it answers asks for it again.
        theirs.takeAway()
        // The tag is handed to the reader callback on its own thread after the card is taken away,
        // as a card lost mid-exchange would be.
        Thread { (certify as NfcAdapter.ReaderCallback).onTagDiscovered(theirs.tag) }.apply { start(); join() }
        stage.idle()
        assertEquals(s(R.string.certify_card_lost), ShadowToast.getTextOfLatestToast())
        // The journey is armed again, so the holder's own card can still sign.
        sign(stage, certify, me.card)
        assertTrue(s(R.string.certify_result_success) in stage.texts(certify))
        assertTrue(certifiedBy(stage.store.get(them.fingerprint)!!, me))
    }

    @Test
    fun refusedAfterTheCardSigns(): Unit = Stage().use { stage ->
        val me = stage.holder()
        // My own certificate.
        val eid = Stage.EID
        // Characters 2 to 13 of the eid are read as epoch seconds and turned into a local date, so
        // the typed day agrees with the holder's own eid.
        val made = Instant.ofEpochSecond(eid.substring(2, 14).toLong()).atZone(ZoneId.systemDefault()).toLocalDate()
        val mine = throughFingerprint(stage, eid, me.fingerprint, made.year, made.monthValue, made.dayOfMonth)
        sign(stage, mine, me.card)
        // Certifying one's own key is reported apart from a success.
        assertTrue(s(R.string.certify_result_self) in stage.texts(mine))
        // Kept here, but no keyserver takes it.
        val them = stage.person("bob@example.org", u5).also { stage.store.importCert(it.certificate.encoded) }
        stage.keyserver.close()
        // Forgets the PIN held from the first journey before the second one starts.
        PinCache.forget()
        val certify = throughFingerprint(stage, u5, them.fingerprint)
        sign(stage, certify, me.card)
        // The message names the keyserver that refused, and the certification is still kept
        // locally.
        assertTrue(stage.app.getString(R.string.certify_result_not_published, stage.keyserver.url) in stage.texts(certify))
        assertTrue(certifiedBy(stage.store.get(them.fingerprint)!!, me))
    }

    /**
     * Reads each label from the app's resources so the tests follow the string tables instead of
     * fixed text.
     */
    private fun s(id: Int): String = org.robolectric.RuntimeEnvironment.getApplication().getString(id)

    /** A journey from the certificate page of [eid] to the step after the identity; what it then shows. */
    private fun throughIdentity(stage: Stage, eid: String): List<String> {
        val certify = stage.open(CertifyActivity::class.java, "eid" to eid)
        stage.tap(certify, s(R.string.btn_continue))
        // The date is fixed at 2024-03-15, the day the shared u5 was made.
        typeU5(stage, certify, eid, 2024, 3, 15)
        until(stage) { done(stage, certify) }
        return stage.texts(certify)
    }

    /** A journey up to the card, the PIN typed. */
    private fun throughFingerprint(stage: Stage, eid: String, fingerprint: String, y: Int = 2024, m: Int = 3, d: Int = 15): Activity {
        val certify = stage.open(CertifyActivity::class.java, "eid" to eid)
        stage.tap(certify, s(R.string.btn_continue))
        typeU5(stage, certify, eid, y, m, d)
        readOut(stage, certify, fingerprint)
        stage.tap(certify, s(R.string.btn_continue))
        pin(stage)
        return certify
    }

    private fun typeU4(stage: Stage, certify: Activity, day: String) {
        field(certify, s(R.string.identity_surname)).setText("Doe")
        field(certify, s(R.string.identity_given1)).setText("Ann")
        // Fields are found by their hint or content description rather than by position.
        stage.tap(certify, s(R.string.identity_only_one))
        field(certify, s(R.string.date_day)).setText(day)
        field(certify, s(R.string.date_month)).setText("04")
        field(certify, s(R.string.date_year)).setText("1985")
        field(certify, s(R.string.identity_country_hint)).setText("FRA")
        stage.idle()
    }

    private fun typeU5(stage: Stage, certify: Activity, eid: String, y: Int, m: Int, d: Int) {
        // The eid field is filled only when editable; when disabled, the eid the journey was
        // opened with stays.
        field(certify, null).takeIf { it.isEnabled }?.setText(eid)
        field(certify, s(R.string.date_day)).setText("$d")
        field(certify, s(R.string.date_month)).setText("$m")
        field(certify, s(R.string.date_year)).setText("$y")
        stage.tap(certify, s(R.string.certify_u5_sure))
        stage.tap(certify, s(R.string.btn_continue))
    }

    /** The holder reads out the digits of [fingerprint] where the screen marks them; they are typed on the pad. */
    private fun readOut(stage: Stage, certify: Activity, fingerprint: String) {
        // The screen marks where reading starts with '░'; spaces are removed so the index lines up
        // with the plain fingerprint.
        until(stage) { stage.texts(certify).any { '░' in it } }
        val at = stage.texts(certify).first { '░' in it }.replace(" ", "").indexOf('░')
        val back = Stage.views(certify.window.decorView).first { it is TextView && it.text.toString() == HexPad.BACK }
        // Eight digits from the marked position are typed, each found among the keys next to the
        // pad's back key.
        for (digit in fingerprint.substring(at, at + 8))
            Stage.views(back.parent as View).first { it is TextView && it.text.toString() == "$digit" }.performClick()
        stage.idle()
    }

    private fun pin(stage: Stage) {
        // Waits for the PIN dialog, since it appears only after the fingerprint step is confirmed.
        until(stage) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        Stage.views(ask.window!!.decorView).filterIsInstance<EditText>().first().setText(SoftCard.DEFAULT_PIN)
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        stage.idle()
    }

    /** Holds [card] until it has signed, takes it away, and waits for the result. */
    private fun sign(stage: Stage, certify: Activity, card: SoftCard) {
        val held = CardReader.present(card, certify)
        // The card is held until it has signed, or until the result step shows when the journey
        // ends without a signature.
        until(stage) { dialogSays(s(R.string.certify_card_signed)) || done(stage, certify) }
        held.takeAway()
        held.await()
        until(stage) { done(stage, certify) }
    }

    /** The result step shows, with its way on to someone else. */
    private fun done(stage: Stage, certify: Activity) = s(R.string.certify_again) in stage.texts(certify)

    private fun dialogSays(text: String): Boolean =
        ShadowAlertDialog.getLatestAlertDialog()?.let { Stage.views(it.window!!.decorView) }.orEmpty()
            .any { it is TextView && it.text.toString().contains(text) }

    private fun certifiedBy(ring: PGPPublicKeyRing, by: Stage.Person): Boolean =
        ring.publicKey.signatures.asSequence().any { it.keyID == by.certificate.publicKey.keyID }

    private fun until(stage: Stage, what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what()) {
            // Fails with an IllegalStateException once 20 seconds have passed.
            check(System.currentTimeMillis() < end) { "timed out" }
            stage.idle()
            Thread.sleep(10)
        }
    }

    private fun field(activity: Activity, hint: String?): EditText =
        Stage.views(activity.window.decorView).filterIsInstance<EditText>().first {
            // A null hint takes the first shown text field.
            it.isShown && (hint == null || it.hint?.toString() == hint || it.contentDescription?.toString() == hint)
        }

    private fun button(activity: Activity, text: String): View =
        Stage.views(activity.window.decorView).last { it is TextView && it.isShown && it.text.toString() == text }
}
