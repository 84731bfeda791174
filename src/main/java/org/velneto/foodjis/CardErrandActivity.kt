package org.velneto.foodjis

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import androidx.annotation.StringRes
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.velneto.foodjis.card.IsoDepChannel
import org.velneto.foodjis.card.OpenPgpCard
import org.velneto.foodjis.openpgp.Waiting
import org.velneto.foodjis.pgpid.CertStore
import org.velneto.foodjis.pgpid.Journal
import org.velneto.foodjis.pgpid.PinCache

/**
 * An errand another app sends through the OpenPGP API: the service parked the input under a
 * ticket, and this screen has the card work on it (a subclass says how, in [errand]).
 *
 * It asks for the PIN (or reuses a held one), waits for the card, checks that the card carries
 * the anchor's key, stores the card's answer with [Waiting.answer] and returns the original request
 * as its result, so that the calling app repeats it and the service finds the answer.
 */
abstract class CardErrandActivity : Activity(), NfcAdapter.ReaderCallback {

    /** The texts a subclass gives its errand. [asks] and [asksPin] may name the asking app. */
    class Words(
        @StringRes val title: Int,
        @StringRes val asks: Int,
        @StringRes val asksPin: Int,
        @StringRes val nothing: Int,
        @StringRes val givenUp: Int,
        @StringRes val otherCard: Int,
    )

    abstract fun words(): Words

    /** The operation's name for the journal, e.g. "detached_sign". */
    abstract fun named(): String

    /** Runs inside the card session on what was [asked]; returns the bytes handed back to the service. */
    abstract fun errand(card: OpenPgpCard, code: String, mine: PGPPublicKeyRing, asked: File): ByteArray

    companion object {
        /** The Waiting ticket naming the parked input. */
        const val EXTRA_TICKET = "ticket"

        /** The package of the app that asks. */
        const val EXTRA_ASKER = "asker"

        /** A copy of the app's request, handed back so the app can repeat it. */
        const val EXTRA_REQUEST = "request"

        /** How long a refusal stays on the screen before the window closes. */
        private const val SHOWN_MS = 3_000L
    }

    private val settings by lazy { Settings(this) }
    private val store by lazy { CertStore(File(filesDir, "certs")) }

    /** The same place the service parks its requests in. */
    private val waiting by lazy { Waiting(File(cacheDir, "openpgp-waiting")) }
    private val main by lazy { Handler(mainLooper) }

    private lateinit var words: Words
    private lateinit var ticket: String
    private lateinit var mine: PGPPublicKeyRing
    private var asker: String? = null

    private var prompt: AlertDialog? = null
    private var notice: AlertDialog? = null

    /** The PIN to present once a card is tapped; null while none is chosen. Read on the NFC thread. */
    @Volatile
    private var code: String? = null

    /** The card [code] was held for, `null` when it was typed. */
    @Volatile
    private var forCard: String? = null

