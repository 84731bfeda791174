package org.velneto.foodjis

import android.app.Activity
import android.app.AlertDialog
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import java.io.File
import org.velneto.foodjis.card.IsoDepChannel
import org.velneto.foodjis.card.OpenPgpCard
import org.velneto.foodjis.pgpid.Journal
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.pgpid.TokenCache

/**
 * Lends the card's authentication key to [SshAgentServer]: takes the page, asks for the PIN
 * (or reuses a held one) and signs the pending challenge when a card is tapped.
 */
class SshAgentActivity : Activity(), NfcAdapter.ReaderCallback, SshAgentServer.Page {

    companion object {
        /** The SSH host the key is being used for, shown in the prompt. */
        const val EXTRA_HOST = "host"

        /** Epoch millis of the launch request; an unused answer from before it is not ours. */
        const val EXTRA_SINCE = "since"

        /** Without [EXTRA_SINCE], an unused answer this recent is taken as the one that launched us. */
        private const val RECENT_MS = 1500L

        /** How long a tap waits for a request to arrive. */
        private const val EARLY_MS = 10_000L

        /** How long a refusal stays on the screen before the window closes. */
        private const val SHOWN_MS = 3_000L
    }

    private val settings by lazy { Settings(this) }
    private val cards by lazy { TokenCache(File(filesDir, "tokens")) }
    private val main by lazy { Handler(mainLooper) }

    private var host: String? = null
    private var since = 0L

    /** True once this activity has taken the page, so only it gives the page up in `onDestroy`. */
    private var ours = false

    private var prompt: AlertDialog? = null
    private var question: AlertDialog? = null

    /** The PIN to present to the card; read on the NFC thread. */
    @Volatile
    private var code: String? = null

    /** The card [code] was held for, `null` when it was typed. */
    @Volatile
    private var forCard: String? = null

    /** Refuses the pending request if no card answers it in time. */
    private var expiry: Runnable? = null

    private val questions = Runnable {
        if (SshAgentServer.pending == null) finish()
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setTitle(getString(R.string.sshagent_title))
        host = intent?.getStringExtra(EXTRA_HOST)?.takeUnless { it.isBlank() }
        since = intent?.getLongExtra(EXTRA_SINCE, 0L) ?: 0L
        if (SshAgentServer.page?.let { it is Activity && !it.isFinishing && !it.isDestroyed } == true) {
            // Another live copy of this screen already holds the page.
            finish()
            return
        }
        if (SshKeys.agentOn(this)) lend() else if (settings.anchor != null) offer() else refuse()
    }

    /** The agent is enabled: keep the server up and wait for a request. */
    private fun lend() {
        SshAgentServer.ensure(this)
        attach()
        if (SshAgentServer.pending != null) return
        val gone = SshAgentServer.lastUnused
        // With a launch time, an unused answer from before it belongs to an earlier request.
        // Without one, an unused answer less than RECENT_MS old, e.g. 400 ms, is taken as the one
        // that launched us.
        val early = if (since > 0) gone < since else System.currentTimeMillis() - gone >= RECENT_MS
        if (!early) {
            // The request this screen was opened for has already gone unanswered, so it reports
            // that and closes.
            unused()
            return
        }
        // If no request comes within a minute, the screen closes.
        main.postDelayed(questions, 60_000L)
    }

    private fun attach() {
        ours = true
        SshAgentServer.page = this
    }

