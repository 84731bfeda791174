/*
 * Robolectric tests of the Messages screen (PgpActivity): how a message comes in, what the screen
 * says about who it is locked for and who signed it, opening it with a card or password, locking
 * and signing new text, and handing the result out. Each test runs inside its own Stage, where
 * holder sets up the user's own card and certificate, and held adds contacts by importing their
 * certificates into the store. Messages are built with the app's Encrypt and Sign or, for cases
 * the app does not make, directly with Bouncy Castle, then fed in by clipboard, typing or a
 * document picker result. Because the screen works on its own threads, waits go through
 * Stage.until, which runs the main looper and polls up to a 30-second deadline.
 */
package org.velneto.foodjis

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Date
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator
import org.bouncycastle.openpgp.PGPLiteralData
import org.bouncycastle.openpgp.PGPLiteralDataGenerator
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.operator.bc.BcPBEKeyEncryptionMethodGenerator
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.velneto.foodjis.card.OpenPgpCard
import org.velneto.foodjis.openpgp.Decrypt
import org.velneto.foodjis.openpgp.Encrypt
import org.velneto.foodjis.openpgp.Envelope
import org.velneto.foodjis.openpgp.Sign
import org.velneto.foodjis.openpgp.Verify
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.CertDisplay
import org.velneto.foodjis.pgpid.Certify
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.pgpid.Signing
import org.velneto.foodjis.standin.CardIsoDep

