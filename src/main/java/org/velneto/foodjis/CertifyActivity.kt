package org.velneto.foodjis

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import java.io.File
import java.io.IOException
import java.util.Calendar

import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.velneto.foodjis.card.IsoDepChannel
import org.velneto.foodjis.card.OpenPgpCard
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.CertDisplay
import org.velneto.foodjis.pgpid.CertStore
import org.velneto.foodjis.pgpid.Certify
import org.velneto.foodjis.pgpid.Eid
import org.velneto.foodjis.pgpid.Journal
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.pgpid.Signing

/**
 * Step 3 of the journey: certify someone met in person. Their identity is checked against the
 * eid, their certificate found by it and confirmed by digits of its fingerprint they read out,
 * then signed with the card, kept and published.
 *
 * Started with the extra [EXTRA_EID] from a certificate's page, or without it from Home; then
 * the eid comes from the identity step.
 */
class CertifyActivity : Activity(), NfcAdapter.ReaderCallback {

    private enum class Kind { U4, U5 }

    /** How the journey ended. */
    private sealed interface Outcome {
        data object Success : Outcome
        class Refused(val why: Certify.Failure, val detail: String) : Outcome
        class Failed(val detail: String) : Outcome
    }

    private val store by lazy { CertStore(File(filesDir, "certs")) }
    private val settings by lazy { Settings(this) }
    private val certifier by lazy { Certify(store, settings.keyserver()) }

    private lateinit var strip: LinearLayout
    private lateinit var body: LinearLayout
    private var scroller: ScrollView? = null

    /** A pull-down counts only while the page is scrolled to the very top. */
    private val swipes by lazy { Swipes.pullDown(this) { (scroller?.scrollY ?: 0) == 0 } }

    private var step = README

    /** The eid the certificate page passed; null when started from Home. */
    private val given: String? by lazy { intent.getStringExtra(EXTRA_EID)?.takeIf { it.isNotBlank() } }

    /** Fixed by the given eid, or chosen. */
    private var kind: Kind? = null

    // The identity step's inputs, built once so going back finds what was typed.
    private var form: U4Form? = null
    private var u5Field: EditText? = null
    private var u5Day: DateFields? = null
    private var u5Sure: CheckBox? = null
    private var notU5: AlertLine? = null
    private var onward: Button? = null

    /** The eid checked at the identity step. */
    private var eid: String? = null

    // The fingerprint step.
    private var candidates: List<String>? = null
    private var offset = 0
    private var typed = ""
    /** The one candidate whose digits were read out. */
    private var fingerprint: String? = null
    /** That certificate, refreshed, ready to be signed. */
    private var target: PGPPublicKeyRing? = null

    private var outcome: Outcome? = null

    /** A typed PIN is not bound to any card; a remembered one only goes to its card. */
    private class Armed(val code: String, val forCard: String?)

    private class OtherCard : Exception()
    private class ChangedCard : Exception()
    private class CardLost(cause: IOException) : RuntimeException(cause)

    /** Written on the UI thread and read and cleared on the NFC reader thread. */
    @Volatile
    private var pending: Armed? = null
    private var prompt: AlertDialog? = null

