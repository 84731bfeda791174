/*
 * Shows one stored OpenPGP certificate, chosen by the fingerprint extra, and offers actions on it:
 * certify on another page, forget, refresh from the keyserver, share, set a credit, and withdraw
 * your own certification with an NFC card. onCreate reads the keyring and its signers on a
 * background thread, then show builds the page on the main thread. Withdrawing takes two steps:
 * onAct and askCode store a PIN in withdrawing, and the next card given to onTagDiscovered uses it
 * to sign, after which the result is stored and published on another thread. While a withdraw is
 * pending or settling, quietUntil stops other found cards being handed on, and that deadline lives
 * in the companion so every instance sees it. Swipes and walk move between neighbouring
 * certificates by starting a new instance.
 */
package org.velneto.foodjis

import android.app.Activity
import android.app.ActivityOptions
import android.app.AlertDialog
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import java.io.File

import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.velneto.foodjis.card.IsoDepChannel
import org.velneto.foodjis.card.OpenPgpCard
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.CertDisplay
import org.velneto.foodjis.pgpid.CertGet
import org.velneto.foodjis.pgpid.CertSigs
import org.velneto.foodjis.pgpid.CertStore
import org.velneto.foodjis.pgpid.Certify
import org.velneto.foodjis.pgpid.Journal
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.pgpid.Refresh
import org.velneto.foodjis.pgpid.Signing
import org.velneto.foodjis.pgpid.TokenCache
import org.velneto.foodjis.pgpid.Validity
import org.pgpainless.PGPainless

/**
 * As an NfcAdapter.ReaderCallback, onTagDiscovered is called off the main thread, which is why its
 * UI work goes through runOnUiThread.
 */
class CertActivity : Activity(), NfcAdapter.ReaderCallback {

    /** Until when found cards are left alone, in [System.currentTimeMillis]; shared across instances. */
    private var quietUntil: Long
        get() = Companion.quietCards
        set(value) { Companion.quietCards = value }

    /**
     * code is the PIN to present. forCard is the card application identifier the PIN was
     * remembered for, or null when the PIN was just typed and may go to any card.
     */
    private class Withdraw(val code: String, val forCard: String?)

    /**
     * Set on the main thread by arm and the prompt's cancel, then read and cleared on the NFC
     * callback thread, hence volatile.
     */
    @Volatile private var withdrawing: Withdraw? = null
    /**
     * Set when CertifyActivity is started, so that onResume reloads this page on return.
     */
    private var certifying = false
    /**
     * The card prompt now on screen. arm hides it before showing a new one, so only one is up at a
     * time.
     */
    private var prompt: AlertDialog? = null
    /**
     * Read by the swipe tests. Before onCreate sets it, the top test sees scrollY 0 and the bottom
     * test sees null, which is not false.
     */
    private var scroller: ScrollView? = null

    /** Horizontal swipes walk the certificates you hold; vertical is the scroll. */
    private val swipes by lazy {
        // The callbacks are passed by position. walk returns false when there is no neighbour to
        // go to, and toContacts always returns true.
        Swipes.horizontal(
            this,
            { walk(1) },
            { walk(-1) },
            { (scroller?.scrollY ?: 0) == 0 },
            { back() },
            { scroller?.canScrollVertically(1) == false },
            { toContacts() },
        )
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val pad = resources.getDimensionPixelSize(R.dimen.page_padding)
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        val page = ScrollView(this).apply { addView(box) }
        scroller = page
        // Counted once at creation, so the footer label, for example "Contacts (12)", changes only
        // when the activity is recreated.
        val held = CertStore(File(filesDir, "certs")).count()
        setContentView(Footer.under(this, page,
            Footer.door(this, "${getString(R.string.contacts_title)} ($held)") { toContacts() },
        ))
        title = getString(R.string.cert_title)
        val waiting = TextView(this).apply {
            text = getString(R.string.cert_reading); setTextColor(getColor(R.color.base_content_muted))
        }
        box.addView(waiting)

        // When the extra is missing, ring stays null and the page shows the not-found text.
        val want = intent.getStringExtra(EXTRA_FINGERPRINT)
        // Disk reads and the trust computation run off the main thread. Only the finished results
        // are passed to the UI.
        Thread {
            val store = CertStore(File(filesDir, "certs"))
            val settings = Settings(this)
            val ring = if (want != null) store.get(want) else null
            val cert = ring?.let { Cert.of(it, trust = settings.wot(store).asTrust()) }
            val signers = ring?.let { CertSigs.of(it, store) }.orEmpty()
            runOnUiThread {
                // The activity may have closed while the thread was reading. Adding views then
                // would be pointless.
                if (isFinishing || isDestroyed) return@runOnUiThread
                box.removeView(waiting)
                if (ring == null || cert == null) {
                    box.addView(TextView(this).apply { text = getString(R.string.cert_not_found) })
                } else {
                    show(box, ring, cert, signers, store, settings)
                }
            }
        }.start()
    }

