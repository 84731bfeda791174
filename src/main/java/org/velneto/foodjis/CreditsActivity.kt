/*
 * Runs two flows for the user's credit list, chosen by the launch extra: export signs the list
 * with an OpenPGP card over NFC and shares the signed file, and import reads a signed file, checks
 * who signed it, and applies chosen credit changes. Export goes from drawExport to askCard, which
 * takes a cached PIN or asks for one, then arm stores a Pending and shows the card prompt, and
 * onTagDiscovered signs on the NFC thread and calls share. Import gets its bytes from EXTRA_FILE
 * or the document picker, then read verifies and parses them on a worker thread, choose shows
 * warnings and asks for a rule, and propose builds the plan and applies it once the user confirms.
 * The volatile pending field is the handoff between the UI thread and the NFC callback. Every
 * message is appended to the one vertical column.
 */
package org.velneto.foodjis

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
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
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.util.Date


import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.velneto.foodjis.card.IsoDepChannel
import org.velneto.foodjis.card.OpenPgpCard
import org.velneto.foodjis.openpgp.Sign
import org.velneto.foodjis.openpgp.Verify
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.CertDisplay
import org.velneto.foodjis.pgpid.CertGet
import org.velneto.foodjis.pgpid.CertStore
import org.velneto.foodjis.pgpid.Credit
import org.velneto.foodjis.pgpid.Ownertrust
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.pgpid.Signing
import org.velneto.foodjis.pgpid.Validity

/**
 * The ownertrust screen: export signs my credits with the card and hands the
 * file to the share sheet; import reads one, checks it, and writes the credits
 * back after asking once.
 */
class CreditsActivity : Activity(), NfcAdapter.ReaderCallback {

    /**
     * Lazy so filesDir is only read on first use, once the activity has its context.
     */
    private val store by lazy { CertStore(File(filesDir, "certs")) }
    private val settings by lazy { Settings(this) }

    private lateinit var column: LinearLayout
    private var scroller: ScrollView? = null
    private var prompt: AlertDialog? = null
    /**
     * The pull-down gesture only counts while the page is scrolled to the top; before onCreate
     * sets scroller, the offset is taken as 0.
     */
    private val swipes by lazy { Swipes.pullDown(this) { (scroller?.scrollY ?: 0) == 0 } }