    /** The agent is off but a key is known: offer to serve this one request. */
    private fun offer() {
        // If the server cannot start, there is nothing to offer, so the screen closes.
        if (!SshAgentServer.start(this, SshAgentServer.Gate.HELD, true)) {
            finish()
            return
        }
        attach()
        question = AlertDialog.Builder(this)
            .setTitle(R.string.sshagent_title)
            .setMessage(getString(R.string.sshagent_asked_by, origin()) + "\n\n" + getString(R.string.sshagent_enable_once))
            .setPositiveButton(R.string.sshagent_enable_once_yes) { _, _ ->
                SshAgentServer.decide(SshAgentServer.Gate.OPEN)
                // After agreeing, the user has a minute for the request to arrive before the
                // screen closes.
                main.postDelayed(questions, 60_000L)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    /** No key is known: refuse the request and say why. */
    private fun refuse() {
        SshAgentServer.start(this, SshAgentServer.Gate.REFUSED, true)
        attach()
        question = AlertDialog.Builder(this)
            .setTitle(R.string.sshagent_title)
            .setMessage(getString(R.string.sshagent_asked_by, origin()) + "\n\n" + getString(R.string.sshagent_no_key))
            .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    /** The launching application's label (API 34+), else a generic name, with [host] when known. */
    private fun origin(): String {
        val app = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            launchedFromPackage?.let {
                runCatching { packageManager.getApplicationLabel(packageManager.getApplicationInfo(it, 0)).toString() }.getOrDefault(it)
            } else null) ?: getString(R.string.sshagent_origin_unknown)
        return host?.let { getString(R.string.sshagent_origin_to, app, it) } ?: app
    }

    override fun asked() {
        val ask = SshAgentServer.pending ?: return
        // A request has arrived, so the idle close no longer applies.
        main.removeCallbacks(questions)
        // Each new request replaces the previous timeout, so only one refusal timer is ever
        // queued.
        expiry?.let { main.removeCallbacks(it) }
        val timeout = Runnable {
            // The identity check keeps an old timer from refusing a newer request that replaced
            // this one.
            if (SshAgentServer.pending === ask) {
                CardPrompt.say(prompt, getString(R.string.sshagent_refused))
                main.postDelayed({ finish() }, SHOWN_MS)
            }
        }
        main.postDelayed(timeout, 60_000L)
        expiry = timeout
        prepare(ask.fingerprint)
    }

    override fun unused() {
        // Once the card prompt is up, this screen stays open and waits for the tap.
        if (SshAgentServer.pending == null && prompt == null) {
            Toast.makeText(applicationContext, R.string.sshagent_unused, Toast.LENGTH_SHORT).show()
            if (!isFinishing) finish()
        }
    }

    /** Reuses a held PIN when its card carries this key (or is not known yet), else asks for one. */
    private fun prepare(fingerprint: String) {
        val held = PinCache.held()
        if (held != null) {
            val (card, pin) = held
            val carries = cards.authenticationOf(card)
            // A card with no known key is given the benefit of the doubt; a wrong card is caught
            // at the tap.
            if (carries == null || carries.equals(fingerprint, ignoreCase = true)) {
                code = pin
                forCard = card
                armed()
                return
            }
        }
        askCode()
    }

    private fun askCode(says: String = getString(R.string.sshagent_code)) {
        CodeDialog.show(
            this,
            getString(R.string.sshagent_title),
            says,
            listOf(CodeDialog.Field(getString(R.string.pin_sign_title), 6)),
            { finish() },
            PinNote.text(this, SshAgentServer.pending?.fingerprint),
        ) { typed ->
            code = typed.first()
            // A typed PIN is not tied to a card and may be presented to whichever card carries the
            // key.
            forCard = null
            armed()
        }
    }

    /** What the prompt calls the errand: the host, else the login, else the plain title. */
    private fun errand(): String {
        host?.let { return getString(R.string.sshagent_errand, it) }
        SshAgentServer.pending?.login?.let { return getString(R.string.sshagent_errand_login, it) }
        return getString(R.string.sshagent_title)
    }

    private fun armed() {
        // Any earlier prompt is dismissed first, for example when a PIN is asked again after a
        // changed card, so only one shows.
        CardPrompt.hide(prompt)
        prompt = CardPrompt.show(this, errand()) { finish() }
    }

    override fun onTagDiscovered(tag: Tag) {
        // A tap may come before the request it is meant for; wait a little for it.
        var pending = SshAgentServer.pending
        val entered = System.currentTimeMillis()
        // This polls every 100 ms for up to EARLY_MS on the NFC thread, so a tap made just before
        // the request arrives is not lost.
        while (pending == null && System.currentTimeMillis() - entered < EARLY_MS) {
            Thread.sleep(100L)
            pending = SshAgentServer.pending
        }
        val ask = pending ?: return
        // With no PIN chosen yet, the tap is ignored and the card is not read.
        val secret = code ?: return
        val iso = IsoDep.get(tag)
        if (iso == null) {
            runOnUiThread { CardPrompt.say(prompt, getString(R.string.not_a_card)) }
            return
        }
        runOnUiThread { CardPrompt.say(prompt, getString(R.string.token_reading)) }
        var aid: String? = null
        runCatching {
            IsoDepChannel(iso).use { channel ->
                channel.open()
                val card = OpenPgpCard(channel)
                card.select()
                aid = card.applicationIdentifier()?.hex
                // The key is checked before the PIN is verified, so a PIN is never presented to a
                // card without the requested key.
                if (!ask.fingerprint.equals(card.fingerprints().authentication, ignoreCase = true)) {
                    throw IllegalStateException(getString(R.string.property_other_card))
                }
                // A held PIN is only presented to the card it was held for.
                if (forCard != null && !forCard.equals(aid, ignoreCase = true)) throw ChangedCard()
                card.verify(secret)
                card.authenticate(ask.challenge)
            }
        }.onSuccess { signature ->
            aid?.let {
                // The PIN is kept, and the card linked to the key, only when the card reported an
                // identifier.
                PinCache.remember(it, secret, settings.pinHold)
                cards.learn(it, ask.fingerprint)
            }
            Journal.done(R.string.journal_openpgp_said, getString(R.string.sshagent_title), "done")
            SshAgentServer.answer(signature)
            runOnUiThread {
                Haptic.done(this)
                CardPrompt.done(prompt, getString(R.string.card_move_away))
            }
            // The signature is already sent; closing waits until the card leaves the field.
            Nfc.holdUntilGone(iso)
            runOnUiThread { if (!isFinishing) finish() }
        }.onFailure { wrong ->
            if (wrong is ChangedCard) {
                runOnUiThread { askCode(getString(R.string.card_changed)) }
            } else {
                // A held PIN the card refused is not kept.
                if (wrong is OpenPgpCard.CardRefused && forCard != null) PinCache.forget()
                SshAgentServer.answer(wrong.message ?: wrong.toString())
                runOnUiThread {
                    CardPrompt.say(prompt, wrong.message ?: getString(R.string.sshagent_refused))
                    main.postDelayed({ finish() }, SHOWN_MS)
                }
            }
        }
    }

    private class ChangedCard : Exception()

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
        main.removeCallbacks(questions)
        expiry?.let { main.removeCallbacks(it) }
        CardPrompt.hide(prompt)
        prompt = null
        question?.dismiss()
        question = null
        // The PIN is dropped when the screen goes, so a late tap finds no code.
        code = null
        // Only an activity that took the page gives it up.
        if (ours && SshAgentServer.page === this) {
            SshAgentServer.page = null
            SshAgentServer.cancel()
            // A server started only for this request does not outlive the screen.
            if (SshAgentServer.temporary) SshAgentServer.stop()
        }
    }
}