/** Messages (PgpActivity): taking a message in, who it is for, opening, verifying, locking and handing out. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CardIsoDep::class])
class MessagesTest {
    private val text = "Meet me at noon."

    @Before
    fun noHeldPin() = PinCache.forget()

    @Test
    fun takesAMessageHandedOverPastedTypedOrOpened(): Unit = Stage().use { stage ->
        val me = stage.holder()
        val carol = held(stage, "carol@example.org")
        // A message locked for the user and signed by carol's card, so the screen can name both
        // sides.
        val message = sealed(text.toByteArray(), listOf(me.certificate), carol)
        val file = File(stage.app.cacheDir, "note.asc").apply { writeBytes(message) }
        // Another app hands the file over; ImportActivity passes it on.
        val import = stage.open(Intent(stage.app, ImportActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(file)))
        stage.until { shadowOf(import).peekNextStartedActivity() != null }
        val pgp = stage.next(import)!!
        assertTrue(pgp is PgpActivity)
        stage.shows(pgp, R.string.pgp_locked_for)
        assertTrue(stage.texts(pgp).contains("note.asc"))
        // Pasted from the clipboard.
        clip(stage, clearSigned(carol))
        press(pgp, R.string.pgp_paste)
        stage.shows(pgp, R.string.pgp_signed_only)
        // Typed.
        type(stage, pgp, "a note first\n" + String(message))
        stage.shows(pgp, R.string.pgp_locked_for)
        // Opened as a document.
        press(pgp, R.string.pgp_open)
        documentIs(pgp, Intent.ACTION_OPEN_DOCUMENT, file)
        // The file name and the locked-for line must both be shown, since opening the document
        // replaces what was pasted before.
        stage.until { stage.texts(pgp).contains("note.asc") && stage.texts(pgp).any { it.startsWith(word(R.string.pgp_locked_for)) } }
    }

    @Test
    fun refusesWhatIsTooBigOrNoMessage(): Unit = Stage().use { stage ->
        stage.holder()
        val pgp = stage.open(PgpActivity::class.java)
        press(pgp, R.string.pgp_paste)
        // Pasting with nothing on the clipboard only shows a toast.
        assertEquals(word(R.string.pgp_clipboard_empty), ShadowToast.getTextOfLatestToast())
        // The file is one byte over 8 MiB, 8,388,609 bytes, which the screen refuses as too big.
        val big = File(stage.app.cacheDir, "big.gpg").apply { writeBytes(ByteArray(8 * 1024 * 1024 + 1)) }
        press(pgp, R.string.pgp_open)
        documentIs(pgp, Intent.ACTION_OPEN_DOCUMENT, big)
        stage.shows(pgp, R.string.pgp_too_big)
        // A well-formed armour frame whose body the screen does not accept as an OpenPGP message.
        type(stage, pgp, "${Envelope.BEGIN}\n\nbm90IGEgbWVzc2FnZQ==\n${Envelope.END}\n")
        stage.shows(pgp, R.string.pgp_not_message)
    }

    @Test
    fun saysWhoAMessageIsLockedFor(): Unit = Stage().use { stage ->
        val me = stage.holder()
        val carol = held(stage, "carol@example.org")
        val stranger = stage.person("stranger@example.org")
        val hidden = stage.person("hidden@example.org")
        val pgp = stage.open(PgpActivity::class.java)
        // Locked for the user, carol, a stranger who is not in the store, a hidden recipient and a
        // password, which together give each kind of entry on the locked-for line.
        paste(stage, pgp, locked(text.toByteArray(), listOf(me.certificate, carol.certificate, stranger.certificate), "pass", hidden.certificate))
        stage.shows(pgp, R.string.pgp_password_asks)
        // The stranger is named by the 64-bit id of its encryption key, as 0x and sixteen
        // uppercase hex digits.
        val unknown = "0x%016X".format(Decrypt.encryptionKey(stranger.certificate)!!.keyID)
        // The expected order is the user, known contacts by name, unknown keys with their id, then
        // hidden recipients, joined with commas.
        val line = listOf(word(R.string.pgp_you), nameOf(carol), word(R.string.pgp_unknown) + " " + unknown, word(R.string.pgp_hidden))
        assertTrue(stage.texts(pgp).toString(), stage.texts(pgp).contains(word(R.string.pgp_locked_for) + " " + line.joinToString(", ")))
        assertTrue(stage.texts(pgp).containsAll(listOf(word(R.string.pgp_decrypt), word(R.string.pgp_decrypt_password))))
        // Somebody else's message offers nothing to open it with.
        paste(stage, pgp, sealed(text.toByteArray(), listOf(stranger.certificate)))
        stage.shows(pgp, R.string.pgp_not_for_you)
        // A message for a stranger alone offers no decrypt button.
        assertFalse(stage.texts(pgp).contains(word(R.string.pgp_decrypt)))
    }

    @Test
    fun opensWithTheCardAfterItsPin(): Unit = Stage().use { stage ->
        val me = stage.holder()
        val carol = held(stage, "carol@example.org")
        val pgp = stage.open(PgpActivity::class.java)
        paste(stage, pgp, sealed(text.toByteArray(), listOf(me.certificate), carol))
        stage.shows(pgp, R.string.pgp_locked_for)
        press(pgp, R.string.pgp_decrypt)
        // "000000" is not the card's PIN, while the PIN the card accepts in these tests is
        // "123456".
        pin("000000")
        stage.present(me.card, pgp)
        // A wrong PIN is refused by the card and asked for again.
        val left = stage.app.resources.getQuantityString(R.plurals.card_sw_wrong_code, 2, 2)
        assertEquals(left, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        pin("123456")
        stage.present(me.card, pgp)
        stage.shows(pgp, R.string.pgp_signed_encrypted)
        assertTrue(stage.texts(pgp).containsAll(listOf(text, word(R.string.pgp_signed))))
    }

    @Test
    fun opensWithAPasswordAndRefusesAWrongOne(): Unit = Stage().use { stage ->
        stage.holder()
        val pgp = stage.open(PgpActivity::class.java)
        // Every byte value from 0 to 255, so the opened data is treated as binary.
        val binary = ByteArray(256) { it.toByte() }
        paste(stage, pgp, locked(binary, emptyList(), "right"))
        stage.shows(pgp, R.string.pgp_password_asks)
        press(pgp, R.string.pgp_decrypt_password)
        password("wrong")
        // The wrong password leaves a dialog whose message says the password was refused, ready
        // for another try.
        stage.until { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message?.toString() == word(R.string.pgp_password_refused) }
        password("right")
        stage.shows(pgp, R.string.pgp_decrypted)
        assertTrue(stage.texts(pgp).containsAll(listOf(word(R.string.pgp_unsigned), word(R.string.pgp_binary), word(R.string.pgp_save))))
        // Binary data can be saved but offers no copy button.
        assertFalse(stage.texts(pgp).contains(word(R.string.pgp_copy)))
    }

    @Test
    fun judgesTheSignersStanding(): Unit = Stage().use { stage ->
        val me = stage.holder()
        val carol = held(stage, "carol@example.org")
        val dave = held(stage, "dave@example.org")
        // The user's card certifies carol; any exception from certify is dropped, so the test goes
        // on to check what the screen then says.
        runCatching { Certify(stage.store, stage.settings.keyserver()).certify(Stage.EID, carol.fingerprint, me.certificate, signer(me)) }
        val pgp = stage.open(PgpActivity::class.java)
        paste(stage, pgp, clearSigned(carol).toByteArray())
        stage.shows(pgp, R.string.pgp_signed_certified, nameOf(carol))
        paste(stage, pgp, clearSigned(dave).toByteArray())
        // dave is a contact but not certified, so only the plain signed text may show, without his
        // name as certified.
        stage.shows(pgp, R.string.pgp_signed)
        assertFalse(stage.texts(pgp).contains(word(R.string.pgp_signed_certified, nameOf(dave))))
        // erin's certificate was never imported, so the signer is unknown.
        paste(stage, pgp, clearSigned(stage.person("erin@example.org")).toByteArray())
        stage.shows(pgp, R.string.pgp_signer_unknown)
        // Changing one word after signing must make the signature fail.
        paste(stage, pgp, clearSigned(dave).replace("noon", "nine").toByteArray())
        stage.shows(pgp, R.string.pgp_broken)
    }

    @Test
    fun locksForChosenContactsOrSignsWithTheCardFirst(): Unit = Stage().use { stage ->
        val me = stage.holder()
        val (carol, dave) = held(stage, "carol@example.org") to held(stage, "dave@example.org")
        val pgp = stage.open(PgpActivity::class.java)
        type(stage, pgp, text)
        // The recipient list starts with the user, before any contact is added.
        stage.until { stage.texts(pgp).containsAll(listOf(word(R.string.pgp_to), word(R.string.pgp_you))) }
        for (who in listOf(carol, dave)) {
            press(pgp, R.string.pgp_add)
            stage.until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            val choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            // The contact is picked in the choice dialog by the list item that equals the name
            // shown for that person.
            choice.clickOnItem(choice.items.indexOfFirst { it.toString() == nameOf(who) })
            stage.idle()
        }
        press(pgp, R.string.pgp_encrypt)
        stage.shows(pgp, R.string.pgp_encrypted)
        val sealed = shown(stage, pgp)
        val keys = listOf(me, carol, dave).map { Decrypt.encryptionKey(it.certificate)!!.keyID }
        // The key ids on the outside of the result must be exactly those of the user's, carol's
        // and dave's encryption keys.
        assertEquals(keys.toSet(), Envelope.outside(sealed)!!.keyIds.toSet())
        for (who in listOf(carol, dave)) assertEquals(text, opens(who, sealed, emptyList()).first)
        // Signed with the card, then locked.
        press(pgp, R.string.pgp_sign_encrypt)
        pin("123456")
        stage.present(me.card, pgp)
        stage.shows(pgp, R.string.pgp_signed_encrypted)
        val (opened, verdict) = opens(dave, shown(stage, pgp), listOf(me.certificate))
        assertEquals(text, opened)
        // The verdict must be Signed, with the user's fingerprint as signer; the cast fails
        // otherwise.
        assertEquals(me.fingerprint, (verdict as Verify.Verdict.Signed).fingerprint)
    }

    @Test
    fun copiesSharesOrSavesTheResult(): Unit = Stage().use { stage ->
        stage.holder()
        val pgp = stage.open(PgpActivity::class.java)
        type(stage, pgp, text)
        stage.until { stage.texts(pgp).contains(word(R.string.pgp_you)) }
        press(pgp, R.string.pgp_encrypt)
        stage.shows(pgp, R.string.pgp_encrypted)
        val made = shown(stage, pgp)
        press(pgp, R.string.pgp_copy)
        val clipboard = stage.app.getSystemService(ClipboardManager::class.java)
        // The clipboard must hold exactly the armoured text that the screen shows.
        assertEquals(String(made), clipboard.primaryClip!!.getItemAt(0).text.toString())
        press(pgp, R.string.pgp_share)
        // Share starts a chooser whose wrapped intent is the SEND intent.
        val send = shadowOf(pgp).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared file is served by the app's own provider, whose authority is the package name
        // plus ".cards".
        assertEquals("${stage.app.packageName}.cards", uri.authority)
        // Left open: closing a provider's descriptor needs java.io opened to Robolectric on this JDK.
        assertTrue(made.contentEquals(stage.app.contentResolver.openInputStream(uri)!!.readBytes()))
        press(pgp, R.string.pgp_save)
        // The document provider the user saves to.
        val saved = ByteArrayOutputStream()
        // A content address that no provider serves; registering an output stream for it lets the
        // save write into memory.
        val target = Uri.parse("content://org.example.documents/saved.asc")
        shadowOf(stage.app.contentResolver).registerOutputStream(target, saved)
        documentIs(pgp, Intent.ACTION_CREATE_DOCUMENT, target)
        // Saving runs off the main thread, so the test waits for the saved toast before comparing
        // bytes.
        stage.until { ShadowToast.getTextOfLatestToast() == word(R.string.pgp_saved) }
        assertTrue(made.contentEquals(saved.toByteArray()))
    }

    // --- the user's moves -------------------------------------------------------

    private fun word(id: Int, vararg args: Any): String = RuntimeEnvironment.getApplication().getString(id, *args)

    /** Runs the main looper until [done]: the screen works on threads of its own. */
    private fun Stage.until(done: () -> Boolean) {
        // done is checked after each idle and before the deadline check, so a condition met on the
        // last pass still counts.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun Stage.shows(activity: Activity, id: Int, vararg args: Any) {
        val says = word(id, *args)
        // Any text that contains the string counts, so formatted lines with more after them also
        // match.
        until { texts(activity).any { it.contains(says) } }
    }

    /** Taps the button that says exactly [id]. */
    private fun press(activity: Activity, id: Int) {
        val says = word(id)
        // Any shown TextView with exactly that text is clicked, buttons included, since Button
        // extends TextView.
        Stage.views(activity.window.decorView).first { it is TextView && it.isShown && it.text.toString() == says }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun clip(stage: Stage, text: String) =
        stage.app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("message", text))

    private fun paste(stage: Stage, activity: Activity, message: ByteArray) {
        clip(stage, String(message))
        press(activity, R.string.pgp_paste)
    }

    /** Types [text] in the box and waits as long as the screen waits for typing to pause. */
    private fun type(stage: Stage, activity: Activity, text: String) {
        Stage.views(activity.window.decorView).filterIsInstance<EditText>().first().setText(text)
        // Advancing the main looper clock by 500 milliseconds lets a delayed reaction to typing
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        stage.idle()
    }

    /** The document picker the screen started answers with [file]. */
    private fun documentIs(activity: Activity, action: String, file: File) = documentIs(activity, action, Uri.fromFile(file))

    private fun documentIs(activity: Activity, action: String, uri: Uri) {
        // The last activity the screen started for a result must carry the expected action; it is
        // then answered with RESULT_OK and the given address.
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, asked.intent.action)
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Types [code] in the PIN dialog. */
    private fun pin(code: String) = answer(code)

    private fun password(code: String) = answer(code)

    private fun answer(code: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Only the first field of the dialog shown last is filled, then its positive button is
        // pressed.
        Stage.views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(code)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The locked or opened text the screen shows. */
    private fun shown(stage: Stage, activity: Activity): ByteArray =
        stage.texts(activity).first { it.startsWith(Envelope.BEGIN) }.toByteArray()

    // --- the other side: contacts, their cards and their messages ------------------

    private fun held(stage: Stage, email: String): Stage.Person =
        stage.person(email).also { stage.store.importCert(it.certificate.encoded) }

    private fun nameOf(person: Stage.Person) = CertDisplay.name(Cert.of(person.certificate))

    /**
     * The card application is selected before any command is sent to it.
     */
    private fun card(person: Stage.Person) = OpenPgpCard(person.card).also { it.select() }

    private fun signer(person: Stage.Person): Signing.Signer = card(person).let { card ->
        Signing.Signer { digest -> card.verifyForSigning("123456"); card.signDigest(digest) }
    }

    /** [data] locked with the app's Encrypt for [to], signed by [by]'s card when given. */
    private fun sealed(data: ByteArray, to: List<PGPPublicKeyRing>, by: Stage.Person? = null): ByteArray {
        // The signature is made over the plain data before locking and handed to Encrypt, which
        // puts it inside the locked message.
        val signature = by?.let { Sign.detached(data.inputStream(), it.certificate, signer(it)) }
        return ByteArrayOutputStream().also { Encrypt.sealed(data.inputStream(), it, to, armored = true, signature = signature) }.toByteArray()
    }

    /** [data] locked for [to], for [hidden] without naming it, and with [password]. */
    private fun locked(data: ByteArray, to: List<PGPPublicKeyRing>, password: String, hidden: PGPPublicKeyRing? = null): ByteArray {
        // AES-256 with an integrity packet; each recipient and the password get their own session
        // key packet.
        val lock = PGPEncryptedDataGenerator(BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true))
        to.forEach { lock.addMethod(BcPublicKeyKeyEncryptionMethodGenerator(Decrypt.encryptionKey(it)!!)) }
        // The hidden recipient's packet uses the wildcard key id, so the message does not name
        // that key.
        hidden?.let { lock.addMethod(BcPublicKeyKeyEncryptionMethodGenerator(Decrypt.encryptionKey(it)!!).setUseWildcardKeyID(true)) }
        lock.addMethod(BcPBEKeyEncryptionMethodGenerator(password.toCharArray()))
        val out = ByteArrayOutputStream()
        // The nested use blocks close the literal data, then the encrypted packet, then the
        // armour, so each packet is finished before the armour trailer is written.
        ArmoredOutputStream(out).use { armour ->
            lock.open(armour, ByteArray(4096)).use { inside ->
                PGPLiteralDataGenerator().open(inside, PGPLiteralData.BINARY, "", data.size.toLong(), Date()).use { it.write(data) }
            }
        }
        return out.toByteArray()
    }

    /** [text] clear-signed by [by]'s card. */
    private fun clearSigned(by: Stage.Person): String {
        // The text is put in canonical form first and signed as a canonical text document, the
        // form a cleartext signature is checked against.
        val canonical = Sign.canonical(text.byteInputStream())
        val signature = Sign.detached(canonical.inputStream(), by.certificate, signer(by), type = PGPSignature.CANONICAL_TEXT_DOCUMENT)
        return ByteArrayOutputStream().also { Sign.cleartext(canonical, it, signature) }.toString()
    }

    /** What [person]'s card opens [message] to, and the verdict on its signature. */
    private fun opens(person: Stage.Person, message: ByteArray, signers: List<PGPPublicKeyRing>): Pair<String, Verify.Verdict> {
        val card = card(person)
        val key = Decrypt.encryptionKey(person.certificate)!!
        val out = ByteArrayOutputStream()
        // One opener handles the person's key: it reads the locked session key packet, verifies
        // the card PIN, has the card decipher the ephemeral value, and derives the session key
        // from the result.
        val verdict = Verify.read(message.inputStream(), out, signers, openers = listOf(Decrypt.opener(person.certificate, key) { data ->
            val locked = Decrypt.unpick(data)
            card.verify("123456")
            Decrypt.sessionKey(key, card.decipher(locked.ephemeral), locked)
        }))
        // The opened bytes come back as a string together with the verdict on the signature.
        return out.toString() to verdict
    }
}