    /**
     * If swipes consumes the event, normal dispatch to the views is skipped.
     */
    override fun dispatchTouchEvent(event: MotionEvent) =
        swipes.feed(event) || super.dispatchTouchEvent(event)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        title = getString(R.string.credits_title)
        val pad = resources.getDimensionPixelSize(R.dimen.page_padding)
        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        scroller = ScrollView(this).apply { addView(column) }
        setContentView(scroller)
        // Both flows need the anchor's certificate: export signs with it and import compares
        // signers to it, so without it only the warning is shown.
        if (mine() == null) {
            say(getString(R.string.card_no_identity), AlertLine.Alert.WARNING)
            return
        }
        // Any action other than EXPORT, including a missing one, means import: from the EXTRA_FILE
        // path if given, otherwise from the picker.
        when (intent.getStringExtra(EXTRA_ACTION)) {
            EXPORT -> drawExport()
            else -> intent.getStringExtra(EXTRA_FILE)?.let { path ->
                // A file that can't be read ends as the same error as a failed pick.
                runCatching { File(path).readBytes() }.getOrNull()?.let(::read)
                    ?: say(getString(R.string.pgp_failed, path), AlertLine.Alert.ERROR)
            } ?: pick()
        }
    }

    /**
     * Null when no anchor is set or its certificate isn't in the store.
     */
    private fun mine() = settings.anchor?.let(store::get)

    private fun say(text: CharSequence, state: AlertLine.Alert) {
        column.addView(Journey.alert(this, text, state))
    }

    private fun paragraph(text: CharSequence) {
        column.addView(Journey.paragraph(this, text))
    }

    /**
     * Falls back to the bare fingerprint when the key isn't stored.
     */
    private fun nameOf(fingerprint: String): String =
        store.get(fingerprint)?.let { CertDisplay.name(Cert.of(it)) } ?: fingerprint

    private fun drawExport() {
        column.addView(Journey.heading(this, R.string.credits_export_heading))
        val text = Ownertrust.export(settings.credits, settings.anchor)
        // Only non-blank lines count, so a text of whitespace alone ends as the empty message.
        val lines = text.lines().count { it.isNotBlank() }
        if (lines == 0) {
            say(getString(R.string.credits_export_empty), AlertLine.Alert.INFO)
            return
        }
        // The per-level counts skip the anchor's own entry, matched without regard to case.
        val kept = settings.credits.filterKeys { !it.equals(settings.anchor, true) }.values
        paragraph(
            getString(
                R.string.credits_export_what,
                lines, kept.count { it == Credit.FULL },
                kept.count { it == Credit.MARGINAL }, kept.count { it == Credit.NEVER },
            ),
        )
        paragraph(getString(R.string.credits_export_note))
        column.addView(
            Buttons.plain(this, getString(R.string.credits_export_sign)) {
                // The exact bytes shown as counted are what gets signed.
                askCard(text.toByteArray())
            },
        )
    }

    // --- the card ---------------------------------------------------------

    private class Pending(val code: String, val forCard: String?, val lines: ByteArray)

    /**
     * Raised when the card's signing key is not the anchor.
     */
    private class OtherCard : Exception()
    /**
     * Raised when a cached PIN belongs to a card with a different application identifier.
     */
    private class ChangedCard : Exception()

    /**
     * Written on the UI thread by arm and by the prompt's cancel, and read and cleared on the NFC
     * callback thread.
     */
    @Volatile
    private var pending: Pending? = null

    /**
     * A cached PIN skips the dialog and carries its card's identifier, so only that card is
     * accepted; a typed PIN has forCard null and any card with the anchor key will do.
     */
    private fun askCard(lines: ByteArray, says: String = getString(R.string.sign_asks_pin)) {
        val held = PinCache.held()
        if (held != null) {
            val (forCard, code) = held
            arm(Pending(code, forCard, lines))
            return
        }
        CodeDialog.show(
            this, getString(R.string.pin_sign_title), says,
            listOf(CodeDialog.Field(getString(R.string.pin_current_label), 6)),
            note = PinNote.text(this),
        ) { arm(Pending(it[0], null, lines)) }
    }

    /**
     * Any earlier prompt is closed first; cancelling the new one clears pending, so a later tag is
     * handed over instead of signed.
     */
    private fun arm(pending: Pending) {
        this.pending = pending
        CardPrompt.hide(prompt)
        prompt = CardPrompt.show(this, getString(R.string.pin_present)) {
            prompt = null
            this.pending = null
        }
    }

    /**
     * Called off the UI thread, which is why every view change goes through runOnUiThread.
     */
    override fun onTagDiscovered(tag: Tag) {
        val pending = this.pending
        // With nothing waiting to be signed, the tag is passed on for other handling.
        if (pending == null) {
            Nfc.handOver(this, tag)
            return
        }
        // Cleared before the slow card work so a second tag seen meanwhile is not used for the
        // same request.
        this.pending = null
        val dep = IsoDep.get(tag)
        // A tag without IsoDep puts the request back, leaving the prompt armed for a real card.
        if (dep == null) {
            this.pending = pending
            runOnUiThread {
                Toast.makeText(this, R.string.not_a_card, Toast.LENGTH_LONG).show()
            }
            return
        }
        runOnUiThread {
            CardPrompt.hide(prompt)
            prompt = null
        }
        val me = mine() ?: return
        var cardAid: String? = null
        val detached = ByteArrayOutputStream()
        val signed = runCatching {
            val channel = IsoDepChannel(dep)
            channel.use {
                // Failures while opening or selecting the applet become CardLost, which re-arms
                // instead of asking again.
                val card = try {
                    channel.open()
                    OpenPgpCard(channel).also { it.select() }
                } catch (e: IOException) {
                    throw CardLost(e)
                }
                cardAid = card.applicationIdentifier()?.hex
                // Only a cached PIN is tied to a card; identifiers are compared ignoring case.
                if (pending.forCard != null && !pending.forCard.equals(cardAid, true)) {
                    throw ChangedCard()
                }
                // The card's key fingerprint must equal the anchor, whatever PIN was used.
                val named = card.fingerprints().anchor
                if (named == null || !named.equals(settings.anchor, true)) {
                    throw OtherCard()
                }
                // The PIN is verified just before each digest is signed, and I/O failures there
                // also become CardLost.
                val signer = Signing.Signer { digest: ByteArray ->
                    try {
                        card.verifyForSigning(pending.code)
                        card.signDigest(digest)
                    } catch (e: IOException) {
                        throw CardLost(e)
                    }
                }
                // One timestamp is shared by the detached signature and the inline file.
                val at = Date()
                // The detached signature is made over the raw bytes as a binary document and then
                // embedded in the output file.
                val sig = Sign.detached(ByteArrayInputStream(pending.lines), me, signer, at, PGPSignature.BINARY_DOCUMENT)
                // Cleartext first, signature after.
                Sign.inline(ByteArrayInputStream(pending.lines), detached, sig, false, at)
            }
        }
        // Marked whether or not signing worked; cardAid stays null if the card never answered.
        Nfc.Recently.mark(tag, cardAid)
        val caught = signed.exceptionOrNull()
        if (caught != null) {
            // The first known card failure along the cause chain decides what happens next.
            val wrong = generateSequence(caught) { it.cause }.firstOrNull {
                // If none of these appears in the chain, the original error is used.
                it is OtherCard || it is ChangedCard || it is CardLost || it is OpenPgpCard.CardRefused
            } ?: caught
            runOnUiThread {
                // OtherCard asks again and keeps the cache; ChangedCard forgets the cached PIN;
                // CardRefused forgets it only when it came from the cache and shows the card's
                // message; CardLost re-arms with the same PIN without asking; anything else ends
                // as an error line.
                when (wrong) {
                    is OtherCard -> askCard(pending.lines, getString(R.string.card_other_card))
                    is ChangedCard -> {
                        PinCache.forget()
                        askCard(pending.lines, getString(R.string.card_changed))
                    }
                    is OpenPgpCard.CardRefused -> {
                        if (pending.forCard != null) {
                            PinCache.forget()
                        }
                        askCard(pending.lines, wrong.message ?: wrong.toString())
                    }
                    is CardLost -> {
                        Toast.makeText(this, R.string.pgp_card_lost, Toast.LENGTH_LONG).show()
                        arm(pending)
                    }
                    else -> say(wrong.message ?: wrong.toString(), AlertLine.Alert.ERROR)
                }
            }
            return
        }
        // The PIN is cached only after a successful signature, keyed by the card identifier and
        // held for settings.pinHold.
        cardAid?.let { PinCache.remember(it, pending.code, settings.pinHold) }
        runOnUiThread {
            Haptic.done(this)
            // detached now holds the complete signed file, not just the signature.
            share(detached.toByteArray(), pending.lines)
        }
    }

    private fun share(file: ByteArray, lines: ByteArray) {
        // The name says which key this belongs to.
        val outputName = "ownertrust-${settings.anchor?.uppercase()}.gpg"
        // Files go under cacheDir/cards, which the FileProvider authority below must cover; an
        // export for the same key overwrites the previous file.
        val dir = File(cacheDir, "cards").apply { mkdirs() }
        val outputFile = File(dir, outputName).apply { writeBytes(file) }
        // Counted the same way as in drawExport, from the bytes that were signed.
        val count = lines.toString(Charsets.US_ASCII).lines().count { it.isNotBlank() }
        say(getString(R.string.credits_exported, count), AlertLine.Alert.SUCCESS)
        val uri = FileProvider.getUriForFile(this, "$packageName.cards", outputFile)
        // The read grant lets the chosen app open the file through the content URI.
        val send = Intent(Intent.ACTION_SEND)
            .setType("application/pgp-encrypted")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, outputName))
    }

    // --- import -----------------------------------------------------------

    private fun pick() {
        // Any type is offered; whether it is an ownertrust file is decided later in read.
        val open = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
        startActivityForResult(open, PICK)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        val uri = data?.data
        if (request == PICK && result == RESULT_OK && uri != null) {
            // Reading runs on a worker thread; a stream that can't be opened or read leaves file
            // null.
            Thread {
                val file = runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }
                    .getOrNull()
                runOnUiThread {
                    when {
                        file == null -> say(
                            getString(R.string.pgp_failed, uri.toString()),
                            AlertLine.Alert.ERROR,
                        )
                        else -> read(file)
                    }
                }
            }.start()
        } else finish()
    }

    private fun read(file: ByteArray) {
        // The heading and reading line are added on the UI thread before the worker starts.
        column.addView(Journey.heading(this, R.string.credits_import_heading))
        paragraph(getString(R.string.credits_import_reading))
        Thread {
            // Trust from the current web of trust decides below whether the signer's certificate
            // counts as certified.
            val known = settings.wot(store).asTrust()
            val body = ByteArrayOutputStream()
            // Any exception from Verify.read leaves result null, reported as not an ownertrust
            // file.
            val result = runCatching {
                Verify.read(
                    ByteArrayInputStream(file), body, store.list(),
                    confirmed = {
                        runCatching { Cert.of(it, trust = known).validity }.getOrNull() == Validity.CERTIFIED
                    },
                )
            }.getOrNull()
            // A null reason means the file is accepted; each refusal case maps to its own message.
            val why: String? = when (result) {
                null -> getString(R.string.credits_not_ownertrust)
                Verify.Verdict.Unsigned -> getString(R.string.credits_not_signed)
                Verify.Verdict.Broken -> getString(R.string.credits_broken)
                is Verify.Verdict.SignerUnknown ->
                    getString(
                        R.string.credits_signer_unknown,
                        "%016X".format(result.keyId),
                    )
                is Verify.Verdict.Signed -> {
                    val fingerprint = result.fingerprint
                    when {
                        // A signed verdict without a fingerprint is reported like an unknown
                        // signer.
                        fingerprint == null -> getString(
                            R.string.credits_signer_unknown,
                            "%016X".format(result.keyId),
                        )
                        // A list signed by the anchor is accepted without the certification or
                        // credit checks.
                        fingerprint.equals(settings.anchor, true) -> null // our own
                        !result.confirmed -> getString(
                            R.string.credits_signer_uncertified, nameOf(fingerprint),
                        )
                        // A foreign list is only taken from a confirmed signer with full credit.
                        settings.creditOf(fingerprint) != Credit.FULL ->
                            getString(
                                R.string.credits_signer_not_full,
                                nameOf(fingerprint),
                            )
                        else -> null
                    }
                }
            }
            // The signed content is decoded as UTF-8 before parsing.
            val text = body.toByteArray().toString(Charsets.UTF_8)
            val parsed = Ownertrust.parse(text)
            // Parsing must also succeed; the repeated type and null checks let result be used as
            // Signed with a fingerprint below.
            if (why != null || parsed == null || result !is Verify.Verdict.Signed || result.fingerprint == null) {
                runOnUiThread { say(why ?: getString(R.string.credits_not_ownertrust), AlertLine.Alert.ERROR) }
                return@Thread
            }
            // Each pair is a fingerprint and its level; only fingerprints are needed here.
            val lines = parsed.map { it.first }
            val signer = result.fingerprint
            // Keys mentioned in the file but unknown here come from the keyserver.
            val unknown = lines.filter { !it.equals(settings.anchor, true) && !it.equals(signer, true) }
                .filter { store.get(it) == null }
            if (unknown.isNotEmpty()) {
                runOnUiThread { paragraph(getString(R.string.credits_fetching, unknown.size)) }
                // A failed fetch is ignored, and those keys are simply still absent from the store
                // when the plan is made.
                runCatching { CertGet(store, settings.keyserver()).fetchMany(unknown.map { "0x$it" }) }
            }
            // Runs only after any fetch has finished, so the plan sees the refreshed store.
            runOnUiThread { choose(result, parsed) }
        }.start()
    }

    private fun choose(verdict: Verify.Verdict.Signed, lines: List<Pair<String, Int>>) {
        // read only calls this with a non-null fingerprint.
        val signer = verdict.fingerprint ?: return
        val at = verdict.at
        // An undated signature shows "?" and skips every date warning below.
        val date = at?.let { DateFormat.getDateInstance(DateFormat.LONG).format(it) } ?: "?"
        paragraph(getString(R.string.credits_from, nameOf(signer), date, lines.size))
        // Signature dates far in the future or past are warned about, not refused.
        val now = System.currentTimeMillis()
        // A signature dated more than a day ahead of now warns; one older than 365 days warns too.
        if (at != null && at.time > now + DAY_MS) {
            say(getString(R.string.credits_warn_future), AlertLine.Alert.WARNING)
        }
        if (at != null && at.time < now - YEAR_MS) {
            say(getString(R.string.credits_warn_old), AlertLine.Alert.WARNING)
        }
        // Warn when this list is older than the last one applied from the same signer.
        val seen = settings.creditsSeen(signer)
        // seen is the signature time in milliseconds recorded on the last apply from this signer.
        if (at != null && seen != null && at.time < seen) {
            say(
                getString(
                    R.string.credits_warn_older,
                    DateFormat.getDateInstance(
                        DateFormat.LONG,
                    ).format(Date(seen)),
                ),
                AlertLine.Alert.WARNING,
            )
        }
        // Kept in the same order as the dialog's labels so the chosen index picks the matching
        // rule.
        val rules = listOf(Ownertrust.Rule.UNSET, Ownertrust.Rule.ANY, Ownertrust.Rule.PGPID)
        ChoiceDialog.show(
            this, getString(R.string.credits_rule_title),
            listOf(
                getText(R.string.credits_rule_unset),
                getText(R.string.credits_rule_any),
                getText(R.string.credits_rule_pgpid),
            ),
        ) { choice -> propose(signer, at, lines, rules[choice]) }
    }

    private fun propose(
        signer: String,
        at: Date?,
        lines: List<Pair<String, Int>>,
        rule: Ownertrust.Rule,
    ) {
        // The plan weighs each listed fingerprint's current credit under the chosen rule, with the
        // anchor, the signer and presence in the store deciding skips.
        val plan = Ownertrust.plan(
            lines, { settings.creditOf(it) }, rule, settings.anchor, signer,
        ) { store.get(it) != null }
        // Only steps that change a credit are applied; SAME steps are only counted.
        val changing = plan.steps.filter { it.change != Ownertrust.Change.SAME }
        paragraph(
            getString(
                R.string.credits_plan,
                plan.count(Ownertrust.Change.NEW), plan.count(Ownertrust.Change.RAISED),
                plan.count(Ownertrust.Change.LOWERED), plan.count(Ownertrust.Change.SAME),
            ),
        )
        // Skip reasons with no entry print nothing.
        plan.skipped[Ownertrust.Skip.KEPT]?.let {
            paragraph(getString(R.string.credits_skipped_kept, it))
        }
        plan.skipped[Ownertrust.Skip.MISSING]?.let {
            paragraph(getString(R.string.credits_skipped_missing, it))
        }
        val other = listOf(Ownertrust.Skip.ANCHOR, Ownertrust.Skip.SIGNER, Ownertrust.Skip.SILENT)
            .sumOf { plan.skipped[it] ?: 0 }
        if (other > 0) {
            paragraph(getString(R.string.credits_skipped_other, other))
        }
        // With no change to make, no apply button is offered.
        if (changing.isEmpty()) {
            say(getString(R.string.credits_nothing), AlertLine.Alert.INFO)
            return
        }
        column.addView(
            Buttons.row(
                this,
                Buttons.plain(this, getString(android.R.string.cancel)) { finish() },
                Buttons.plain(this, getString(R.string.credits_apply)) {
                    // Each changed fingerprint gets its new credit, recorded under the signer's
                    // display name.
                    settings.applyCredits(
                        changing.associate { it.fingerprint to it.to },
                        nameOf(signer),
                    )
                    // The signature time is remembered so a later, older list from this signer
                    // warns; an undated one records nothing.
                    at?.let { settings.setCreditsSeen(signer, it.time) }
                    Toast.makeText(
                        this, getString(R.string.credits_applied, changing.size), Toast.LENGTH_LONG,
                    ).show()
                    finish()
                },
            ),
        )
        // Posted so the scroll runs after the new buttons are laid out.
        scroller?.post { scroller?.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * Marks card I/O failures so the retry logic can tell them from other errors.
     */
    private class CardLost(cause: IOException) : RuntimeException(cause)

    // --- lifecycle & menu --------------------------------------------------

    override fun onResume() {
        super.onResume()
        Swipes.hint(this)
        /**
         * Listening only between resume and pause keeps tags away from this screen while it is in
         * the background.
         */
        Nfc.listen(this, this)
    }

    override fun onPause() {
        super.onPause()
        Nfc.stop(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Menus.build(this, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        Menus.select(this, item) || super.onOptionsItemSelected(item)

    companion object {
        // Request code for the document picker, checked in onActivityResult.
        private const val PICK = 1
        const val EXPORT = "export"
        const val IMPORT = "import"
        const val EXTRA_ACTION = "org.velneto.foodjis.CREDITS_ACTION"
        const val EXTRA_FILE = "org.velneto.foodjis.CREDITS_FILE"

        private const val DAY_MS = 86_400_000L
        // A Long from DAY_MS, so 365 days stays exact without Int overflow.
        private const val YEAR_MS = 365 * DAY_MS

        /** Opens this screen for the given action. */
        fun open(context: Context, action: String) {
            // Only the action is set, so an import opened this way always goes to the picker.
            context.startActivity(
                Intent(context, CreditsActivity::class.java)
                    .putExtra(EXTRA_ACTION, action),
            )
        }
    }

}
