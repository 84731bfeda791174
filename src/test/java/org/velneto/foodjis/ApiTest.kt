/*
 * Drives the app's OpenPGP API as a calling app would, under Robolectric, with the card transport
 * shadowed by CardIsoDep so software cards answer. Each test builds a fresh Stage, adds the holder
 * or held contacts, sends one request through ApiClient, then checks the answer's code, the
 * screens it opened and its extras or output. The tests read code 0 alongside an error, 1 where
 * the job completed and 2 where a screen was left waiting. Encrypted output is checked by actually
 * reading it with the recipient's card through the private open helper, and signatures by
 * verifying them with Verify.read.
 */
package org.velneto.foodjis

import android.widget.EditText
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.openintents.openpgp.OpenPgpDecryptionResult
import org.openintents.openpgp.OpenPgpError
import org.openintents.openpgp.OpenPgpSignatureResult
import org.pgpainless.PGPainless
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.velneto.foodjis.card.OpenPgpCard
import org.velneto.foodjis.openpgp.ApiWords
import org.velneto.foodjis.openpgp.Consent
import org.velneto.foodjis.openpgp.Decrypt
import org.velneto.foodjis.openpgp.Encrypt
import org.velneto.foodjis.openpgp.Sign
import org.velneto.foodjis.openpgp.Verify
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.pgpid.Signing
import org.velneto.foodjis.standin.CardIsoDep
import org.velneto.foodjis.standin.SoftCard