    /** Set once the card has answered, so closing afterwards is not a giving up. */
    @Volatile
    private var answered = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        words = words()
        setTitle(getString(words.title))
        asker = intent?.getStringExtra(EXTRA_ASKER)?.takeUnless { it.isBlank() }
        val parked = intent?.getStringExtra(EXTRA_TICKET)?.takeUnless { it.isBlank() }
        // The input is gone when the service swept it (ten minutes) or the app never parked it.
        if (parked == null || !waiting.asked(parked).exists()) {
            stop(getString(words.nothing))
            return
        }
        ticket = parked
        // Kept from the sweep while the card is looked for.
        waiting.touch(ticket)
        val anchor = settings.anchor?.let(store::get)
        if (anchor == null) {
            stop(getString(R.string.card_no_identity))
            return
        }
        mine = anchor
        prepare()
    }

    /** The asking app's label, else its package, else a generic name. */
    private fun askerName(): String = asker?.let {
        runCatching { packageManager.getApplicationLabel(packageManager.getApplicationInfo(it, 0)).toString() }
            .getOrDefault(it)
    } ?: getString(R.string.sshagent_origin_unknown)

    /** Reuses a held PIN, bound to its card, else asks for one. */
    private fun prepare() {
        val held = PinCache.held()
        if (held != null) {
            val (card, pin) = held
            forCard = card
            code = pin
            armed()
            return
        }
        askCode(getString(words.asksPin, askerName()))
    }

    private fun askCode(says: String) {
        CardPrompt.hide(prompt)
        prompt = null
        code = null
        CodeDialog.show(
            this,
            getString(words.title),
            says,
            listOf(CodeDialog.Field(getString(R.string.pin_current_label), 6)),
            { giveUp() },
            PinNote.text(this),
        ) { typed ->
            code = typed.first()
            // A typed PIN is not tied to a card; the card is checked for the anchor's key instead.
            forCard = null
            armed()
        }
    }

    /** Any earlier prompt is dismissed first, so only one shows; cancelling it gives up. */
    private fun armed() {
        CardPrompt.hide(prompt)
        prompt = CardPrompt.show(this, getString(words.asks, askerName())) { giveUp() }
    }

    override fun onTagDiscovered(tag: Tag) {
        // With no PIN chosen, or while a card is already being worked, the tap is ignored.
        val secret = code ?: return
        val iso = IsoDep.get(tag)
        if (iso == null) {
            runOnUiThread { CardPrompt.say(prompt, getString(R.string.not_a_card)) }
            return
        }
        val asked = waiting.asked(ticket)
        if (!asked.exists()) {
            runOnUiThread { stop(getString(words.nothing)) }
            return
        }
        waiting.touch(ticket)
        // Cleared while the card works, so a second tap does not start the errand twice.
        code = null
        val heldFor = forCard
        runOnUiThread { CardPrompt.say(prompt, getString(R.string.token_reading)) }
        var aid: String? = null
        val outcome = runCatching {
            IsoDepChannel(iso).use { channel ->
                channel.open()
                val card = OpenPgpCard(channel)
                card.select()
                aid = card.applicationIdentifier()?.hex
                // The key is checked before any PIN is presented, so the PIN never goes to a card
                // that does not carry the anchor's key.
                val named = card.fingerprints().anchor
                if (named == null || !named.equals(settings.anchor, ignoreCase = true)) throw OtherCard()
                // A held PIN is only presented to the card it was held for.
                if (heldFor != null && !heldFor.equals(aid, ignoreCase = true)) throw ChangedCard()
                errand(card, secret, mine, asked)
            }
        }
        Nfc.Recently.mark(tag, aid)
        val caught = outcome.exceptionOrNull()
        if (caught == null) {
            waiting.answer(ticket, outcome.getOrThrow())
            aid?.let { PinCache.remember(it, secret, settings.pinHold) }
            Journal.done(R.string.journal_openpgp_said, named(), "the card answered for ${asker ?: "?"}")
            answered = true
            runOnUiThread {
                setResult(RESULT_OK, intent.getParcelableExtra<Intent>(EXTRA_REQUEST))
                Haptic.done(this)
                CardPrompt.done(prompt, getString(R.string.card_move_away))
            }
            // The answer is stored; closing waits until the card leaves the field.
            Nfc.holdUntilGone(iso)
            runOnUiThread { if (!isFinishing) finish() }
            return
        }
        // The first known failure along the cause chain decides what happens next.
        val wrong = generateSequence(caught) { it.cause }.firstOrNull {
            it is OtherCard || it is ChangedCard || it is OpenPgpCard.CardRefused || it is IOException
        } ?: caught
        runOnUiThread {
            when {
                wrong is OtherCard -> {
                    code = secret
                    CardPrompt.say(prompt, getString(words.otherCard))
                }
                wrong is ChangedCard -> {
                    PinCache.forget()
                    askCode(getString(R.string.card_changed))
                }
                wrong is OpenPgpCard.CardRefused && wrong.wrongCode -> {
                    // A refused held PIN is not kept; a typed one never was.
                    if (heldFor != null) PinCache.forget()
                    askCode(wrong.message ?: getString(words.asksPin, askerName()))
                }
                wrong is IOException && wrong !is FileNotFoundException -> {
                    // Lost contact re-arms with the same PIN, without asking again.
                    code = secret
                    CardPrompt.say(prompt, getString(R.string.pgp_card_lost))
                }
                else -> fail(wrong.message ?: wrong.toString())
            }
        }
    }

    private class OtherCard : Exception()
    private class ChangedCard : Exception()

    /** The errand cannot start: says why and closes with nothing done. */
    private fun stop(says: String) {
        Journal.failed(R.string.journal_openpgp_said, named(), says)
        setResult(RESULT_CANCELED)
        CardPrompt.hide(prompt)
        prompt = null
        notice = AlertDialog.Builder(this)
            .setTitle(getString(words.title))
            .setMessage(says)
            .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    /** The card refused the errand: shown a moment on the prompt, then the window closes. */
    private fun fail(says: String) {
        Journal.failed(R.string.journal_openpgp_said, named(), says)
        setResult(RESULT_CANCELED)
        CardPrompt.say(prompt, says)
        main.postDelayed({ if (!isFinishing) finish() }, SHOWN_MS)
    }

    /** The user cancelled the PIN or the card prompt. */
    private fun giveUp() {
        if (answered || isFinishing) return
        code = null
        Journal.warned(R.string.journal_openpgp_said, named(), getString(words.givenUp))
        Toast.makeText(applicationContext, words.givenUp, Toast.LENGTH_SHORT).show()
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun onResume() {
        super.onResume()
        Nfc.listen(this, this)
    }

    override fun onPause() {
        super.onPause()
        Nfc.stop(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        main.removeCallbacksAndMessages(null)
        CardPrompt.hide(prompt)
        prompt = null
        notice?.dismiss()
        notice = null
        // The PIN is dropped when the screen goes, so a late tap finds no code.
        code = null
    }
}