    /** Paint the certificate.  Runs on the main thread once the keyring has been read. */
    private fun show(box: LinearLayout, ring: PGPPublicKeyRing, cert: Cert,
        signers: List<CertSigs.Certifier>, store: CertStore, settings: Settings) {
        title = CertDisplay.name(cert)
        // The hint gets the backward step before the forward one, which is the reverse of the
        // order given to Swipes.horizontal.
        Swipes.hint(this, title, { walk(-1) }, { walk(1) })
        // The subtitle joins the list of certifiers, where mine flags those made by the anchor's
        // key, with the certificate details.
        box.addView(FicheView.build(
            context = this,
            fiche = cert,
            subtitle = CertDisplay.certifications(signers) { mine(it, store, settings) } +
                       CertDisplay.details(cert),
            editable = false,
            onOpen = { OpenCert.from(this, it) },
            onAct = { onAct(cert, it) },
            onMail = { address, write -> ShareCert.mail(this, cert, address, write) },
            acts = certificateActs(cert, ring),
        ))
        // Credit is only offered for certificates that are not revoked.
        if (cert.validity != Validity.REVOKED) {
            box.addView(FicheView.rule(this))
            // Your own certificate gets no credit setting; it is marked as yours instead.
            if (cert.fingerprint.equals(settings.anchor, ignoreCase = true)) {
                box.addView(TextView(this).apply {
                    text = "🔑  ${getString(R.string.credit_mine)}"
                    textSize = 14f
                    setTextColor(getColor(R.color.base_content_muted))
                })
            } else box.addView(CreditView.of(this, settings.creditOf(cert.fingerprint),
                locked = cert.validity == Validity.CERTIFIED) { credit ->
                settings.setCredit(cert.fingerprint, credit)
                // Recreating redraws the page with the new credit. The credit view is locked when
                // the certificate is already CERTIFIED.
                recreate()
            })
        }

        box.addView(FicheView.rule(this))

        // Enabled only when it will work: it is grey, not hidden, when it cannot.
        val blocked = certifyBlock(cert, store, settings)
        // The button is disabled when certifyBlock gives a reason. That reason is shown as text
        // below the buttons.
        val certify = Buttons.plain(this, getString(R.string.cert_certify)) { certify(cert) }
            .also { it.isEnabled = blocked == null }
        box.addView(Buttons.row(this,
            certify, Buttons.danger(this, getString(R.string.cert_forget)) { forget(cert) },
        ))
        blocked?.let { reason ->
            box.addView(TextView(this).apply {
                setText(reason); textSize = 13f
                setTextColor(getColor(R.color.base_content_muted))
                setPadding(0, Buttons.dp(this@CertActivity, 4), 0, 0)
            })
        }
    }
    /** Why they cannot be certified from here, or null when they can. */
    private fun certifyBlock(cert: Cert, store: CertStore, settings: Settings): Int? = when {
        // Checks run in this order. For example, a revoked certificate with no eid reports
        // revoked, not the missing eid.
        cert.validity == Validity.REVOKED -> R.string.cert_certify_revoked
        cert.eid == null                  -> R.string.cert_certify_no_eid
        // Blocked both when no anchor is set and when the anchor's keyring is not in the store.
        settings.anchor?.let(store::get) == null -> R.string.cert_certify_no_key
        else                                     -> null
    }

    /** Hand the certification off to its own page. */
    private fun certify(cert: Cert) {
        // The flag is set before starting the page, so onResume on return reloads the certificate.
        certifying = true
        // Only the eid is passed on. certifyBlock has already made sure it is not null.
        startActivity(Intent(this, CertifyActivity::class.java).putExtra("eid", cert.eid))
    }

    /** The refresh and share buttons shown with the certificate. */
    private fun certificateActs(cert: Cert, ring: PGPPublicKeyRing): View = Buttons.row(
        this,
        Buttons.plain(this, getString(R.string.cert_refresh_button)) { askRefresh(cert) },
        Buttons.plain(this, "⧉  ${getString(R.string.cert_share)}") { askShare(cert, ring) },
    ).apply { setPadding(0, Buttons.dp(this@CertActivity, 4), 0, Buttons.dp(this@CertActivity, 4)) }

