/*
 * Robolectric tests that drive the contacts screens as a person would. Each test seeds the store
 * and keyserver through the shared stage, opens an activity, and taps visible text or dialog
 * items. It then checks the intents started, the toasts shown, and what the store and keyserver
 * hold afterwards. Helpers at the end turn people into certificates, certify with Ed25519 card
 * keys, hand files in as another app would, and feed QR frames to the camera preview. All
 * asynchronous work is awaited by polling in until, which idles the stage between checks and fails
 * after thirty seconds.
 */
package org.velneto.foodjis

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.FileProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Date
import java.util.concurrent.CountDownLatch
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pgpainless.PGPainless
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import org.velneto.foodjis.openpgp.Sign
import org.velneto.foodjis.pgpid.BizCard
import org.velneto.foodjis.pgpid.CardSecret
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.CertDisplay
import org.velneto.foodjis.pgpid.Certify
import org.velneto.foodjis.pgpid.Credit
import org.velneto.foodjis.pgpid.GenKey
import org.velneto.foodjis.pgpid.Ownertrust
import org.velneto.foodjis.pgpid.SecretSheets
import org.velneto.foodjis.pgpid.Signing
import org.velneto.foodjis.pgpid.VCard
import org.velneto.foodjis.standin.CardIsoDep