/** The OpenPGP API as another app uses it: each job through [ApiClient] and the app's own service. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CardIsoDep::class])
class ApiTest {
    /**
     * The embedded newline matters for the cleartext shape, whose output is normalised back before
     * comparing in textIsSignedInEachShapeWithTheCard.
     */
    private val text = "Meet me at noon.\nBring the map.".toByteArray()

    /**
     * PinCache is reached as an object rather than through Stage, so a PIN held by one test would
     * otherwise let a later test skip its PIN prompt.
     */
    @Before
    fun noPinHeld() = PinCache.forget()

    /**
     * Reads the same consent file under the app's files directory that the service records into,
     * which is what the assertions on all() depend on.
     */
    private fun Stage.consented() = Consent(File(app.filesDir, "openpgp-consent"))
    /**
     * Imports only the new person's certificate, so the phone knows them as a contact while the
     * client still presents no card of theirs.
     */
    private fun Stage.held(email: String) = person(email).also { store.importCert(it.certificate.encoded) }
    /**
     * The !! makes a test fail at once when an answer carries no error parcel.
     */
    private fun errorOf(answer: ApiClient.Answer) = answer.result.getParcelableExtra(ApiWords.RESULT_ERROR, OpenPgpError::class.java)!!

    /** What [person] reads of [message] with their card, checked against [signers]. */
    private fun open(message: ByteArray, person: Stage.Person, signers: List<PGPPublicKeyRing>): Pair<String, Verify.Verdict> {
        // The card is selected and the user PIN verified before any decipher, because an OpenPGP
        // card refuses decryption until the PIN is verified.
        val card = OpenPgpCard(person.card).apply { select(); verify(SoftCard.DEFAULT_PIN) }
        val key = Decrypt.encryptionKey(person.certificate)!!
        // For each encrypted session-key field, unpick splits it, the card performs the
        // private-key step on its ephemeral value, and sessionKey combines that result with the
        // key and the field to recover the session key.
        val opener = Decrypt.opener(person.certificate, key) { field ->
            Decrypt.unpick(field).let { Decrypt.sessionKey(key, card.decipher(it.ephemeral), it) }
        }
        val out = ByteArrayOutputStream()
        // No detached signature is passed, so the signature, if any, is read from inside the
        // message; the opener lets Verify.read decrypt it first.
        val verdict = Verify.read(ByteArrayInputStream(message), out, signers, openers = listOf(opener))
        // The plaintext is decoded with the platform default charset, which is enough for the
        // ASCII test text.
        return out.toString() to verdict
    }

    @Test
    fun anyAppMayCheckItsPermission(): Unit = Stage().use { stage ->
        val answer = ApiClient(stage).call(ApiWords.CHECK_PERMISSION)
        // The permission check succeeds with no consent, no holder and no screens.
        assertEquals(1, answer.code)
        assertTrue(answer.screens.isEmpty())
    }

    @Test
    fun consentIsAskedOnceThenGiven(): Unit = Stage().use { stage ->
        val me = stage.holder()
        val answer = ApiClient(stage).call(ApiWords.GET_SIGN_KEY_ID)
        assertTrue(answer.screens.single() is ConsentActivity)
        // The consent dialog's wording must name both the calling app's label and its package.
        val asked = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(asked, asked.contains(ApiClient.LABEL) && asked.contains(ApiClient.PACKAGE))
        assertEquals(1, answer.code)
        assertEquals(me.certificate.publicKey.keyID, answer.result.getLongExtra(ApiWords.EXTRA_SIGN_KEY_ID, 0))
        // After consent the file lists exactly the caller's package, once.
        assertEquals(listOf(ApiClient.PACKAGE), stage.consented().all())
        // Asked once: the next request goes straight through.
        assertTrue(ApiClient(stage).call(ApiWords.GET_SIGN_KEY_ID).screens.isEmpty())
    }

    @Test
    fun refusedConsentLendsNothing(): Unit = Stage().use { stage ->
        stage.holder()
        // With allows = false the client declines the consent screen: the answer stays at 2 and
        // nothing is recorded.
        val answer = ApiClient(stage, allows = false).call(ApiWords.GET_SIGN_KEY_ID)
        assertTrue(answer.screens.single() is ConsentActivity)
        assertEquals(2, answer.code)
        assertTrue(stage.consented().all().isEmpty())
    }

    @Test
    fun theSignKeyIdWaitsForAToken(): Unit = Stage().use { stage ->
        stage.consented().allow(ApiClient.PACKAGE)
        // Consent is already given but no holder exists yet, so the request waits on
        // ToTokenActivity until a card is read.
        val none = ApiClient(stage).call(ApiWords.GET_SIGN_KEY_ID)
        assertEquals(2, none.code)
        assertTrue(none.screens.single() is ToTokenActivity)
        val me = stage.holder()
        val answer = ApiClient(stage).call(ApiWords.GET_SIGN_KEY_ID)
        assertEquals(me.certificate.publicKey.keyID, answer.result.getLongExtra(ApiWords.EXTRA_SIGN_KEY_ID, 0))
    }

    @Test
    fun keyIdsForAddresses(): Unit = Stage().use { stage ->
        val ann = stage.held("ann@example.org")
        val bob = stage.held("bob@example.org")
        // The second address has a leading space and upper case, and the third matches nobody:
        // only Ann's and Bob's key ids come back and the answer is still 1.
        val answer = ApiClient(stage).call(ApiWords.GET_KEY_IDS) {
            putExtra(ApiWords.EXTRA_USER_IDS, arrayOf("ann@example.org", " BOB@example.org", "eve@example.org"))
        }
        assertEquals(1, answer.code)
        assertEquals(setOf(ann.certificate.publicKey.keyID, bob.certificate.publicKey.keyID),
            answer.result.getLongArrayExtra(ApiWords.EXTRA_KEY_IDS)!!.toSet())
    }

    @Test
    fun aKeyByIdAndAnUnknownOne(): Unit = Stage().use { stage ->
        val ann = stage.held("ann@example.org")
        val client = ApiClient(stage)
        val answer = client.call(ApiWords.GET_KEY) { putExtra(ApiWords.EXTRA_KEY_ID, ann.certificate.publicKey.keyID) }
        assertEquals(1, answer.code)
        // GET_KEY returns the certificate itself in the output, so it is parsed and compared by
        // fingerprint.
        assertArrayEquals(ann.certificate.publicKey.fingerprint,
            PGPainless.readKeyRing().publicKeyRing(answer.output)!!.publicKey.fingerprint)
        // 0x1234 matches no held key, which sends the caller to CertsActivity with code 2.
        val unknown = client.call(ApiWords.GET_KEY) { putExtra(ApiWords.EXTRA_KEY_ID, 0x1234L) }
        assertEquals(2, unknown.code)
        assertTrue(unknown.screens.single() is CertsActivity)
    }

    @Test
    fun theAutocryptStatus(): Unit = Stage().use { stage ->
        stage.held("ann@example.org")
        val client = ApiClient(stage)
        val held = client.call(ApiWords.QUERY_AUTOCRYPT_STATUS) { putExtra(ApiWords.EXTRA_USER_IDS, arrayOf("ann@example.org")) }
        // The defaults of -1 and true are values the service never sends here, so a missing extra
        // fails the check instead of passing it.
        assertEquals(2, held.result.getIntExtra(ApiWords.RESULT_AUTOCRYPT_STATUS, -1))
        assertEquals(false, held.result.getBooleanExtra(ApiWords.RESULT_KEYS_CONFIRMED, true))
        val one = client.call(ApiWords.QUERY_AUTOCRYPT_STATUS) { putExtra(ApiWords.EXTRA_USER_IDS, arrayOf("ann@example.org", "eve@example.org")) }
        // One unknown address among the two changes the status from 2 to 0.
        assertEquals(0, one.result.getIntExtra(ApiWords.RESULT_AUTOCRYPT_STATUS, -1))
    }

    @Test
    fun textIsSignedInEachShapeWithTheCard(): Unit = Stage().use { stage ->
        val me = stage.holder()
        stage.consented().allow(ApiClient.PACKAGE)
        // The client is handed the holder's card and presents it when SignActivity asks for it.
        val client = ApiClient(stage, me.card)
        val detached = client.call(ApiWords.DETACHED_SIGN, text)
        assertTrue(detached.screens.single() is SignActivity)
        val signature = detached.result.getByteArrayExtra(ApiWords.RESULT_DETACHED_SIGNATURE)!!
        val alone = Verify.read(ByteArrayInputStream(text), ByteArrayOutputStream(), listOf(me.certificate), signature)
        assertEquals(me.certificate.publicKey.keyID, (alone as Verify.Verdict.Signed).keyId)
        // Both attached shapes are requested armored and each is verified against the holder's
        // certificate.
        for (shape in listOf(ApiWords.SIGN, ApiWords.CLEARTEXT_SIGN)) {
            val signed = client.call(shape, text) { putExtra(ApiWords.EXTRA_REQUEST_ASCII_ARMOR, true) }
            assertTrue(signed.screens.single() is SignActivity)
            val out = ByteArrayOutputStream()
            val verdict = Verify.read(ByteArrayInputStream(signed.output), out, listOf(me.certificate))
            assertTrue("$shape: $verdict", verdict is Verify.Verdict.Signed)
            // The CRLF replacement and trimEnd let the cleartext shape, whose line endings and
            // trailing newline may differ, compare equal to the original text.
            assertEquals(String(text), out.toString().replace("\r\n", "\n").trimEnd())
        }
    }

    @Test
    fun signingRefusesAnotherKeyAnotherCardAndAWrongPin(): Unit = Stage().use { stage ->
        val me = stage.holder()
        val ann = stage.held("ann@example.org")
        stage.consented().allow(ApiClient.PACKAGE)
        // Asking to sign with Ann's key id, which the holder's card does not carry, ends with code
        // 0.
        val other = ApiClient(stage).call(ApiWords.DETACHED_SIGN, text) { putExtra(ApiWords.EXTRA_SIGN_KEY_ID, ann.certificate.publicKey.keyID) }
        assertEquals(0, other.code)
        // Each pair is a client and the dialog text expected: Ann's card must be named as another
        // card, while null means the wrong PIN "654321" reopens the PIN field.
        for ((client, says) in listOf(ApiClient(stage, ann.card) to stage.app.getString(R.string.card_other_card),
                ApiClient(stage, me.card, pin = "654321") to null)) {
            val answer = client.call(ApiWords.DETACHED_SIGN, text)
            assertEquals(2, answer.code)
            assertTrue(answer.screens.single() is SignActivity)
            val shown = ShadowAlertDialog.getLatestAlertDialog()
            // Another card: the prompt says so and waits; a wrong PIN: the PIN is asked again.
            if (says != null) assertEquals(says, shadowOf(shown).message.toString())
            else assertTrue(shown.isShowing && Stage.views(shown.window!!.decorView).any { it is EditText })
        }
        // The holder's card starts with 3 attempts; the one wrong PIN leaves 2, showing that
        // presenting Ann's card cost the holder's card nothing.
        assertEquals(2, OpenPgpCard(me.card).apply { select() }.retries().pin)
    }

    @Test
    fun encryptsToTwoHeldContacts(): Unit = Stage().use { stage ->
        val ann = stage.held("ann@example.org")
        val bob = stage.held("bob@example.org")
        // Recipients come from an address and a key id together, and both must be able to read the
        // result.
        val answer = ApiClient(stage).call(ApiWords.ENCRYPT, text) {
            putExtra(ApiWords.EXTRA_USER_IDS, arrayOf("ann@example.org"))
            putExtra(ApiWords.EXTRA_KEY_IDS, longArrayOf(bob.certificate.publicKey.keyID))
            putExtra(ApiWords.EXTRA_REQUEST_ASCII_ARMOR, true)
        }
        assertEquals(1, answer.code)
        // No signers are passed, since this message is only encrypted.
        for (reader in listOf(ann, bob)) assertEquals(String(text), open(answer.output, reader, emptyList()).first)
    }

    @Test
    fun signsAndEncryptsWithTheCard(): Unit = Stage().use { stage ->
        val me = stage.holder()
        val ann = stage.held("ann@example.org")
        stage.consented().allow(ApiClient.PACKAGE)
        val answer = ApiClient(stage, me.card).call(ApiWords.SIGN_AND_ENCRYPT, text) {
            putExtra(ApiWords.EXTRA_USER_IDS, arrayOf("ann@example.org"))
        }
        assertTrue(answer.screens.single() is SignActivity)
        assertEquals(1, answer.code)
        // Ann reads the message with her own card and checks it against the holder's certificate.
        val (read, verdict) = open(answer.output, ann, listOf(me.certificate))
        assertEquals(String(text), read)
        assertEquals(me.certificate.publicKey.keyID, (verdict as Verify.Verdict.Signed).keyId)
    }

    @Test
    fun decryptsAndVerifiesWithTheCard(): Unit = Stage().use { stage ->
        val me = stage.holder()
        val ann = stage.held("ann@example.org")
        val annCard = OpenPgpCard(ann.card).apply { select() }
        // Ann's card verifies its PIN for signing just before each digest is signed, inside the
        // Signer callback.
        val signature = Sign.detached(ByteArrayInputStream(text), ann.certificate,
            Signing.Signer { annCard.verifyForSigning(SoftCard.DEFAULT_PIN); annCard.signDigest(it) })
        val message = ByteArrayOutputStream().also { Encrypt.sealed(ByteArrayInputStream(text), it, listOf(me.certificate), true, signature) }
        val answer = ApiClient(stage, me.card).call(ApiWords.DECRYPT_VERIFY, message.toByteArray())
        // Consent was never given in this test, so the consent screen comes first and the decrypt
        // screen second, in that order.
        assertEquals(listOf(ConsentActivity::class.java, DecryptActivity::class.java), answer.screens.map { it.javaClass })
        assertEquals(1, answer.code)
        assertEquals(String(text), String(answer.output))
        val verdict = answer.result.getParcelableExtra(ApiWords.RESULT_SIGNATURE, OpenPgpSignatureResult::class.java)!!
        // Ann's certificate was imported but not certified, so her valid signature is reported as
        // unconfirmed.
        assertEquals(OpenPgpSignatureResult.RESULT_VALID_KEY_UNCONFIRMED, verdict.result)
        assertEquals(ann.certificate.publicKey.keyID, verdict.keyId)
        assertEquals(OpenPgpDecryptionResult.RESULT_ENCRYPTED,
            answer.result.getParcelableExtra(ApiWords.RESULT_DECRYPTION, OpenPgpDecryptionResult::class.java)!!.result)
    }

    @Test
    fun aBackupIsRefused(): Unit = Stage().use { stage ->
        stage.holder()
        stage.consented().allow(ApiClient.PACKAGE)
        // A backup is refused with a generic error even with a holder and consent in place.
        val answer = ApiClient(stage).call(ApiWords.BACKUP)
        assertEquals(0, answer.code)
        assertEquals(ApiWords.ERROR_GENERIC, errorOf(answer).errorId)
    }

    @Test
    fun aNewerApiVersionIsRefused(): Unit = Stage().use { stage ->
        val answer = ApiClient(stage).call(ApiWords.CHECK_PERMISSION) { putExtra(ApiWords.EXTRA_API_VERSION, 13) }
        assertEquals(0, answer.code)
        assertEquals(ApiWords.ERROR_INCOMPATIBLE_API_VERSIONS, errorOf(answer).errorId)
    }
}