    /** Drop a certificate from this phone. */
    private fun forget(cert: Cert) {
        // Deletion takes effect at once and the page closes. Nothing here offers an undo.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.cert_forget_ask))
            .setMessage(getString(R.string.cert_forget_why))
            .setPositiveButton(R.string.cert_forget) { _, _ ->
                CertStore(File(filesDir, "certs")).delete(cert.fingerprint)
                Toast.makeText(this, getString(R.string.cert_forgotten), Toast.LENGTH_SHORT).show()
                finish()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Ask how deep to refresh, then fetch the certificate and push it back to the keyserver. */
    private fun askRefresh(cert: Cert) {
        // Depths matching the labels below.
        val values = intArrayOf(0, 1, 2)
        // The picked index selects both the label that is journaled and the depth in values. For
        // example, index 2 gives depth 2.
        val labels = arrayOf(
            getString(R.string.cert_refresh_0),
            getString(R.string.cert_refresh_1),
            getString(R.string.cert_refresh_2),
        )
        ChoiceDialog.show(this, getString(R.string.cert_refresh), labels.toList()) { picked ->
            Toast.makeText(this, getString(R.string.cert_refreshing), Toast.LENGTH_SHORT).show()
            Journal.asked(R.string.journal_action, labels[picked])
            Thread {
                val store = CertStore(File(filesDir, "certs"))
                val settings = Settings(this)
                val keyserver = settings.keyserver()
                // Only this one fingerprint is refreshed, to the chosen depth. The store is read
                // again afterwards because the refresh may have rewritten it.
                val report = Refresh.run(store, CertGet(store, keyserver),
                    listOf(cert.fingerprint), values[picked])
                // Push the refreshed certificate back; a failure counts as nothing pushed.
                val stored = store.get(cert.fingerprint)
                // Any exception from publishing is turned into an empty map, so the summary
                // reports zero pushed instead of failing.
                val pushed = if (stored == null) emptyMap()
                             else runCatching { keyserver.publish(PGPainless.asciiArmor(stored)) }
                                 .getOrDefault(emptyMap())
                // Counts the entries whose value is true, out of pushed.size. For example, a map
                // of three with two true values gives ok = 2.
                val ok = pushed.count { it.value }
                runOnUiThread {
                    // The same summary is journaled and shown.
                    val said = listOf(
                        resources.getQuantityString(R.plurals.cert_changed, report.changed, report.changed),
                        resources.getQuantityString(R.plurals.cert_refreshed, report.gained, report.gained),
                        resources.getQuantityString(R.plurals.cert_pushed, ok, ok, pushed.size),
                    ).joinToString(" · ")
                    Journal.done(R.string.journal_result, said)
                    Toast.makeText(this, said, Toast.LENGTH_LONG).show()
                    // Recreating makes onCreate read the refreshed keyring from the store.
                    recreate()      // read what the refresh brought back
                }
            }.start()
        }
    }

    /** Offer the ways to share this certificate. */
    private fun askShare(cert: Cert, ring: PGPPublicKeyRing) {
        ShareCert.ask(this, getString(R.string.cert_share), cert, ring)
    }

    /** Was this signature made by the anchor's key? */
    private fun mine(certifier: CertSigs.Certifier, store: CertStore, settings: Settings): Boolean {
        // With no anchor set, or with its keyring missing, no signature counts as mine.
        val anchorRing = settings.anchor?.let(store::get) ?: return false
        // Each key ID is printed as 16 zero-padded upper-case hex digits, so 0x1234 becomes
        // "0000000000001234", and negative IDs print in their two's-complement form.
        // certifier.keyId must use the same form to match.
        return anchorRing.publicKeys.asSequence()
            .any { pk -> java.lang.String.format("%016X", pk.keyID) == certifier.keyId }
    }

    /** Only the uncertify action is handled here: confirm, then ask for the PIN. */
    private fun onAct(cert: Cert, action: CertDisplay.Action) {
        when (action.act) {
            CertDisplay.Act.UNCERTIFY -> {
                // Cards are kept quiet for 120 seconds while the dialog is open. Both cancel paths
                // lift the quiet at once.
                quietUntil = System.currentTimeMillis() + ASKING
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.uncertify_ask))
                    .setMessage(getString(R.string.uncertify_why, CertDisplay.name(cert)))
                    .setPositiveButton(R.string.fiche_uncertify) { _, _ -> askCode(cert) }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> quietUntil = 0L }
                    .setOnCancelListener { quietUntil = 0L }
                    .show()
            }
            else -> {}
        }
    }

    /** Use the PIN remembered for the last card if there is one, otherwise ask for it. */
    private fun askCode(cert: Cert) {
        // The card it will be signed on, so a remembered code is only ever offered to it.
        val held = TokenCache(File(filesDir, "tokens")).list().firstOrNull()
        // Takes the first cached token. Its id binds the remembered PIN, so that PIN is checked
        // against the card that answers.
        val last = held?.id
        val remembered = last?.let(PinCache::of)
        // With a remembered PIN the dialog is skipped, and the flow goes straight to waiting for
        // the card.
        if (remembered != null) {
            arm(Withdraw(remembered, last))
            return
        }
        CodeDialog.show(
            context     = this,
            title       = getString(R.string.pin_sign_title),
            why         = getString(R.string.uncertify_pin_asks, CertDisplay.name(cert)),
            fields      = listOf(CodeDialog.Field(getString(R.string.pin_current_label), 6)),
            onCancel    = { quietUntil = 0L },
            note        = PinNote.text(this),
        ) { answers ->
            // Unbound: a typed PIN is not tied to any card.
            arm(Withdraw(answers[0], null))
        }
    }

    /**
     * Extends the quiet again because the wait for the card starts now. The prompt's cancel clears
     * the pending withdraw and the quiet together.
     */
    private fun arm(what: Withdraw) {
        withdrawing = what
        quietUntil = System.currentTimeMillis() + ASKING
        Journal.asked(R.string.journal_action, getString(R.string.journal_uncertify, title))
        CardPrompt.hide(prompt)
        prompt = CardPrompt.show(this, getString(R.string.pin_present)) {
            prompt = null; withdrawing = null; quietUntil = 0L
        }
    }

    override fun onTagDiscovered(tag: Tag) {
        // With nothing pending, the card is handed on only after the quiet window has passed.
        // Cards that arrive during the window are dropped.
        val asked = withdrawing ?: run {
            if (System.currentTimeMillis() > quietUntil) Nfc.handOver(this, tag)
            return
        }
        // Cleared at once so that a second tag cannot run the same withdraw. It is restored only
        // when the tag cannot speak IsoDep, so the user can try another card.
        withdrawing = null

        val iso = IsoDep.get(tag)
        if (iso == null) {
            withdrawing = asked; runOnUiThread { Toast.makeText(this, getString(R.string.not_a_card), Toast.LENGTH_LONG).show() }
            return
        }
        val store = CertStore(File(filesDir, "certs"))
        val settings = Settings(this)
        // On these early returns the pending withdraw has already been cleared, no message is
        // shown, and the prompt is not hidden here.
        val fingerprint = intent.getStringExtra(EXTRA_FINGERPRINT) ?: return
        val certificate = store.get(fingerprint) ?: return

        val certifier = Certify(store, settings.keyserver())
        var usedCard: String? = null
        // Every refusal inside the block throws, including a card mismatch, a missing anchor on
        // the card, and a missing anchor keyring. All of them land in getOrElse below.
        val ring = runCatching {
            IsoDepChannel(iso).use { link ->
                link.open()
                val card = OpenPgpCard(link)
                card.select()
                // The card that answered, kept for the PIN cache.
                val aid = card.applicationIdentifier()?.hex.also { usedCard = it }
                // A remembered PIN only goes to the card it was remembered for.
                asked.forCard?.let { want ->
                    if (!want.equals(aid, ignoreCase = true)) throw Certify.Refused(Certify.Failure.NO_KEY)
                }
                // The anchor comes from the fingerprints the card reports, not from settings, so
                // signing uses whatever key is on the card.
                val anchor = card.fingerprints().anchor ?: throw Certify.Refused(Certify.Failure.NO_KEY)
                val anchorRing = store.get(anchor) ?: throw Certify.Refused(Certify.Failure.NO_KEY)
                // Each digest is signed right after verifying the PIN.
                val signer = Signing.Signer { digest -> card.verifyForSigning(asked.code); card.signDigest(digest) }
                // Runs inside use, so the channel is closed after the withdraw whether it succeeds
                // or throws. The signer checks the PIN again before each digest it signs.
                certifier.withdraw(certificate, anchorRing, signer)
            }
        }.getOrElse { error ->
            quietUntil = System.currentTimeMillis() + SETTLING
            // The card refused the remembered PIN; stop offering it.
            if (error is OpenPgpCard.CardRefused && asked.forCard != null) PinCache.forget()
            // Failures are both journaled and shown as a toast. After one, the user has to start
            // again through onAct.
            Journal.failed(R.string.journal_result, error.message ?: error.toString())
            runOnUiThread {
                Toast.makeText(this, error.message ?: error.toString(), Toast.LENGTH_LONG).show()
            }
            return
        }
        // The PIN is remembered only after success, and only under the card's identifier. If the
        // card gave no identifier, nothing is stored.
        usedCard?.let { PinCache.remember(it, asked.code, settings.pinHold) }
        runOnUiThread { Haptic.done(this) }
        // Cards are kept quiet for 8 seconds so the card still held to the phone is not handed on
        // straight away.
        quietUntil = System.currentTimeMillis() + SETTLING

        // keep runs before publish. If publishing throws, the withdraw is still stored locally,
        // but the message shown is the error.
        Thread {
            val message = runCatching {
                certifier.keep(ring)
                certifier.publish(ring)
                getString(R.string.uncertify_done)
            }.getOrElse { it.message ?: it.toString() }
            Journal.done(R.string.journal_result, message)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                recreate()
            }
        }.start()
    }

    /** Coming back from a certification, read the certificate again. */
    override fun onResume() {
        super.onResume()
        // Recreating starts a new instance, and its own onResume begins listening. This instance
        // therefore skips Nfc.listen.
        if (certifying) { certifying = false; recreate(); return }
        Nfc.listen(this, this)
    }
    /**
     * Listening stops whenever the page is not in front, so cards found then are not read by this
     * page.
     */
    override fun onPause()  { super.onPause();  Nfc.stop(this) }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Menus.build(this, menu)
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem) =
        Menus.select(this, item) || super.onOptionsItemSelected(item)

    /** Step along the certificates we hold, or those the list passed along. */
    private fun walk(by: Int): Boolean {
        // Uses the list passed by the caller when there is one. Otherwise it takes every stored
        // certificate in the store's list order.
        val here = intent.getStringExtra(EXTRA_FINGERPRINT) ?: return false
        val held = intent.getStringArrayListExtra(EXTRA_NEIGHBOURS)
            ?: ArrayList(CertStore(File(filesDir, "certs")).list().map { Cert.of(it).fingerprint })
        // Needs two or more certificates. It also stops when the current fingerprint is not in the
        // list.
        if (held.size < 2) return false
        val at = held.indexOf(here); if (at < 0) return false
        // floorMod wraps around in both directions. For example, at index 0, with by = -1 and 5
        // held, the next index is 4.
        val next = held[java.lang.Math.floorMod(at + by, held.size)]
        // The same list goes along, so later swipes keep walking in the same order without reading
        // the store again.
        startActivity(Intent(this, CertActivity::class.java)
            .putExtra(EXTRA_FINGERPRINT, next)
            .putStringArrayListExtra(EXTRA_NEIGHBOURS, held))
        // Forward steps slide in from the right, and backward steps slide in from the left.
        if (by > 0) overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        else        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        return true
    }

    companion object {
        const val EXTRA_FINGERPRINT = "fingerprint"
        /** The fingerprints the list showed, walked in that order. */
        const val EXTRA_NEIGHBOURS = "neighbours"
        /** How long found cards are left alone while the uncertify is being asked for. */
        private const val ASKING  = 120_000L
        /** How long found cards are left alone after a withdraw attempt. */
        private const val SETTLING = 8_000L
        /**
         * Being in the companion, this value outlives each page, so a new instance started by walk
         * or recreate sees the same quiet deadline.
         */
        @Volatile private var quietCards = 0L
    }

    private fun toContacts(): Boolean {
        // CLEAR_TOP together with SINGLE_TOP brings an existing contacts list to the front and
        // closes the pages above it.
        startActivity(
            Intent(this, CertsActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_up, R.anim.slide_out_up).toBundle(),
        )
        return true
    }

    private fun back() = Swipes.leave(this)

    /**
     * swipes sees every touch first. When it consumes a touch, the views on the page never receive
     * it.
     */
    override fun dispatchTouchEvent(event: MotionEvent) =
        swipes.feed(event) || super.dispatchTouchEvent(event)
}