    override fun dispatchTouchEvent(event: MotionEvent) =
        swipes.feed(event) || super.dispatchTouchEvent(event)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        title = getString(R.string.certify_title)
        // A given eid decides the way the identity is checked.
        kind = given?.let { if (it.startsWith("u5")) Kind.U5 else Kind.U4 }
        strip = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroller = Journey.page(this, strip, body to 16)
        setContentView(scroller)
        show(README)
    }

    private fun show(to: Int) {
        step = to
        Journey.strip(strip, STEPS, step, step == RESULT) { picked -> back(picked) }
        body.removeAllViews()
        onward = null
        when (step) {
            README -> drawReadme()
            EID -> drawEid()
            FPR -> drawFingerprint()
            else -> drawResult()
        }
        scroller?.scrollTo(0, 0)
    }

    /** Going back to an earlier step drops what the later ones found. */
    private fun back(to: Int) {
        pending = null
        CardPrompt.hide(prompt)
        prompt = null
        if (to <= EID) {
            candidates = null
            fingerprint = null
            target = null
            typed = ""
        }
        show(to)
    }

    private fun add(view: View) = body.addView(view)

    private fun prev(to: Int): Button = Buttons.plain(this, getString(R.string.btn_prev)) { back(to) }

    private fun next(go: () -> Unit): Button = Buttons.plain(this, getString(R.string.btn_continue)) { go() }

    private fun label(text: Int) = TextView(this).apply {
        setText(text)
        textSize = 13f
        setTextColor(getColor(R.color.brand_primary))
        setPadding(0, Journey.dp(this@CertifyActivity, 10), 0, 0)
    }

    /** Hangs [view] under the body, taking it from where an earlier draw put it. */
    private fun keep(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        body.addView(view, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
    }

    // --- 1. read me ---------------------------------------------------------------

    private fun drawReadme() {
        add(Journey.heading(this, R.string.certify_title))
        add(Journey.paragraph(this, getText(R.string.certify_readme)))
        given?.let { add(Journey.detail(this, it)) }
        add(Buttons.row(this, next { show(EID) }))
    }

    // --- 2. the identity -------------------------------------------------------------

    private fun drawEid() {
        // Without a given eid, the way is chosen here.
        if (given == null) {
            add(fork(Kind.U4, R.string.certify_fork_u4))
            add(fork(Kind.U5, R.string.certify_fork_u5))
        }
        when (kind) {
            Kind.U4 -> drawU4()
            Kind.U5 -> drawU5()
            null -> add(Buttons.row(this, prev(README)))
        }
    }

    /** One of the two ways, as a box to tap; the chosen one is outlined. */
    private fun fork(which: Kind, text: Int): View = Journey.box(this, getText(text)).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = Journey.dp(this@CertifyActivity, 8) }
        if (kind == which) (background as? GradientDrawable)
            ?.setStroke(Journey.dp(this@CertifyActivity, 2), getColor(R.color.brand_secondary))
        isClickable = true
        setOnClickListener {
            if (kind != which) {
                kind = which
                show(EID)
            }
        }
    }

    private fun drawU4() {
        add(Journey.heading(this, R.string.certify_u4_title))
        add(Journey.paragraph(this, getText(R.string.certify_u4_explain)))
        val typed = form ?: U4Form(this, getString(R.string.identity_disclaimer_other)) { refreshU4() }
            .also { form = it }
        keep(typed.view)
        val refused = AlertLine(this)
        add(refused)
        onward = next {
            val made = typed.outcome?.eid ?: return@next
            val want = given
            // The document's data must give the very eid the certificate carries.
            if (want != null && Certify.head(made) != Certify.head(want)) {
                val said = getString(R.string.certify_result_no_match)
                Journal.warned(R.string.journal_result, said)
                refused.alert(said, AlertLine.Alert.ERROR)
                return@next
            }
            refused.say(null)
            eid = want ?: made
            show(FPR)
        }
        add(Buttons.row(this, prev(README), onward!!))
        refreshU4()
    }

    /** Called by the form on every change, the first time while it is being built. */
    private fun refreshU4() {
        onward?.isEnabled = form?.outcome?.eid != null
    }

    private fun drawU5() {
        add(Journey.heading(this, R.string.certify_u5_title))
        add(Journey.alert(this, getText(R.string.certify_u5_warn_1), AlertLine.Alert.WARNING))
        add(Journey.alert(this, getText(R.string.certify_u5_warn_2), AlertLine.Alert.WARNING))
        add(label(R.string.certify_u5_eid_label))
        val field = u5Field ?: EditText(this).apply {
            textSize = 14f
            typeface = Typeface.MONOSPACE
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            isSaveEnabled = false
            // The eid of a certificate page is the one checked; it is not typed over.
            given?.let { setText(it); isEnabled = false }
            addTextChangedListener(Fields.watch { refreshU5() })
        }.also { u5Field = it }
        keep(field)
        val wrong = notU5 ?: AlertLine(this).also { notU5 = it }
        keep(wrong)
        add(label(R.string.certify_u5_day_label))
        val day = u5Day ?: DateFields(this) { refreshU5() }.also { u5Day = it }
        keep(day)
        val mismatch = AlertLine(this)
        add(mismatch)
        val sure = u5Sure ?: CheckBox(this).apply {
            setText(R.string.certify_u5_sure)
            isSaveEnabled = false
            setOnClickListener { refreshU5() }
        }.also { u5Sure = it }
        keep(sure)
        onward = next {
            val u5 = u5() ?: return@next
            val met = day.value() ?: return@next
            // The day typed must be the day the eid was made, in this phone's time zone.
            if (madeOn(u5) != met) {
                val said = getString(R.string.certify_u5_day_mismatch)
                Journal.warned(R.string.journal_result, said)
                mismatch.alert(said, AlertLine.Alert.ERROR)
                return@next
            }
            mismatch.say(null)
            eid = u5
            show(FPR)
        }
        add(Buttons.row(this, prev(README), onward!!))
        refreshU5()
    }

    /** The u5 eid in the field, or null when what is there is none. */
    private fun u5(): String? = Eid.bare(u5Field?.text?.toString())?.takeIf { it.startsWith("u5") }

    private fun refreshU5() {
        val text = u5Field?.text?.toString().orEmpty()
        val u5 = u5()
        notU5?.say(if (text.isNotBlank() && u5 == null) getString(R.string.certify_u5_not_a_u5) else null)
        onward?.isEnabled = u5 != null && u5Day?.value() != null && u5Sure?.isChecked == true
    }

    /** The day a u5 eid was made: its twelve digits of seconds, read in this phone's time zone. */
    private fun madeOn(u5: String): Triple<Int, Int, Int>? {
        val seconds = u5.substring(2, 14).toLongOrNull() ?: return null
        val at = Calendar.getInstance().apply { timeInMillis = seconds * 1000 }
        // Calendar months count from 0.
        return Triple(at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1, at.get(Calendar.DAY_OF_MONTH))
    }

    // --- 3. the fingerprint ------------------------------------------------------------

    private fun drawFingerprint() {
        add(Journey.heading(this, R.string.certify_fpr_title))
        val want = eid ?: return show(EID)
        val found = candidates
        if (found == null) {
            val says = Journey.alert(this, getText(R.string.certify_fpr_loading), AlertLine.Alert.INFO)
            add(says)
            add(Buttons.row(this, prev(EID)))
            find(want, says)
            return
        }
        val u5 = kind == Kind.U5
        add(Journey.paragraph(this, getString(
            if (u5) R.string.certify_u5_fpr_explain else R.string.certify_fpr_explain,
            offset + 1, offset + Certify.WINDOW,
        )))
        // Where the digits to read out sit in a fingerprint.
        add(Journey.detail(this, Certify.masked("·".repeat(Certify.FINGERPRINT_LENGTH), offset)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })
        add(label(if (u5) R.string.certify_u5_fpr_label else R.string.certify_fpr_label))
        val shown = TextView(this).apply {
            textSize = 24f
            typeface = Typeface.MONOSPACE
            gravity = Gravity.CENTER
            setHint(R.string.certify_fpr_placeholder)
            setPadding(0, Journey.dp(this@CertifyActivity, 8), 0, Journey.dp(this@CertifyActivity, 8))
        }
        add(shown)
        val says = AlertLine(this)
        add(says)
        val sign = next { sign() }
        fun redraw() {
            shown.text = typed.chunked(4).joinToString(" ")
            sign.isEnabled = fingerprint != null
            when {
                typed.length < Certify.WINDOW -> says.say(null)
                fingerprint != null -> says.alert(getString(R.string.certify_fpr_match), AlertLine.Alert.SUCCESS)
                else -> says.alert(getString(R.string.certify_fpr_mismatch), AlertLine.Alert.ERROR)
            }
        }
        add(HexPad.of(this, { digit ->
            // A full window typed again starts over.
            if (typed.length >= Certify.WINDOW) typed = ""
            typed += digit
            fingerprint = null
            if (typed.length == Certify.WINDOW) {
                fingerprint = Certify.matchWindow(found, offset, typed)
                if (fingerprint == null) Journal.warned(R.string.journal_result, getString(R.string.certify_fpr_mismatch))
            }
            redraw()
        }, {
            typed = typed.dropLast(1)
            fingerprint = null
            redraw()
        }))
        add(Buttons.row(this, prev(EID), sign))
        redraw()
    }

    /** The certificates that carry [want], held or from the keyservers; off the UI thread. */
    private fun find(want: String, says: AlertLine) {
        Thread {
            val result = runCatching { certifier.candidates(want) }
            runOnUiThread {
                if (isFinishing || isDestroyed || step != FPR || eid != want) return@runOnUiThread
                result.onSuccess { found ->
                    if (found.isEmpty()) {
                        says.alert(getString(R.string.certify_fpr_none), AlertLine.Alert.WARNING)
                        return@runOnUiThread
                    }
                    candidates = found
                    offset = Certify.drawOffset()
                    typed = ""
                    fingerprint = null
                    show(FPR)
                }.onFailure { end(failed(it)) }
            }
        }.start()
    }

    // --- 4. signing with the card ------------------------------------------------------

    /** Refreshes the matched certificate, then asks for the card. */
    private fun sign() {
        val want = eid ?: return
        val chosen = fingerprint ?: return
        // Without my own certificate here, nothing can be signed.
        if (settings.anchor?.let(store::get) == null) return end(Outcome.Refused(Certify.Failure.NO_KEY, ""))
        Toast.makeText(this, R.string.certify_fpr_loading, Toast.LENGTH_SHORT).show()
        Thread {
            val result = runCatching { certifier.prepare(want, chosen) }
            runOnUiThread {
                if (isFinishing || isDestroyed || step != FPR) return@runOnUiThread
                result.onSuccess { ring ->
                    target = ring
                    askCode()
                }.onFailure { end(failed(it)) }
            }
        }.start()
    }

    private fun name(): String = target?.let { CertDisplay.name(Cert.of(it)) } ?: eid.orEmpty()

    /** With a held PIN the dialog is skipped and the signing is bound to that card. */
    private fun askCode(says: String = getString(R.string.certify_pin_asks, name())) {
        PinCache.held()?.let { (card, code) -> return arm(Armed(code, card)) }
        CodeDialog.show(
            context = this,
            title = getString(R.string.pin_sign_title),
            why = says,
            fields = listOf(CodeDialog.Field(getString(R.string.pin_current_label), 6)),
            note = PinNote.text(this),
        ) { answers -> arm(Armed(answers[0], null)) }
    }

    /** Any earlier prompt is hidden first; cancelling the new one drops the signing. */
    private fun arm(what: Armed) {
        pending = what
        Journal.asked(R.string.journal_certify, name())
        CardPrompt.hide(prompt)
        prompt = CardPrompt.show(this, getString(R.string.pin_present)) {
            prompt = null
            pending = null
        }
    }

    /** Signs with the card when a signing waits; otherwise the card goes to the token screen. */
    override fun onTagDiscovered(tag: Tag) {
        val asked = pending ?: return Nfc.handOver(this, tag)
        val iso = IsoDep.get(tag)
        if (iso == null) {
            // No card: the signing stays armed for the right one.
            runOnUiThread { Toast.makeText(this, R.string.not_a_card, Toast.LENGTH_LONG).show() }
            return
        }
        // Taken before the card is worked, so a second tap meanwhile is handed over.
        pending = null
        val ring = target ?: return
        val want = eid ?: return
        var aid: String? = null
        val signed = runCatching {
            IsoDepChannel(iso).use { link ->
                // A failure while opening or selecting is a lost card, which re-arms.
                val card = try {
                    link.open()
                    OpenPgpCard(link).also { it.select() }
                } catch (e: IOException) {
                    throw CardLost(e)
                }
                aid = card.applicationIdentifier()?.hex
                // A remembered PIN only goes to the card it was remembered for.
                if (asked.forCard != null && !asked.forCard.equals(aid, ignoreCase = true)) throw ChangedCard()
                // The card must carry my key, or the certification would not be mine.
                val named = card.fingerprints().anchor
                if (named == null || !named.equals(settings.anchor, ignoreCase = true)) throw OtherCard()
                val mine = store.get(named) ?: throw Certify.Refused(Certify.Failure.NO_KEY)
                // Each digest is signed right after the PIN is verified.
                val signer = Signing.Signer { digest ->
                    try {
                        card.verifyForSigning(asked.code)
                        card.signDigest(digest)
                    } catch (e: IOException) {
                        throw CardLost(e)
                    }
                }
                certifier.sign(ring, want, mine, signer)
            }
        }
        Nfc.Recently.mark(tag, aid)
        signed.onFailure { caught ->
            // The first known card failure along the cause chain decides what happens next.
            val wrong = generateSequence(caught) { it.cause }.firstOrNull {
                it is OtherCard || it is ChangedCard || it is CardLost || it is OpenPgpCard.CardRefused ||
                    it is Certify.Refused
            } ?: caught
            runOnUiThread {
                when (wrong) {
                    is OtherCard -> {
                        arm(asked)
                        CardPrompt.say(prompt, getString(R.string.certify_other_card))
                    }
                    is ChangedCard -> {
                        PinCache.forget()
                        askCode(getString(R.string.card_changed))
                    }
                    is OpenPgpCard.CardRefused -> {
                        // A refused remembered PIN is forgotten so the next try asks for it.
                        if (asked.forCard != null) PinCache.forget()
                        askCode(wrong.message ?: wrong.toString())
                    }
                    is CardLost -> {
                        Toast.makeText(this, R.string.certify_card_lost, Toast.LENGTH_LONG).show()
                        arm(asked)
                    }
                    else -> end(failed(wrong))
                }
            }
            return
        }
        // The PIN is held only after a signature, under the card that made it.
        aid?.let { PinCache.remember(it, asked.code, settings.pinHold) }
        runOnUiThread {
            Haptic.done(this)
            CardPrompt.done(prompt, getString(R.string.certify_card_signed))
        }
        publish(signed.getOrThrow())
        // The prompt stays until the card is taken away.
        Nfc.holdUntilGone(iso)
        runOnUiThread {
            CardPrompt.hide(prompt)
            prompt = null
        }
    }

    /** Keeps the signed certificate here and sends it to the keyservers, off the NFC thread. */
    private fun publish(signed: PGPPublicKeyRing) {
        runOnUiThread { Toast.makeText(this, R.string.certify_certifying, Toast.LENGTH_SHORT).show() }
        Thread {
            val result = runCatching {
                certifier.keep(signed)
                certifier.publish(signed)
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                end(result.exceptionOrNull()?.let(::failed) ?: Outcome.Success)
            }
        }.start()
    }

    private fun failed(error: Throwable): Outcome =
        if (error is Certify.Refused) Outcome.Refused(error.why, error.message.orEmpty())
        else Outcome.Failed(error.message ?: error.toString())

    // --- 5. the result -------------------------------------------------------------------

    /** Settles the journey once: journaled, then shown. */
    private fun end(how: Outcome) {
        if (outcome != null) return
        outcome = how
        pending = null
        CardPrompt.hide(prompt)
        prompt = null
        val said = said(how)
        if (how == Outcome.Success) Journal.done(R.string.journal_result, said)
        else Journal.failed(R.string.journal_result, said)
        show(RESULT)
    }

    private fun said(how: Outcome): String = when (how) {
        Outcome.Success -> getString(R.string.certify_result_success, name())
        is Outcome.Failed -> getString(R.string.certify_result_fail, how.detail)
        is Outcome.Refused -> getString(when (how.why) {
            Certify.Failure.NO_KEY -> R.string.certify_result_no_key
            Certify.Failure.NOT_FOUND -> R.string.certify_result_not_found
            Certify.Failure.UNREACHABLE -> R.string.certify_result_unreachable
            Certify.Failure.SELF -> R.string.certify_result_self
            Certify.Failure.NO_MATCH -> R.string.certify_result_no_match
            Certify.Failure.NOT_PUBLISHED -> R.string.certify_result_not_published
        }, how.detail)
    }

    private fun drawResult() {
        val how = outcome ?: return
        add(Journey.heading(this, R.string.certify_step_result))
        add(Journey.alert(
            this, said(how),
            when (how) {
                Outcome.Success -> AlertLine.Alert.SUCCESS
                // Signed and kept here: only the keyservers are missing.
                is Outcome.Refused -> if (how.why == Certify.Failure.NOT_PUBLISHED) AlertLine.Alert.WARNING
                    else AlertLine.Alert.ERROR
                is Outcome.Failed -> AlertLine.Alert.ERROR
            },
        ))
        add(Buttons.row(
            this,
            Buttons.plain(this, getString(R.string.btn_home)) {
                Menus.go(this, HomeActivity::class.java)
                finish()
            },
            // Someone else: the journey again from the start, with no eid given.
            Buttons.plain(this, getString(R.string.certify_again)) {
                startActivity(Intent(this, CertifyActivity::class.java))
                finish()
            },
        ))
    }

    // --- lifecycle & menu ---------------------------------------------------------------------

    override fun onResume() {
        super.onResume()
        Swipes.hint(this)
        Nfc.listen(this, this)
    }

    override fun onPause() {
        super.onPause()
        Nfc.stop(this)
    }

    /** Leaving before the result, once past the read-me, is journaled as abandoned. */
    override fun onDestroy() {
        super.onDestroy()
        CardPrompt.hide(prompt)
        prompt = null
        pending = null
        if (isFinishing && outcome == null && step > README) Journal.warned(R.string.certify_abandoned)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Menus.build(this, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        Menus.select(this, item) || super.onOptionsItemSelected(item)

    companion object {
        /** The eid to certify, as the certificate page passes it. */
        const val EXTRA_EID = "eid"

        /** One caption per step, in order. */
        private val STEPS = listOf(
            R.string.certify_step_readme, R.string.certify_step_eid,
            R.string.certify_step_fpr, R.string.certify_step_result,
        )
        private const val README = 0
        private const val EID = 1
        private const val FPR = 2
        private const val RESULT = 3
    }
}