/**
 * Contacts as a person uses them: the list, one certificate, its QR card, and imports from other
 * apps' files and from QR codes, with the keyserver stand-in holding people who certify each other.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CardIsoDep::class])
class ContactsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own stage, and close in
     * the After hook releases it.
     */
    private val stage = Stage()
    private val app get() = stage.app
    /**
     * Lazy, so no holder exists until a test touches it. Tests that need one before any screen
     * opens reference it on a bare line to force its creation.
     */
    private val holder by lazy { stage.holder() }
    /**
     * Created on first use, usually by web() or page(); tests that never name Alice or Bob never
     * make them.
     */
    private val alice by lazy { stage.person("alice@example.org") }
    private val bob by lazy { stage.person("bob@example.org") }

    @After fun close() = stage.close()

    /** The holder certifies Alice, who certifies Bob; all three held and on the keyserver. */
    private fun web() = listOf(certified(alice.certificate, holder), certified(bob.certificate, alice))
        .forEach { stage.keyserver.hold(it); stage.store.importCert(it.encoded) }

    @Test
    fun listsTheHeldCertificatesWithTheirVerdictsAndFiltersThem() {
        web()
        val contacts = contacts(say(R.string.wot_done))
        // Three certificates are held: Alice and Bob from web(), and the holder's own.
        assertEquals(say(R.string.contacts_title_count, 3), contacts.title)
        val texts = stage.texts(contacts)
        val names = listOf(alice, bob, holder).map(::name)
        // Keeping only the three names from the screen's texts checks their order as well: Alice,
        // then Bob, then the holder.
        assertEquals(names, texts.filter { it in names })
        // Alice is certified by me; Bob only by Alice, who has no credit.
        assertTrue(texts[texts.indexOf(name(alice)) + 1].endsWith(say(R.string.validity_certified)))
        // The verdict is read from the text right after each name, so the list must keep the
        // validity line directly after its name.
        assertTrue(texts[texts.indexOf(name(bob)) + 1].endsWith(say(R.string.validity_uncertified)))
        // Typing into the activity's first EditText, the filter field, narrows the list as the
        // text changes.
        type("bob@", contacts.window.decorView)
        // One of three remains: only Bob's address contains "bob@".
        assertEquals(say(R.string.contacts_title_filtered, 1, 3), contacts.title)
        assertFalse(stage.texts(contacts).contains(name(alice)))
        assertTrue(stage.texts(contacts).contains(say(R.string.contacts_filter_status, "bob@")))
        // Clearing the filter brings the title back to the full count.
        stage.tap(contacts, say(R.string.contacts_filter_clear))
        assertEquals(say(R.string.contacts_title_count, 3), contacts.title)
    }

    @Test
    fun opensOneThenWalksItsNeighboursAndGoesBackUp() {
        web()
        val contacts = contacts(name(bob))
        stage.tap(contacts, name(bob))
        // Tapping a name opens its page with the fingerprint and the whole list's fingerprints as
        // neighbours, in list order.
        val opened = started(contacts)
        assertEquals(bob.fingerprint, fp(opened))
        assertEquals(listOf(alice, bob, holder).map { it.fingerprint }, opened.getStringArrayListExtra(CertActivity.EXTRA_NEIGHBOURS))
        val page = stage.open(opened)
        shows(page, say(R.string.cert_forget))
        // "›" steps to the next neighbour; after Bob in the list comes the holder.
        stage.tap(page, "›")
        assertEquals(holder.fingerprint, fp(started(page)))
        // The title, with its count, leads back up to the list; CLEAR_TOP reuses the list already
        // on the stack instead of stacking a new one.
        stage.tap(page, "${say(R.string.contacts_title)} (3)")
        val up = started(page)
        assertEquals(CertsActivity::class.java.name, up.component?.className)
        assertTrue(up.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun importsBySearchingTheKeyservers() {
        // Bare reference forces the holder into being before the list opens.
        holder
        val carol = stage.person("carol@example.org")
        // Two people share one address, so that search finds two and, as checked below, opens no
        // page.
        repeat(2) { stage.person("team@example.org") }
        // Dave is published only under his mail domain, not held on the keyserver.
        val dave = stranger("dave@example.net").also { stage.keyserver.wkd("dave@example.net", it.certificate) }
        val contacts = contacts(name(holder))
        fun search(what: String, count: Int) {
            stage.tap(contacts, say(R.string.contacts_import))
            type(what)
            press(AlertDialog.BUTTON_POSITIVE)
            // A count of zero expects the "none" message; any other count expects the imported
            // plural for that count.
            shows(contacts, if (count == 0) say(R.string.contacts_import_none) else quantity(R.plurals.contacts_imported, count))
        }
        search("carol@example.org", 1)
        // A search with exactly one hit opens that certificate's page at once.
        assertEquals(carol.fingerprint, fp(started(contacts)))
        search("team@example.org", 2)
        assertNull(shadowOf(contacts).nextStartedActivity)
        // Not on the keyserver: found in the Web Key Directory of its mail domain.
        search("dave@example.net", 1)
        assertEquals(dave.fingerprint, fp(started(contacts)))
        search("nobody@example.org", 0)
        // Five held: the holder, Carol, the two team keys and Dave.
        assertEquals(5, stage.store.count())
    }

    @Test
    fun sweepsStaleCertificatesWithOrWithoutARefresh() {
        web()
        // Seconds since the epoch minus 100 days: 100 × 86,400 = 8,640,000 seconds ago.
        val old = System.currentTimeMillis() / 1000 - 100 * 86_400L
        val (carol, dave, erin) = listOf("carol", "dave", "erin").map { stage.person("$it@example.org") }
        // Importing with the old time makes these three stale, while the certificates from web()
        // stay fresh.
        listOf(carol, dave, erin).forEach { stage.store.importCert(it.certificate.encoded, old) }
        // Only the keyserver knows that I certified Dave.
        stage.keyserver.hold(certified(dave.certificate, holder))
        val contacts = contacts(name(erin))
        fun sweep(button: Int, stale: Int) {
            stage.tap(contacts, say(R.string.contacts_sweep))
            assertTrue(shadowOf(dialog()).message.contains(quantity(R.plurals.contacts_sweep_count, stale)))
            press(button)
            shows(contacts, quantity(R.plurals.cert_swept, 1))
        }
        // The filter limits the sweep to what is shown, so only Carol counts as stale.
        type("carol@", contacts.window.decorView)
        sweep(AlertDialog.BUTTON_POSITIVE, 1)
        assertNull(stage.store.get(carol.fingerprint))
        stage.tap(contacts, say(R.string.contacts_filter_clear))
        // With the filter cleared, Dave and Erin are the two stale ones. Only one is swept: Dave
        // stays, since the keyserver shows the holder's certification on him.
        sweep(AlertDialog.BUTTON_NEUTRAL, 2)
        assertNull(stage.store.get(erin.fingerprint))
        listOf(dave, alice, bob, holder).forEach { assertNotNull(stage.store.get(it.fingerprint)) }
    }

    @Test
    fun sharesMyCardAsAQrCodeMadeBright() {
        web()
        val contacts = contacts(name(alice))
        stage.tap(contacts, say(R.string.contacts_share))
        // The first item of the share choice is the holder's own card.
        pick(0)
        val card = stage.open(started(contacts))
        shows(card, "holder@example.org")
        // The page must have exactly one bitmap-backed ImageView, the QR code; single() fails
        // otherwise.
        val qr = Stage.views(card.window.decorView).mapNotNull { (it as? ImageView)?.drawable as? BitmapDrawable }.single().bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // toByte keeps the low byte of each ARGB pixel, the blue channel. Black 0xFF000000 gives 0
        // and white 0xFFFFFFFF gives 0xFF, which serves as luminance for a black and white code.
        val link = QrRead.decode(ByteArray(pixels.size) { pixels[it].toByte() }, qr.width, qr.height)
        assertEquals(BizCard.url(stage.keyserver.url, holder.fingerprint), link)
        assertTrue(stage.texts(card).containsAll(BizCard.fingerprintLines(holder.fingerprint)))
        // A screen brightness of 1f is the window's full brightness, so the code can be scanned.
        assertEquals(1f, card.window.attributes.screenBrightness)
        // Forty zeros name no held certificate, so the card page reports it as not found.
        shows(stage.open(CardActivity::class.java, "fingerprint" to "0".repeat(40)), say(R.string.cert_not_found))
    }

    @Test
    fun showsOneCertificateSetsItsCreditAndMailsItsHolder() {
        web()
        val page = page(alice)
        assertTrue(stage.texts(page.get()).containsAll(listOf(name(alice), say(R.string.validity_certified), "alice@example.org")))
        // Tapping full credit stores it in settings under Alice's fingerprint; the page then marks
        // it with a check.
        stage.tap(page.get(), say(R.string.credit_full))
        assertEquals(Credit.FULL, stage.settings.creditOf(alice.fingerprint))
        shows(page.get(), "✓ ${say(R.string.credit_full)}")
        stage.tap(page.get(), "alice@example.org")
        // Tapping the address offers a choice, and the first item writes mail to it.
        pick(0)
        val mail = started(page.get())
        assertEquals(Intent.ACTION_SENDTO to "mailto:alice@example.org", mail.action to mail.dataString)
    }

    @Test
    fun refreshesAtEachDepthAndPushesBack() {
        // Only this phone knows that I certified Alice; the keyserver, that Bob did, whom Carol certified.
        stage.store.importCert(certified(alice.certificate, holder).encoded)
        val carol = stage.person("carol@example.org")
        stage.keyserver.hold(certified(bob.certificate, carol))
        stage.keyserver.hold(certified(alice.certificate, bob))
        val page = page(alice)
        fun refresh(depth: Int) {
            val toasts = ShadowToast.shownToastCount()
            stage.tap(page.get(), say(R.string.cert_refresh_button))
            pick(depth)
            // A refresh shows at least two toasts, so waiting for two more than the count before
            // it marks its end.
            until("the refresh at depth $depth") { ShadowToast.shownToastCount() >= toasts + 2 }
            shows(page.get(), say(R.string.cert_forget))
        }
        refresh(0)
        // The last toast joins three counts with " · ": one certificate changed, none refreshed,
        // and one pushed; cert_pushed takes two format arguments.
        assertEquals(listOf(quantity(R.plurals.cert_changed, 1), quantity(R.plurals.cert_refreshed, 0),
            app.resources.getQuantityString(R.plurals.cert_pushed, 1, 1, 1)).joinToString(" · "), ShadowToast.getTextOfLatestToast())
        // Alice's stored certificate now carries Bob's certification, taken from the keyserver.
        assertTrue(signs(stage.store.get(alice.fingerprint)!!, bob))
        // The holder's certification, known only to this phone, was pushed to the keyserver.
        assertTrue(signs(stage.keyserver.certificate(alice.fingerprint)!!, holder))
        // Depth 0 refreshes Alice alone and fetches none of her certifiers.
        assertNull(stage.store.get(bob.fingerprint))
        refresh(1)
        // Depth 1 also fetches Alice's certifier Bob, but not Carol, who certified Bob.
        assertNotNull(stage.store.get(bob.fingerprint))
        assertNull(stage.store.get(carol.fingerprint))
        refresh(2)
        // Depth 2 reaches one step further, to Carol.
        assertNotNull(stage.store.get(carol.fingerprint))
    }

    @Test
    fun sharesItAsContactCardOrKeyThroughTheFileProvider() {
        web()
        // A contacts app that views text/vcard is registered, so the share option that views a
        // vCard has somewhere to go.
        val book = ComponentName("org.example.contacts", "org.example.contacts.Open")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(book)
            addIntentFilterForActivity(book, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/vcard") })
        }
        val page = page(alice)
        fun share(option: Int, action: String, type: String): String {
            stage.tap(page.get(), say(R.string.cert_share))
            pick(option)
            // A chooser wraps the real intent in EXTRA_INTENT; a direct intent is used as it is.
            val sent = started(page.get()).let { it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: it }
            assertEquals(action to type, sent.action to sent.type)
            // A sent file travels as EXTRA_STREAM, a viewed one as the intent's data.
            val uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) ?: sent.data!!
            assertEquals("${app.packageName}.cards", uri.authority)
            assertTrue(sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // Reading through the content resolver proves that the provider serves the file under
            // the granted URI.
            return app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
        }
        // Unfolded, the card links to Alice's key.
        val vcard = share(1, Intent.ACTION_SEND, "text/vcard").replace(Regex("\r?\n[ \t]"), "")
        assertTrue(vcard.contains("search=0x${alice.fingerprint}"))
        // Options 1 and 2 send and view the vCard; options 3 and 4 send and view the key itself.
        assertTrue(share(2, Intent.ACTION_VIEW, "text/vcard").startsWith("BEGIN:VCARD"))
        for ((option, action) in listOf(3 to Intent.ACTION_SEND, 4 to Intent.ACTION_VIEW)) {
            // The shared bytes must parse as a public key ring whose fingerprint is Alice's.
            val key = PGPainless.readKeyRing().publicKeyRing(share(option, action, "application/pgp-keys"))!!
            assertEquals(alice.fingerprint, Cert.of(key).fingerprint)
        }
    }

    @Test
    fun certifyOpensItsPageAndForgetDropsIt() {
        web()
        val page = page(alice).get()
        stage.tap(page, say(R.string.cert_certify))
        val certify = started(page)
        assertEquals(CertifyActivity::class.java.name, certify.component?.className)
        // The certify screen gets the same eid as Alice's certificate.
        assertEquals(Cert.of(alice.certificate).eid, certify.getStringExtra("eid"))
        stage.tap(page, say(R.string.cert_forget))
        press(AlertDialog.BUTTON_POSITIVE)
        assertNull(stage.store.get(alice.fingerprint))
        assertEquals(say(R.string.cert_forgotten), ShadowToast.getTextOfLatestToast())
        // Forgetting closes the page, since its certificate is gone.
        assertTrue(page.isFinishing)
    }

    @Test
    fun withdrawsMyCertificationWithTheCard() {
        web()
        val page = page(alice)
        // "▸" opens the section that holds the withdraw action.
        stage.tap(page.get(), "▸")
        stage.tap(page.get(), say(R.string.fiche_uncertify))
        press(AlertDialog.BUTTON_POSITIVE)
        // The card's PIN goes into the dialog that asks for it; the card is then presented to the
        // page.
        type("123456")
        press(AlertDialog.BUTTON_POSITIVE)
        stage.present(holder.card, page.get())
        until("the withdrawal") { ShadowToast.getTextOfLatestToast() == say(R.string.uncertify_done) }
        // The revocation is both stored and on the keyserver.
        assertTrue(revoked(stage.store.get(alice.fingerprint)!!, holder))
        assertTrue(revoked(stage.keyserver.certificate(alice.fingerprint)!!, holder))
    }

    @Test
    fun importsCertificatesAndVCardsFromOtherApps() {
        holder
        // Strangers, so each import here comes from the handed bytes alone and not from the
        // keyserver.
        val (carol, dave, erin, fred) = listOf("carol", "dave", "erin", "fred").map { stranger("$it@example.org") }
        val gina = stage.person("gina@example.org")
        // One armoured certificate opens its page.
        assertEquals(carol.fingerprint, fp(started(hand("carol.asc", PGPainless.asciiArmor(carol.certificate).toByteArray()))))
        // Two binary certificates, concatenated and sent, go back to the list with a toast
        // counting them.
        val several = started(hand("two.gpg", dave.certificate.encoded + erin.certificate.encoded, send = true))
        assertEquals(CertsActivity::class.java.name, several.component?.className)
        assertEquals(say(R.string.import_several, 2), ShadowToast.getTextOfLatestToast())
        // A vCard that carries the key inline imports Fred from the file alone.
        val inline = VCard.of(Cert.of(fred.certificate), stage.keyserver.url)!!
        assertEquals(fred.fingerprint, fp(started(hand("fred.vcf", inline.toByteArray(), type = "text/vcard"))))
        // This vCard only links to the keyserver, so Gina is fetched from there.
        val link = "BEGIN:VCARD\r\nVERSION:4.0\r\nFN:gina\r\nKEY:${stage.keyserver.url}/pks/lookup?op=get&options=mr&search=0x${gina.fingerprint}\r\nEND:VCARD\r\n"
        assertEquals(gina.fingerprint, fp(started(hand("gina.vcf", link.toByteArray(), type = "text/vcard"))))
        // Six held: the holder, Carol, Dave, Erin, Fred and Gina.
        assertEquals(6, stage.store.count())
    }

    @Test
    fun refusesSecretsAndNonKeysAndHandsMessagesOn() {
        holder
        // A secret key is refused, not imported.
        hand("secret.gpg", GenKey.export(GenKey.generate(Stage.EID, "me@example.org", "me")))
        assertEquals(say(R.string.import_secret), ShadowToast.getTextOfLatestToast())
        hand("notes.txt", "just some notes".toByteArray(), type = "application/pgp")
        assertEquals(say(R.string.import_neither), ShadowToast.getTextOfLatestToast())
        // Only the holder is held; neither refused file added anything.
        assertEquals(1, stage.store.count())
        val message = signed("hello\n")
        // A signed message is not a key; it is handed to PgpActivity as a file path, with the same
        // bytes.
        val pgp = started(hand("hello.asc", message, type = "application/pgp"))
        assertEquals(PgpActivity::class.java.name, pgp.component?.className)
        assertTrue(File(pgp.getStringExtra(PgpActivity.EXTRA_FILE)!!).readBytes().contentEquals(message))
        // A signed ownertrust export opens the credits screen in import mode.
        val credits = started(hand("credits.asc", signed(Ownertrust.export(mapOf(alice.fingerprint to Credit.FULL), holder.fingerprint))))
        assertEquals(CreditsActivity::class.java.name, credits.component?.className)
        assertEquals(CreditsActivity.IMPORT, credits.getStringExtra(CreditsActivity.EXTRA_ACTION))
    }

    @Test
    fun scansQrCodesWithTheCamera() {
        holder
        // Robolectric reports no camera until one is described; a back-facing one lets the scanner
        // open it.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val (carol, dave) = listOf("carol", "dave").map { stage.person("$it@example.org") }
        val erin = stranger("erin@example.org")
        val contacts = contacts(name(holder))
        stage.tap(contacts, say(R.string.contacts_scan))
        var scanner = stage.next(contacts) as QrImportActivity
        // Another phone's card: a keyserver link; then a fingerprint; then the key's own bytes.
        for ((code, person) in listOf(BizCard.url(stage.keyserver.url, carol.fingerprint) to carol,
            dave.fingerprint to dave, String(erin.certificate.encoded, Charsets.ISO_8859_1) to erin)) {
            // ISO-8859-1 maps each byte to one char and back, so Erin's binary key survives as a
            // QR string.
            show(scanner, code)
            // The scanner finishes after a successful import; a fresh scanner is opened for the
            // next code.
            until("the scan of ${person.fingerprint}") { scanner.isFinishing }
            assertEquals(person.fingerprint, fp(started(scanner)))
            assertNotNull(stage.store.get(person.fingerprint))
            scanner = stage.open(QrImportActivity::class.java)
        }
        // A fetch that brings nothing ends while the screen is away: the camera stays shut until it is back.
        // The keyserver answers only once the screen has gone.
        val gone = CountDownLatch(1)
        // Port 0 takes any free port. The handler blocks on the latch, so the 404 comes only after
        // the screen has paused.
        val slow = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { gone.await(); it.sendResponseHeaders(404, -1); it.close() }
            start()
        }
        // The slow server becomes the only keyserver, so the fetch for Frank waits on it.
        stage.settings.keyservers = listOf("http://127.0.0.1:${slow.address.port}")
        show(scanner, stranger("frank@example.org").fingerprint)
        shows(scanner, say(R.string.qrimport_fetching))
        // Pausing while the fetch is still open makes its empty answer arrive while the screen is
        // away.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(scanner)
        gone.countDown()
        shows(scanner, say(R.string.qrimport_none))
        // stop(0) closes the server without waiting for exchanges to end.
        slow.stop(0)
        // Robolectric gives a TextureView no surface of its own: one is handed, as a device has.
        lens(scanner).onSurfaceTextureAvailable(SurfaceTexture(false), 480, 480)
        // A surface arriving while paused must not open the camera; the field stays null until
        // resume.
        assertNull(QrCamera::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(lens(scanner)))
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(scanner)
        // A fragment of a secret key's printed sheets, shown with that sheet's own error
        // correction level, is refused as secret.
        val sheet = SecretSheets.fragments(GenKey.export(GenKey.generate(Stage.EID, "me@example.org", "me"))).first()
        show(scanner, sheet, SecretSheets.correction(sheet))
        shows(scanner, say(R.string.qrimport_secret))
        // Four held: the holder, Carol, Dave and Erin; neither Frank nor the secret was added.
        assertEquals(4, stage.store.count())
    }

    // ---- how a person and the world around act ----

    private fun say(id: Int, vararg args: Any): String = app.getString(id, *args)
    /**
     * The count is passed twice: once to pick the plural form and once as its format argument.
     */
    private fun quantity(id: Int, count: Int): String = app.resources.getQuantityString(id, count, count)
    private fun name(p: Stage.Person) = CertDisplay.name(Cert.of(p.certificate))
    private fun fp(intent: Intent) = intent.getStringExtra(CertActivity.EXTRA_FINGERPRINT)

    private fun until(what: String, done: () -> Boolean) = until({ what }, done)
    private fun until(what: () -> String, done: () -> Boolean) {
        // Thirty seconds from now; past that the wait fails with the description instead of
        // hanging the run.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "still waiting for ${what()}" }
            Thread.sleep(10)
            // Idling between checks runs queued main-thread work, so results posted from
            // background threads can land.
            stage.idle()
        }
    }

    /**
     * On timeout the message lists every text on the screen, to show what was there instead.
     */
    private fun shows(screen: Activity, text: String) =
        until({ "\"$text\" on ${screen.javaClass.simpleName}: ${stage.texts(screen)}" }) { stage.texts(screen).any { text in it } }

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Each action idles afterwards, so the next assertion sees what it caused.
     */
    private fun press(button: Int) { dialog().getButton(button).performClick(); stage.idle() }
    private fun pick(item: Int) { shadowOf(dialog()).clickOnItem(item); stage.idle() }
    /**
     * By default the text goes into the latest dialog's first EditText; tests pass a decor view to
     * type into a screen.
     */
    private fun type(text: String, into: View = dialog().window!!.decorView) {
        Stage.views(into).filterIsInstance<EditText>().first().setText(text)
        stage.idle()
    }

    /**
     * Each call consumes the next started intent, so a second call sees the one after.
     */
    private fun started(from: Activity): Intent =
        shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} started nothing")

    private fun contacts(showing: String) = stage.open(CertsActivity::class.java).also { shows(it, showing) }

    /** One certificate's page, kept by its controller so that it can be made again. */
    private fun page(p: Stage.Person) = Robolectric.buildActivity(CertActivity::class.java,
        Intent(app, CertActivity::class.java).putExtra(CertActivity.EXTRA_FINGERPRINT, p.fingerprint)).setup()
        .also { shows(it.get(), say(R.string.cert_forget)) }

    /** Someone known only to their own mail domain, or to nobody. */
    private fun stranger(email: String) =
        Stage.Person(CardSecret.read(GenKey.export(GenKey.generate(Stage.EID, email, GenKey.defaultName(email))))!!)

    /** The signing key of [p]'s card, as the card signs a digest. */
    private fun signer(p: Stage.Person) = Signing.Signer { digest ->
        Ed25519Signer().run {
            // The first slot's secret is used as a raw Ed25519 private key, read from offset 0.
            init(true, Ed25519PrivateKeyParameters(p.secret.slots(null)[0].secret, 0))
            update(digest, 0, digest.size)
            generateSignature()
        }
    }

    /**
     * Certification goes through the app's own Certify with this person's card signer, as a tap on
     * the certify screen would.
     */
    private fun certified(ring: PGPPublicKeyRing, by: Stage.Person) =
        Certify(stage.store, stage.settings.keyserver()).sign(ring, Stage.EID, by.certificate, signer(by))

    /**
     * Signature types on the primary key, kept only for signatures made by [by]'s key ID.
     */
    private fun sigs(ring: PGPPublicKeyRing, by: Stage.Person) =
        ring.publicKey.signatures.asSequence().filter { it.keyID == by.certificate.publicKey.keyID }.map { it.signatureType }.toList()
    /**
     * OpenPGP certification types run from 0x10 to 0x13, generic through positive.
     */
    private fun signs(ring: PGPPublicKeyRing, by: Stage.Person) = sigs(ring, by).any { it in 0x10..0x13 }
    private fun revoked(ring: PGPPublicKeyRing, by: Stage.Person) = PGPSignature.CERTIFICATION_REVOCATION in sigs(ring, by)

    /** [text] signed by the holder, as an armoured message. */
    private fun signed(text: String): ByteArray {
        // One timestamp is shared by the detached signature and the inline message, so the two
        // agree.
        val at = Date()
        val signature = Sign.detached(text.byteInputStream(), holder.certificate, signer(holder), at, 0)
        return ByteArrayOutputStream().also { Sign.inline(text.byteInputStream(), it, signature, true, at) }.toByteArray()
    }

    /** Another app hands [bytes] over as a file of its own, viewed or sent; the import runs to its end. */
    private fun hand(name: String, bytes: ByteArray, send: Boolean = false, type: String = "application/pgp-keys"): Activity {
        // The file is written under cache/cards, which the provider serves under the
        // packageName.cards authority.
        val file = File(app.cacheDir, "cards").apply { mkdirs() }.resolve(name).apply { writeBytes(bytes) }
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.cards", file)
        val intent = Intent(app, ImportActivity::class.java)
        // Sending carries the URI as a stream extra, viewing as data and type, matching the two
        // ways another app hands a file.
        if (send) intent.setAction(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
        else intent.setAction(Intent.ACTION_VIEW).setDataAndType(uri, type)
        // The import activity finishes when it is done, so waiting for that lets the test read its
        // outcome.
        return stage.open(intent).also { until("the import of $name") { it.isFinishing } }
    }

    private fun lens(scanner: QrImportActivity) = Stage.views(scanner.window.decorView).filterIsInstance<QrCamera>().single()

    /** Holds [code], drawn by the app's own QrWrite, before [scanner]'s camera for one preview frame. */
    private fun show(scanner: QrImportActivity, code: String, correction: Char = 'M') {
        // The camera field is private, so it is read by reflection to check whether the lens has
        // opened its camera.
        val lens = lens(scanner)
        val opened = QrCamera::class.java.getDeclaredField("camera").apply { isAccessible = true }
        // Robolectric gives a TextureView no surface of its own.
        if (opened.get(lens) == null) lens.onSurfaceTextureAvailable(SurfaceTexture(false), 480, 480)
        val camera = opened.get(lens) as Camera
        val size = camera.parameters.previewSize
        val matrix = QrWrite.matrix(code, correction)
        // Each module is scaled to fit the preview's shorter side with the quiet zone on both
        // edges. For example, a 480-pixel side and a code spanning 40 modules in all gives a scale
        // of 12.
        val (side, _, gray) = QrWrite.gray(matrix, minOf(size.width, size.height) / (matrix.size + 2 * QrWrite.QUIET))
        // The frame starts white, so the area around the drawn code reads as quiet zone.
        val frame = ByteArray(size.width * size.height) { 0xFF.toByte() }
        // Each row of the code is copied into the top left of the frame, stepping by the preview
        // width per row.
        for (y in 0 until side) System.arraycopy(gray, y * side, frame, y * size.width, side)
        // One preview frame is delivered to the scanner's callback.
        shadowOf(camera).invokePreviewCallback(frame)
    }
}
