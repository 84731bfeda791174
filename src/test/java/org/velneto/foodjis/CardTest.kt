/*
 * Drives the Card screen, TokenActivity, against software cards through the CardIsoDep shadow and
 * a local keyserver held by Stage. Most tests follow one order: tap a button to arm a job, answer
 * its dialogs with pick, type, codes and press, then present the card so the armed job runs
 * against it, and finally read the status line. The edit helper checks that the card's signature
 * counter rose and that both the local store and the keyserver hold the change. PinCache is
 * cleared before and after each test because it outlives the Stage. The settle, shows and
 * nextSecond helpers wait for background redraws and for the token cache's per-second ordering.
 */
package org.velneto.foodjis

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.util.Calendar
import org.bouncycastle.bcpg.SignatureSubpacketTags
import org.bouncycastle.bcpg.sig.IssuerFingerprint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.velneto.foodjis.card.OpenPgpCard
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.pgpid.TokenCache
import org.velneto.foodjis.standin.CardIsoDep
import org.velneto.foodjis.standin.KeyHost
import org.velneto.foodjis.standin.SoftCard

/** The Card screen (TokenActivity): every job on the holder's own card, software card and local keyserver. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CardIsoDep::class])
class CardTest {
    /**
     * Created afresh in up before every test and closed in down.
     */
    private lateinit var stage: Stage

    @Before fun up() { PinCache.forget(); stage = Stage() }

    @After fun down() { PinCache.forget(); stage.close() }

    @Test
    fun aCardPresentedAnywhereOpensTheCardScreenOnce() {
        val holder = stage.holder()
        val home = stage.open(HomeActivity::class.java)
        stage.present(holder.card, home)
        // A card presented on Home starts the Card screen with the NFC tag attached.
        val started = shadowOf(home).nextStartedActivity
        assertEquals(TokenActivity::class.java.name, started.component?.className)
        assertNotNull(started.getParcelableExtra<android.nfc.Tag>(Nfc.EXTRA_TAG))
        val card = stage.open(started)
        // The certificate is read in the background, so the test waits for the holder's address to
        // show.
        shows(card, "Card: ", "holder@example.org")
        // The same card again within ten seconds opens nothing more.
        stage.present(holder.card, home)
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun readingACardFindsItsCertificateRemembersItAndFollowsTheAnchor() {
        // Opens the same "tokens" file the screen writes, so the test sees which cards the screen
        // remembered.
        val tokens = TokenCache(File(stage.app.filesDir, "tokens"))
        // From the keyserver: a key nowhere on the phone yet; the anchor follows the first card met.
        val first = stage.person("first@example.org")
        val screen = stage.open(TokenActivity::class.java)
        // Lets the screen's first background redraws finish before the card is presented, so they
        // do not overwrite what the read shows.
        settle()
        stage.present(first.card, screen)
        // The first card carries no certificate address, yet its key is still fetched from the
        // keyserver, stored and remembered.
        assertEquals("Not a PGP ID card: lacks certificate address.", status(screen))
        // A fresh software card shows 3 PIN attempts and 0 signatures.
        assertTrue(stage.texts(screen).containsAll(listOf("first@example.org", "🔒 3 attempts left", "0 signatures made")))
        assertNotNull(stage.store.get(first.fingerprint))
        assertEquals(first.fingerprint, tokens.list().single().fingerprint)
        assertEquals(first.fingerprint, stage.settings.anchor)
        assertTrue(mine(screen).isChecked)
        // From the card's URL, then from the card's own certificate, with a keyserver that has neither.
        val second = stage.person("second@example.org")
        // The URL points at the Stage keyserver, which still serves the second key even after the
        // configured keyservers are replaced below.
        val url = "${stage.keyserver.url}/pks/lookup?op=get&search=0x${second.fingerprint}"
        // Writing card data needs the admin PIN, which the admin helper verifies first.
        admin(second.card) { putData(0x5F50, url.toByteArray()) }
        val third = stage.person("third@example.org")
        admin(third.card) { putDataLong(0x7F21, third.certificate.encoded) }
        val empty = KeyHost()
        // The only configured keyserver is now empty, so the second key can come only from its
        // card's URL and the third only from the certificate stored on its card.
        stage.settings.keyservers = listOf(empty.url)
        stage.present(second.card, screen)
        assertEquals("A PGP ID card.", status(screen))
        assertTrue(stage.texts(screen).containsAll(listOf("second@example.org", url)))
        // Keeps the second and third cards in different seconds so the token cache can order them.
        nextSecond()
        stage.present(third.card, screen)
        empty.close()
        assertTrue(stage.texts(screen).contains("third@example.org"))
        assertNotNull(stage.store.get(second.fingerprint))
        assertNotNull(stage.store.get(third.fingerprint))
        // All three cards are remembered, one entry each.
        assertEquals(3, tokens.list().size)
        // The anchor stays with the first; ticking "mine" moves it, unticking clears it.
        assertEquals(first.fingerprint, stage.settings.anchor)
        // The anchor is still the first card, so the box is unticked while the third is shown.
        assertFalse(mine(screen).isChecked)
        stage.tap(screen, "This card is mine")
        assertEquals(third.fingerprint, stage.settings.anchor)
        stage.tap(screen, "This card is mine")
        assertNull(stage.settings.anchor)
    }

    @Test
    fun thePinIsVerifiedChangedUnblockedAndForgotten() {
        val holder = stage.holder()
        val screen = read(holder.card)
        // A wrong PIN costs an attempt, and the screen says so.
        stage.tap(screen, "Check the PIN")
        // A wrong PIN is typed, but the check runs only when the card is presented.
        codes("654321")
        stage.present(holder.card, screen)
        assertEquals("Wrong PIN.", status(screen))
        // The attempt count drops from 3 to 2 on both the status and the button label.
        assertTrue(stage.texts(screen).containsAll(listOf("🔒 2 attempts left", "Check the PIN (2 left)")))
        // The right one is held.
        stage.tap(screen, "Check the PIN")
        codes("123456")
        stage.present(holder.card, screen)
        assertEquals("PIN correct.", status(screen))
        val aid = OpenPgpCard(holder.card).run { select(); applicationIdentifier()!!.hex }
        // PinCache keys the held PIN by the card's application identifier in hex.
        assertEquals("123456", PinCache.of(aid))
        // Changing it with the held PIN asks only the new one, twice; a mismatch asks again.
        stage.tap(screen, "Change the PIN")
        // The mismatch is reported by a toast while the same dialog stays open for the second pair
        // of codes.
        codes("246810", "246811")
        assertEquals(stage.app.getString(R.string.pin_mismatch), ShadowToast.getTextOfLatestToast())
        codes("246810", "246810")
        stage.present(holder.card, screen)
        assertEquals("PIN changed.", status(screen))
        assertEquals("246810", PinCache.of(aid))
        // Verifying the new PIN directly on the card proves the change reached the card, not only
        // the cache.
        OpenPgpCard(holder.card).run { select(); verify("246810") }
        // Forgotten, then blocked and unblocked with the admin PIN.
        stage.tap(screen, "Forget the PIN")
        assertNull(PinCache.of(aid))
        assertEquals("PIN forgotten.", status(screen))
        // The successful verify above reset the counter, so three wrong tries, each throwing and
        // caught, block the PIN.
        OpenPgpCard(holder.card).run { select(); repeat(3) { runCatching { verify("000000") } } }
        stage.present(holder.card, screen)
        assertTrue(stage.texts(screen).contains("🔒 PIN blocked"))
        stage.tap(screen, "Unblock the PIN")
        // The admin PIN comes first, then the new PIN twice.
        codes("12345678", "135790", "135790")
        stage.present(holder.card, screen)
        assertEquals("PIN unblocked.", status(screen))
        assertTrue(stage.texts(screen).contains("Check the PIN"))
        OpenPgpCard(holder.card).run { select(); verify("135790") }
    }

    @Test
    fun eachEditIsSignedOnTheCardStoredAndPublished() {
        val holder = stage.holder()
        val screen = read(holder.card)
        // An empty and a malformed address are refused before any PIN.
        for (wrong in listOf("", "second.example.org")) {
            stage.tap(screen, "Add")
            pick(0)
            type(wrong)
            assertEquals("Not a valid Email address.", ShadowToast.getTextOfLatestToast())
        }
        stage.tap(screen, "Add")
        // Item 0 of the list leads to an address, 1 to a TEL: property and 4 to a GEO: property,
        // as the checks after each edit show.
        pick(0)
        type("second@example.org")
        codes("123456")
        // The new address is stored with its local part as the name.
        edit(holder, screen, "Added.") { "second <second@example.org>" in it.standingUserIds }
        // Two properties, with the PIN now held.
        stage.tap(screen, "Add")
        pick(1)
        // No PIN is asked from here on, because the first edit left it held.
        type("+33 1 23 45 67 89")
        edit(holder, screen, "Added.") { "TEL:+33 1 23 45 67 89" in it.standingUserIds }
        stage.tap(screen, "Add")
        pick(4)
        type("48.85,2.35")
        edit(holder, screen, "Added.") { "GEO:48.85,2.35" in it.standingUserIds }
        // The name is replaced.
        stage.tap(screen, "Edit")
        type("Holder Person")
        // Replacing the name must both add the new FN: value and drop the old one.
        edit(holder, screen, "Added.") { "FN:Holder Person" in it.standingUserIds && "FN:holder" !in it.standingUserIds }
        // The second address made primary, then the first revoked.
        stage.tap(screen, "✉")
        press()
        edit(holder, screen, "Primary address changed.") { it.primaryEmail == "second@example.org" }
        // Finds the Revoke button that follows the holder's first address, not the new one.
        tapAfter(screen, "holder@example.org", "Revoke")
        press()
        edit(holder, screen, "Revoked.") { "holder@example.org" !in it.emails }
        // The expiry moved a year on.
        val standing = Cert.of(stage.store.get(holder.fingerprint)!!).expires!!
        // The picked date is 200 days past the standing expiry.
        val later = Calendar.getInstance().apply { time = standing; add(Calendar.DAY_OF_MONTH, 200) }
        tapAfter(screen, "Valid", "Edit")
        (ShadowAlertDialog.getLatestAlertDialog() as DatePickerDialog).apply {
            updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        stage.idle()
        // The expiry check allows one day of slack: 199 days of 86,400,000 ms each, against the
        // 200 picked.
        edit(holder, screen, "Expiry date changed.") { cert ->
            // Each subkey's bindings, the new one too, name the primary as their issuer.
            cert.expires!!.time > standing.time + 199L * 86_400_000 && cert.ring.publicKeys.asSequence().filter { !it.isMasterKey }.all { sub ->
                sub.signatures.asSequence().flatMap { it.hashedSubPackets.getSubpackets(SignatureSubpacketTags.ISSUER_FINGERPRINT).asSequence() }
                    .all { (it as IssuerFingerprint).fingerprint.contentEquals(cert.ring.publicKey.fingerprint) }
            }
        }
        // The photo, from the image picker's answer.
        stage.tap(screen, "Change the photo")
        // The photo is asked for through a chooser intent that the test answers itself.
        val asked = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, asked.intent.action)
        val png = File(stage.app.cacheDir, "me.png")
        // A 400 by 300 solid blue PNG in the cache directory stands as the picked image.
        png.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        stage.idle()
        // A photo is stored as a user attribute carrying an image on the primary key.
        edit(holder, screen, "Photo changed.") { cert -> cert.ring.publicKey.userAttributes.asSequence().any { it.imageAttribute != null } }
    }

    @Test
    fun revokingTheKeyAsCompromisedOffersANewKey() {
        val holder = stage.holder()
        val screen = read(holder.card)
        stage.tap(screen, "Revoke my key")
        // Item 0 of the reasons list is the compromise that the test name refers to.
        pick(0)
        press()
        codes("123456")
        edit(holder, screen, "Key revoked.") { it.revoked != null }
        // After the revocation a further confirmation sends the holder to QrKeyActivity to get a
        // new key.
        press()
        assertEquals(QrKeyActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
    }

    @Test
    fun wipingTheCardForgetsEveryHeldPin() {
        val holder = stage.holder()
        val screen = read(holder.card)
        // A PIN held for a different card must be dropped too, not only the presented card's.
        PinCache.remember("another card", "123456", PinCache.Hold.HOUR)
        stage.tap(screen, "Wipe my card")
        press()
        stage.present(holder.card, screen)
        assertEquals("Card wiped.", status(screen))
        assertFalse(PinCache.holdsAnything())
        // A wiped card no longer carries an anchor fingerprint.
        assertNull(OpenPgpCard(holder.card).run { select(); fingerprints().anchor })
    }

    @Test
    fun anEditOrAWipeOnAnotherCardIsRefused() {
        val holder = stage.holder()
        val other = stage.person("other@example.org")
        val screen = read(holder.card)
        stage.tap(screen, "Add")
        pick(0)
        type("second@example.org")
        codes("123456")
        nextSecond()
        // The armed edit runs when a card is presented, so presenting another card is what gets it
        // refused.
        stage.present(other.card, screen)
        assertEquals("This is not the same card.", status(screen))
        assertFalse("second@example.org" in Cert.of(stage.store.get(holder.fingerprint)!!).emails)
        // The other card signed nothing, so its counter is still 0.
        assertEquals(0, signatures(other.card))
        // The other card is now the one last read: a wipe armed for it refuses the holder's.
        stage.tap(screen, "Wipe this card")
        press()
        stage.present(holder.card, screen)
        assertEquals("This is not the same card.", status(screen))
        // The holder's card kept its key, so the refused wipe changed nothing.
        assertEquals(holder.fingerprint, OpenPgpCard(holder.card).run { select(); fingerprints().anchor })
    }

    @Test
    fun anEditSomeKeyserverRefusesIsKeptButReported() {
        val holder = stage.holder()
        // A keyserver started and closed at once leaves a URL that nothing answers.
        val gone = KeyHost().apply { close() }
        stage.settings.keyservers = listOf(stage.keyserver.url, gone.url)
        val screen = read(holder.card)
        stage.tap(screen, "Add")
        pick(0)
        type("second@example.org")
        codes("123456")
        stage.present(holder.card, screen)
        // The status is passed as the assert message so a failure shows what was reported instead.
        assertTrue(status(screen), status(screen).startsWith("Kept here, but refused by"))
        // The edit is still kept in the local store despite the refusal.
        assertTrue("second@example.org" in Cert.of(stage.store.get(holder.fingerprint)!!).emails)
    }

    /** Opens the Card screen and reads [card] on it. */
    private fun read(card: SoftCard): Activity = stage.open(TokenActivity::class.java).also { settle(); stage.present(card, it) }

    /** Presents the holder's card for the armed edit, then checks what the screen, store and keyserver hold. */
    private fun edit(holder: Stage.Person, screen: Activity, says: String, holds: (Cert) -> Boolean) {
        // The counter is read before presenting so that a signature made by this edit can be told
        // apart from earlier ones.
        val signed = signatures(holder.card)
        stage.present(holder.card, screen)
        settle()
        assertEquals(says, status(screen))
        assertTrue(signatures(holder.card) > signed)
        assertTrue(holds(Cert.of(stage.store.get(holder.fingerprint)!!)))
        // The same check runs on the keyserver's copy, so the edit must have been published as
        // well as stored.
        assertTrue(holds(Cert.of(stage.keyserver.certificate(holder.fingerprint)!!)))
    }

    /**
     * Fails with a null pointer when the card reports no signature counter.
     */
    private fun signatures(card: SoftCard) = OpenPgpCard(card).run { select(); signatureCount()!! }

    private fun admin(card: SoftCard, put: OpenPgpCard.() -> Unit) =
        OpenPgpCard(card).run { select(); verifyAdmin(SoftCard.DEFAULT_ADMIN); put() }

    /**
     * Reads the first StatusLine on the screen, where each job reports its outcome.
     */
    private fun status(screen: Activity): String = (Stage.views(screen.window.decorView).first { it is StatusLine } as TextView).text.toString()

    /**
     * Expects exactly one checkbox, the "mine" box; none or several fail the test.
     */
    private fun mine(screen: Activity) = Stage.views(screen.window.decorView).filterIsInstance<android.widget.CheckBox>().single()

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Types [codes] into the code fields of the open dialog and confirms. */
    private fun codes(vararg codes: String) = type(*codes)

    /**
     * Values fill the dialog's text fields in view order, then it is confirmed; more values than
     * fields throws an index error.
     */
    private fun type(vararg values: String) {
        val fields = Stage.views(dialog().window!!.decorView).filterIsInstance<EditText>()
        values.forEachIndexed { i, v -> fields[i].setText(v) }
        press()
    }

    /**
     * Each click is followed by idle so the dialog's handler has run before the test reads
     * anything.
     */
    private fun press(which: Int = DialogInterface.BUTTON_POSITIVE) {
        dialog().getButton(which).performClick()
        stage.idle()
    }

    /**
     * Clicks a list item of the latest dialog, counted from 0.
     */
    private fun pick(item: Int) {
        shadowOf(dialog()).clickOnItem(item)
        stage.idle()
    }

    /** Taps the first clickable text with [word] that comes after the text [anchor]. */
    private fun tapAfter(screen: Activity, anchor: String, word: String) {
        // If the anchor text is missing, the index is -1 and drop throws before any tap is made.
        val all = Stage.views(screen.window.decorView)
        val from = all.indexOfFirst { it is TextView && it.text.toString() == anchor }
        all.drop(from).first { it is TextView && it.isShown && it.isClickable && it.text.toString().contains(word) }.performClick()
        stage.idle()
    }

    /** Waits until [texts] all show on [screen]. */
    private fun shows(screen: Activity, vararg texts: String) {
        // Polls every 20 ms for up to 20 seconds, then fails with what the screen showed instead.
        val until = System.currentTimeMillis() + 20_000
        while (!texts.all { t -> stage.texts(screen).any { t in it } }) {
            check(System.currentTimeMillis() < until) { "${texts.toList()} never showed: ${stage.texts(screen)}" }
            stage.idle()
            Thread.sleep(20)
        }
    }

    /** The token cache orders cards by the second they were met: the next card is met a second later. */
    private fun nextSecond() {
        // Busy-waits until the wall clock enters the next whole second.
        val now = System.currentTimeMillis() / 1000
        while (System.currentTimeMillis() / 1000 == now) Thread.sleep(10)
    }

    /** Lets the screen's background redraws land. */
    private fun settle() {
        // Five rounds of idling with a 20 ms pause each, about 100 ms in all.
        repeat(5) { stage.idle(); Thread.sleep(20) }
    }
}
