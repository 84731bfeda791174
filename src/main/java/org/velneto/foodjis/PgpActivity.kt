package org.velneto.foodjis

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.os.Handler
import android.provider.OpenableColumns
import android.text.InputType
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Date
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.velneto.foodjis.card.IsoDepChannel
import org.velneto.foodjis.card.OpenPgpCard
import org.velneto.foodjis.openpgp.Decrypt
import org.velneto.foodjis.openpgp.Encrypt
import org.velneto.foodjis.openpgp.Envelope
import org.velneto.foodjis.openpgp.Sign
import org.velneto.foodjis.openpgp.Verify
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.CertDisplay
import org.velneto.foodjis.pgpid.CertStore
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.pgpid.Signing
import org.velneto.foodjis.pgpid.Validity

/**
 * Messages: takes a message handed over by another app, pasted, typed or opened as a file; says
 * who it is locked for, opens it with the card or a password and judges its signature. Anything
 * that is not a message can be locked for chosen contacts, signed with the card first if wanted.
 * What comes out can be copied, shared or saved.
 */
class PgpActivity : Activity(), NfcAdapter.ReaderCallback {

    companion object {
        /** Intent extra: the path of a file holding a message to read. */
        const val EXTRA_FILE = "org.velneto.foodjis.PGP_FILE"

        /** Intent extra: the name the message came under, for the files made from it. */
        const val EXTRA_NAME = "org.velneto.foodjis.PGP_NAME"

        private const val OPEN = 1
        private const val SAVE = 2

        /** The largest file taken in, 8 MiB: a message is held in memory whole. */
        private const val MOST_BYTES = 8L * 1024 * 1024

        /** The longest text shown on the page; a longer one can still be saved or shared. */
        private const val MOST_SHOWN = 200_000

        /** How long typing must pause before the text is read again. */
        private const val SETTLE_MS = 400L

        /** Endings of message files, dropped from the name of what they open to. */
        private val ENDINGS = listOf(".asc", ".gpg", ".pgp")
    }

    private val store by lazy { CertStore(File(filesDir, "certs")) }
    private val settings by lazy { Settings(this) }
    private val main by lazy { Handler(mainLooper) }

    private lateinit var column: LinearLayout
    private var scroller: ScrollView? = null
    private lateinit var field: EditText
    private lateinit var fileLine: LinearLayout

    /** What the input is, and what can be done with it. */
    private lateinit var about: LinearLayout

    /** What the last action gave. */
    private lateinit var outcome: LinearLayout

    /** A file taken in instead of the typed text, with its name. */
    private var file: ByteArray? = null
    private var fileName: String? = null

    /** Set while the text box is filled by the screen itself, so that is not taken as typing. */
    private var quiet = false

    /** Counts the readings, so that one finishing after the input changed again is dropped. */
    private var reading = 0

    /** The fingerprints the next lock is for, in the order chosen, with what each is called. */
    private val to = LinkedHashMap<String, String>()

    /** Whether the anchor's certificate is held, so the card can sign. */
    private var meHeld = false

    /** What the last action produced, for copy, share and save. */
    private class Made(val bytes: ByteArray, val name: String, val type: String, val text: String?)

    private var made: Made? = null

    private var prompt: AlertDialog? = null

    /** What the card is to do once it is tapped. */
    private sealed interface Job {
        /** Open [message], locked for the anchor's key. */
        class Open(val message: ByteArray) : Job

        /** Sign [data] and lock it for [to]. */
        class SignSeal(val data: ByteArray, val to: List<PGPPublicKeyRing>) : Job
    }

    private class Pending(val code: String, val forCard: String?, val job: Job)

    /** Written on the UI thread and read on the NFC reader thread. */
    @Volatile
    private var pending: Pending? = null

    /** What reading the input found. */
    private sealed interface Seen {
        /** An encrypted message: who it is [named] for, and whether the card [forMe] opens it. */
        class Locked(val message: ByteArray, val outside: Envelope.Outside, val named: List<String>, val forMe: Boolean) : Seen

        /** A message that was read: signed or not, encrypted or not. */
        class Opened(val content: ByteArray, val verdict: Verify.Verdict, val signer: String?, val decrypted: Boolean) : Seen

        /** Something to lock. [said] is true when it was offered as a message but is none. */
        class Plain(val data: ByteArray, val said: Boolean) : Seen
    }

    private val swipes by lazy { Swipes.pullDown(this) { (scroller?.scrollY ?: 0) == 0 } }

    override fun dispatchTouchEvent(event: MotionEvent) =
        swipes.feed(event) || super.dispatchTouchEvent(event)

    private val settled = Runnable { read() }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        title = getString(R.string.pgp_title)
        val pad = resources.getDimensionPixelSize(R.dimen.page_padding)
        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        scroller = ScrollView(this).apply { addView(column) }
        setContentView(scroller)
        draw()
        // The anchor is looked up once: it decides whether the card can open and sign, and it is
        // among the recipients from the start, so a locked message stays readable here.
        Thread {
            val mine = mine()
            val locks = mine?.let { Decrypt.encryptionKey(it) } != null
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                meHeld = mine != null
                if (locks) settings.anchor?.let { to[it] = getString(R.string.pgp_you) }
                val handed = intent?.getStringExtra(EXTRA_FILE)
                if (handed != null) {
                    val name = intent?.getStringExtra(EXTRA_NAME) ?: getString(R.string.pgp_default_name)
                    take(name) { File(handed).inputStream() }
                } else {
                    read()
                }
            }
        }.start()
    }

    private fun mine(): PGPPublicKeyRing? = settings.anchor?.let(store::get)

    private fun draw() {
        column.addView(Journey.paragraph(this, getString(R.string.pgp_note), muted = true))
        field = EditText(this).apply {
            hint = getString(R.string.pgp_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setSingleLine(false)
            minLines = 4
            maxLines = 12
            gravity = Gravity.TOP or Gravity.START
            textSize = 13f
            typeface = Typeface.MONOSPACE
            Fields.keepPrivate(this)
            addTextChangedListener(Fields.watch { typed() })
        }
        column.addView(field)
        fileLine = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        column.addView(fileLine)
        column.addView(
            Buttons.row(
                this,
                Buttons.compact(this, getString(R.string.pgp_paste)) { paste() },
                Buttons.compact(this, getString(R.string.pgp_open)) { pick() },
                Buttons.compact(this, getString(R.string.pgp_clear)) { clear() },
            ),
        )
        about = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(about)
        outcome = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(outcome)
    }

    // --- intake -------------------------------------------------------------

    /** Typing replaces a file taken in, and the text is read once typing pauses. */
    private fun typed() {
        if (quiet) return
        if (file != null) {
            file = null
            fileName = null
            showFile()
        }
        main.removeCallbacks(settled)
        main.postDelayed(settled, SETTLE_MS)
    }

    /** Puts [text] in the box without it counting as typing. */
    private fun setText(text: String) {
        quiet = true
        field.setText(text)
        quiet = false
    }

    private fun paste() {
        val clip = getSystemService(ClipboardManager::class.java)?.primaryClip
        val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()
        if (text.isNullOrBlank()) {
            Toast.makeText(this, R.string.pgp_clipboard_empty, Toast.LENGTH_SHORT).show()
            return
        }
        file = null
        fileName = null
        showFile()
        setText(text)
        read()
    }

    private fun clear() {
        main.removeCallbacks(settled)
        file = null
        fileName = null
        showFile()
        setText("")
        read()
    }

    private fun pick() {
        val open = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
        startActivityForResult(open, OPEN)
    }

    /** Reads a file in off the UI thread; one larger than [MOST_BYTES] is refused. */
    private fun take(name: String, open: () -> InputStream?) {
        main.removeCallbacks(settled)
        val turn = ++reading
        about.removeAllViews()
        outcome.removeAllViews()
        made = null
        Thread {
            val bytes = runCatching { open()?.use { capped(it) } }
            runOnUiThread {
                if (turn != reading || isFinishing || isDestroyed) return@runOnUiThread
                val got = bytes.getOrNull()
                when {
                    bytes.exceptionOrNull() is TooBig -> say(getString(R.string.pgp_too_big), AlertLine.Alert.ERROR)
                    got == null -> say(getString(R.string.pgp_failed, name), AlertLine.Alert.ERROR)
                    else -> {
                        file = got
                        fileName = name
                        setText("")
                        showFile()
                        read()
                    }
                }
            }
        }.start()
    }

    private class TooBig : IOException()

    private fun capped(from: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val n = from.read(buffer)
            if (n < 0) break
            total += n
            if (total > MOST_BYTES) throw TooBig()
            out.write(buffer, 0, n)
        }
        return out.toByteArray()
    }

    private fun showFile() {
        fileLine.removeAllViews()
        val name = fileName
        if (file == null || name == null) {
            fileLine.visibility = View.GONE
            return
        }
        fileLine.visibility = View.VISIBLE
        fileLine.addView(Prose.heading(this, getString(R.string.pgp_file)))
        fileLine.addView(Prose.value(this, name))
    }

    /** The name the files made from the input are called after. */
    private fun baseName(): String = fileName?.takeIf { it.isNotBlank() } ?: getString(R.string.pgp_default_name)

    // --- reading ------------------------------------------------------------

    /** Works out what the input is, off the UI thread, and shows what can be done with it. */
    private fun read() {
        main.removeCallbacks(settled)
        val turn = ++reading
        about.removeAllViews()
        outcome.removeAllViews()
        made = null
        val typed = file == null
        val bytes = file ?: field.text.toString().takeIf { it.isNotBlank() }?.toByteArray() ?: return
        Thread {
            val seen = runCatching { seen(bytes, typed) }.getOrElse { Seen.Plain(bytes, true) }
            runOnUiThread {
                if (turn != reading || isFinishing || isDestroyed) return@runOnUiThread
                show(seen)
            }
        }.start()
    }

    private fun seen(bytes: ByteArray, typed: Boolean): Seen {
        val text = Envelope.asText(bytes)
        text?.let(Envelope::clearSignedIn)?.let { return opened(it.toByteArray()) ?: Seen.Plain(bytes, true) }
        // A typed text is a message only within its armor; a file may also be a binary one.
        val message = text?.let(Envelope::armorIn)?.toByteArray() ?: bytes.takeUnless { typed }
        if (message != null) {
            Envelope.outside(message)?.let { return locked(message, it) }
            if (Envelope.isSigned(message)) opened(message)?.let { return it }
        }
        // A file, or a text that announces a message, was offered as one and is none.
        return Seen.Plain(bytes, !typed || text?.contains("-----BEGIN PGP") == true)
    }

    private fun locked(message: ByteArray, outside: Envelope.Outside): Seen.Locked {
        val mine = mine()
        val named = outside.keyIds.map { id ->
            when {
                id == 0L -> getString(R.string.pgp_hidden)
                mine?.getPublicKey(id) != null -> getString(R.string.pgp_you)
                else -> store.findByKeyId(id)?.let { nameOf(it) }
                    ?: (getString(R.string.pgp_unknown) + " 0x%016X".format(id))
            }
        }
        val key = mine?.let { Decrypt.encryptionKey(it) }
        return Seen.Locked(message, outside, named, key != null && key.keyID in outside.keyIds)
    }

    private fun nameOf(ring: PGPPublicKeyRing): String? = runCatching { CertDisplay.name(Cert.of(ring)) }.getOrNull()

    /** Whether the WoT certifies a signer. */
    private fun certifier(): (PGPPublicKeyRing) -> Boolean {
        val trust = settings.wot(store).asTrust()
        return { ring -> runCatching { Cert.of(ring, trust = trust).validity }.getOrNull() == Validity.CERTIFIED }
    }

    /** A message that needs no key read; null when it cannot be read. */
    private fun opened(message: ByteArray): Seen.Opened? = runCatching {
        val out = ByteArrayOutputStream()
        val verdict = Verify.read(ByteArrayInputStream(message), out, store.list(), null, confirmed = certifier())
        Seen.Opened(out.toByteArray(), verdict, signerOf(verdict), decrypted = false)
    }.getOrNull()

    private fun signerOf(verdict: Verify.Verdict): String? {
        if (verdict !is Verify.Verdict.Signed) return null
        val fingerprint = verdict.fingerprint
        if (fingerprint != null && fingerprint.equals(settings.anchor, ignoreCase = true)) return getString(R.string.pgp_you)
        return fingerprint?.let(store::get)?.let { nameOf(it) } ?: verdict.primaryUserId ?: "0x%016X".format(verdict.keyId)
    }

    private fun say(text: CharSequence, kind: AlertLine.Alert, into: LinearLayout = about) {
        into.addView(Journey.alert(this, text, kind))
    }

    private fun show(seen: Seen) {
        when (seen) {
            is Seen.Locked -> showLocked(seen)
            is Seen.Opened -> showOpened(seen)
            is Seen.Plain -> {
                if (seen.said) say(getString(R.string.pgp_not_message), AlertLine.Alert.WARNING)
                drawLock(seen.data)
            }
        }
    }

    private fun showLocked(seen: Seen.Locked) {
        if (seen.named.isNotEmpty()) {
            say(getString(R.string.pgp_locked_for) + " " + seen.named.joinToString(", "), AlertLine.Alert.INFO)
        }
        if (seen.outside.byPassword) say(getString(R.string.pgp_password_asks), AlertLine.Alert.INFO)
        if (!seen.forMe && !seen.outside.byPassword) {
            say(getString(R.string.pgp_not_for_you), AlertLine.Alert.WARNING)
            return
        }
        val offers = mutableListOf<View>()
        if (seen.forMe) offers += Buttons.plain(this, getString(R.string.pgp_decrypt)) { askCard(Job.Open(seen.message)) }
        if (seen.outside.byPassword) {
            offers += Buttons.plain(this, getString(R.string.pgp_decrypt_password)) { askPassword(seen.message) }
        }
        about.addView(Buttons.row(this, *offers.toTypedArray()))
    }

    // --- opening --------------------------------------------------------------

    private fun askPassword(message: ByteArray, says: String? = null) {
        val pad = Journey.dp(this, 24)
        val secret = EditText(this).apply {
            hint = getString(R.string.pgp_password_label)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setSingleLine(true)
            isSaveEnabled = false
            Fields.keepPrivate(this)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.pgp_password_title)
            .apply { if (says != null) setMessage(says) }
            .setView(LinearLayout(this).apply {
                setPadding(pad, Journey.dp(this@PgpActivity, 8), pad, 0)
                addView(secret)
            })
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val password = secret.text.toString()
                secret.setText("")
                if (password.isNotEmpty()) openWith(message, password)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** A wrong password is refused and asked for again. */
    private fun openWith(message: ByteArray, password: String) {
        val turn = reading
        Thread {
            val seen = runCatching {
                val out = ByteArrayOutputStream()
                val verdict = Verify.read(
                    ByteArrayInputStream(message), out, store.list(), null,
                    confirmed = certifier(), passphrases = listOf(password),
                )
                Seen.Opened(out.toByteArray(), verdict, signerOf(verdict), decrypted = true)
            }.getOrNull()
            runOnUiThread {
                if (turn != reading || isFinishing || isDestroyed) return@runOnUiThread
                if (seen == null) askPassword(message, getString(R.string.pgp_password_refused))
                else showOpened(seen)
            }
        }.start()
    }

    private fun showOpened(seen: Seen.Opened) {
        outcome.removeAllViews()
        val signed = seen.verdict !is Verify.Verdict.Unsigned
        when {
            seen.decrypted && signed -> say(getString(R.string.pgp_signed_encrypted), AlertLine.Alert.SUCCESS, outcome)
            seen.decrypted -> say(getString(R.string.pgp_decrypted), AlertLine.Alert.SUCCESS, outcome)
            signed -> say(getString(R.string.pgp_signed_only), AlertLine.Alert.INFO, outcome)
        }
        outcome.addView(Journey.heading(this, R.string.pgp_signed_heading))
        when (val verdict = seen.verdict) {
            is Verify.Verdict.Signed -> {
                val signer = seen.signer.orEmpty()
                if (verdict.confirmed) say(getString(R.string.pgp_signed_certified, signer), AlertLine.Alert.SUCCESS, outcome)
                else say(getString(R.string.pgp_signed), AlertLine.Alert.INFO, outcome)
                outcome.addView(Journey.detail(this, listOfNotNull(signer, verdict.fingerprint, verdict.at?.toString()).joinToString("\n")))
            }
            is Verify.Verdict.SignerUnknown -> {
                say(getString(R.string.pgp_signer_unknown), AlertLine.Alert.WARNING, outcome)
                outcome.addView(Journey.detail(this, "0x%016X".format(verdict.keyId)))
            }
            Verify.Verdict.Broken -> say(getString(R.string.pgp_broken), AlertLine.Alert.ERROR, outcome)
            Verify.Verdict.Unsigned -> say(getString(R.string.pgp_unsigned), AlertLine.Alert.INFO, outcome)
        }
        val text = Envelope.asText(seen.content)
        val base = baseName()
        val name = ENDINGS.firstOrNull { base.endsWith(it, ignoreCase = true) }?.let { base.dropLast(it.length) } ?: base
        made = Made(seen.content, name, if (text != null) "text/plain" else "application/octet-stream", text)
        when {
            text == null -> outcome.addView(Journey.paragraph(this, getString(R.string.pgp_binary)))
            text.length > MOST_SHOWN -> outcome.addView(Journey.paragraph(this, getString(R.string.pgp_too_big)))
            else -> outcome.addView(shown(text))
        }
        drawOutput()
    }

    private fun shown(text: String): TextView = Journey.box(this, text).apply {
        typeface = Typeface.MONOSPACE
        textSize = 13f
        setTextIsSelectable(true)
    }

    // --- locking --------------------------------------------------------------

    private fun drawLock(data: ByteArray) {
        about.addView(Journey.heading(this, R.string.pgp_to))
        to.forEach { (fingerprint, name) ->
            about.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(Prose.value(this@PgpActivity, name), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(Buttons.compact(this@PgpActivity, getString(R.string.pgp_remove)) {
                    to.remove(fingerprint)
                    redrawLock(data)
                })
            })
        }
        about.addView(Buttons.plain(this, getString(R.string.pgp_add)) { choose(data) })
        if (to.isEmpty()) return
        val offers = mutableListOf<View>(Buttons.plain(this, getString(R.string.pgp_encrypt)) { seal(data) })
        if (meHeld) offers += Buttons.plain(this, getString(R.string.pgp_sign_encrypt)) {
            val rings = recipients() ?: return@plain
            askCard(Job.SignSeal(data, rings))
        }
        about.addView(Buttons.row(this, *offers.toTypedArray()))
    }

    private fun redrawLock(data: ByteArray) {
        about.removeAllViews()
        drawLock(data)
    }

    /** Offers the held certificates that can be locked for and are not chosen yet. */
    private fun choose(data: ByteArray) {
        Thread {
            val anchor = settings.anchor
            val offered = store.list().filter { Decrypt.encryptionKey(it) != null }.mapNotNull { ring ->
                val cert = runCatching { Cert.of(ring) }.getOrNull() ?: return@mapNotNull null
                if (to.keys.any { it.equals(cert.fingerprint, ignoreCase = true) }) return@mapNotNull null
                val name = if (cert.fingerprint.equals(anchor, ignoreCase = true)) getString(R.string.pgp_you) else CertDisplay.name(cert)
                cert.fingerprint to name
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (offered.isEmpty()) {
                    Toast.makeText(this, R.string.pgp_none_to_pick, Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                ChoiceDialog.show(this, getString(R.string.pgp_pick), offered.map { it.second }) { picked ->
                    val (fingerprint, name) = offered[picked]
                    to[fingerprint] = name
                    redrawLock(data)
                }
            }
        }.start()
    }

    /** The chosen certificates; null, said as a toast, when one is no longer held. */
    private fun recipients(): List<PGPPublicKeyRing>? {
        val rings = to.keys.map { store.get(it) }
        if (rings.any { it == null } || rings.isEmpty()) {
            Toast.makeText(this, R.string.pgp_none_to_pick, Toast.LENGTH_SHORT).show()
            return null
        }
        return rings.filterNotNull()
    }

    private fun seal(data: ByteArray) {
        val rings = recipients() ?: return
        val turn = reading
        Thread {
            val sealed = runCatching {
                val out = ByteArrayOutputStream()
                Encrypt.sealed(ByteArrayInputStream(data), out, rings, armored = true)
                out.toByteArray()
            }
            runOnUiThread {
                if (turn != reading || isFinishing || isDestroyed) return@runOnUiThread
                sealed.onSuccess { showSealed(it, R.string.pgp_encrypted) }
                    .onFailure { showFailure(it) }
            }
        }.start()
    }

    private fun showSealed(armored: ByteArray, says: Int) {
        outcome.removeAllViews()
        say(getString(says), AlertLine.Alert.SUCCESS, outcome)
        val text = String(armored, Charsets.US_ASCII)
        made = Made(armored, baseName() + ".asc", "application/pgp-encrypted", text)
        if (text.length > MOST_SHOWN) outcome.addView(Journey.paragraph(this, getString(R.string.pgp_too_big)))
        else outcome.addView(shown(text))
        drawOutput()
        scroller?.post { scroller?.smoothScrollTo(0, outcome.top) }
    }

    private fun showFailure(wrong: Throwable) {
        outcome.removeAllViews()
        say(wrong.message ?: wrong.toString(), AlertLine.Alert.ERROR, outcome)
    }

    // --- the card ---------------------------------------------------------------

    /** With a held PIN the dialog is skipped and the request is bound to that card. */
    private fun askCard(job: Job, says: String? = null) {
        val held = PinCache.held()
        if (held != null && says == null) {
            val (forCard, code) = held
            arm(Pending(code, forCard, job))
            return
        }
        val why = says ?: getString(if (job is Job.Open) R.string.decrypt_asks_pin else R.string.sign_asks_pin)
        CodeDialog.show(
            this, getString(R.string.pin_sign_title), why,
            listOf(CodeDialog.Field(getString(R.string.pin_current_label), 6)),
            note = PinNote.text(this),
        ) { arm(Pending(it[0], null, job)) }
    }

    /** Any earlier prompt is closed first; cancelling drops the request, so later taps are handed over. */
    private fun arm(pending: Pending) {
        this.pending = pending
        CardPrompt.hide(prompt)
        prompt = CardPrompt.show(this, getString(R.string.pin_present)) {
            prompt = null
            this.pending = null
        }
    }

    private class OtherCard : Exception()
    private class ChangedCard : Exception()

    override fun onTagDiscovered(tag: Tag) {
        val pending = this.pending
        if (pending == null) {
            Nfc.handOver(this, tag)
            return
        }
        // Cleared before the card works, so a second tap is handed over instead of working twice.
        this.pending = null
        val iso = IsoDep.get(tag)
        if (iso == null) {
            this.pending = pending
            runOnUiThread { Toast.makeText(this, R.string.not_a_card, Toast.LENGTH_LONG).show() }
            return
        }
        runOnUiThread { CardPrompt.say(prompt, getString(R.string.token_reading)) }
        val turn = reading
        var aid: String? = null
        val done = runCatching {
            val mine = mine() ?: throw IllegalStateException(getString(R.string.card_no_identity))
            // Worked out before the card is opened, so the card is not kept waiting for it.
            val certified = certifier()
            IsoDepChannel(iso).use { channel ->
                channel.open()
                val card = OpenPgpCard(channel)
                card.select()
                aid = card.applicationIdentifier()?.hex
                // A held PIN is only presented to the card it was held for.
                if (pending.forCard != null && !pending.forCard.equals(aid, ignoreCase = true)) throw ChangedCard()
                // The card must carry the anchor's key, or it could neither open nor sign as me.
                val named = card.fingerprints().anchor
                if (named == null || !named.equals(settings.anchor, ignoreCase = true)) throw OtherCard()
                work(card, pending, mine, certified)
            }
        }
        Nfc.Recently.mark(tag, aid)
        val caught = done.exceptionOrNull()
        if (caught == null) {
            aid?.let { PinCache.remember(it, pending.code, settings.pinHold) }
            runOnUiThread {
                CardPrompt.hide(prompt)
                prompt = null
                if (turn != reading || isFinishing || isDestroyed) return@runOnUiThread
                Haptic.done(this)
                when (val got = done.getOrThrow()) {
                    is Seen.Opened -> showOpened(got)
                    is ByteArray -> showSealed(got, R.string.pgp_signed_encrypted)
                }
            }
            return
        }
        // The first known card failure along the cause chain decides what happens next.
        val wrong = generateSequence(caught) { it.cause }.firstOrNull {
            it is OtherCard || it is ChangedCard || it is OpenPgpCard.CardRefused || it is IOException
        } ?: caught
        runOnUiThread {
            when (wrong) {
                is OtherCard -> askCard(pending.job, getString(R.string.card_other_card))
                is ChangedCard -> {
                    PinCache.forget()
                    askCard(pending.job, getString(R.string.card_changed))
                }
                is OpenPgpCard.CardRefused -> {
                    // A refused held PIN is forgotten; a typed one was never kept.
                    if (pending.forCard != null) PinCache.forget()
                    askCard(pending.job, wrong.message ?: wrong.toString())
                }
                is IOException -> {
                    Toast.makeText(this, R.string.pgp_card_lost, Toast.LENGTH_LONG).show()
                    // Lost contact re-arms with the same PIN, without asking again.
                    arm(pending)
                }
                else -> {
                    CardPrompt.hide(prompt)
                    prompt = null
                    showFailure(wrong)
                }
            }
        }
    }

    /** Runs inside the card session: an opened message, or the signed and locked bytes. */
    private fun work(card: OpenPgpCard, pending: Pending, mine: PGPPublicKeyRing, certified: (PGPPublicKeyRing) -> Boolean): Any =
        when (val job = pending.job) {
            is Job.Open -> {
                val key = Decrypt.encryptionKey(mine)
                    ?: throw IllegalStateException("this certificate carries no key that opens messages")
                val out = ByteArrayOutputStream()
                val verdict = Verify.read(
                    ByteArrayInputStream(job.message), out, store.list(), null, confirmed = certified,
                    openers = listOf(Decrypt.opener(mine, key) { data ->
                        val locked = Decrypt.unpick(data)
                        card.verify(pending.code)
                        Decrypt.sessionKey(key, card.decipher(locked.ephemeral), locked)
                    }),
                )
                Seen.Opened(out.toByteArray(), verdict, signerOf(verdict), decrypted = true)
            }
            is Job.SignSeal -> {
                // The PIN is verified inside the signer, right before the card signs the digest.
                val signer = Signing.Signer { digest ->
                    card.verifyForSigning(pending.code)
                    card.signDigest(digest)
                }
                // One time for the signature and the literal data, so the two agree.
                val at = Date()
                val signature = Sign.detached(ByteArrayInputStream(job.data), mine, signer, at)
                val out = ByteArrayOutputStream()
                Encrypt.sealed(ByteArrayInputStream(job.data), out, job.to, armored = true, signature = signature, at = at)
                out.toByteArray()
            }
        }

    // --- output ---------------------------------------------------------------

    private fun drawOutput() {
        val made = made ?: return
        val buttons = mutableListOf<View>()
        if (made.text != null) buttons += Buttons.compact(this, getString(R.string.pgp_copy)) { copy(made) }
        buttons += Buttons.compact(this, getString(R.string.pgp_share)) { share(made) }
        buttons += Buttons.compact(this, getString(R.string.pgp_save)) { save(made) }
        outcome.addView(Buttons.row(this, *buttons.toTypedArray()))
    }

    private fun copy(made: Made) {
        getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText(made.name, made.text))
        Toast.makeText(this, R.string.pgp_copied, Toast.LENGTH_SHORT).show()
    }

    private fun share(made: Made) {
        val dir = File(cacheDir, "cards").apply { mkdirs() }
        // Only characters that are safe in a file name.
        val safe = made.name.filter { it.isLetterOrDigit() || it in "-_." }.ifEmpty { getString(R.string.pgp_default_name) }
        val out = File(dir, safe).apply { writeBytes(made.bytes) }
        // The authority must match the FileProvider declared for the app.
        val uri = FileProvider.getUriForFile(this, "$packageName.cards", out)
        val send = Intent(Intent.ACTION_SEND)
            .setType(made.type)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, made.name))
    }

    private fun save(made: Made) {
        val create = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(made.type)
            .putExtra(Intent.EXTRA_TITLE, made.name)
        startActivityForResult(create, SAVE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        val uri = data?.data
        if (result != RESULT_OK || uri == null) return
        when (request) {
            OPEN -> take(displayName(uri)) { contentResolver.openInputStream(uri) }
            SAVE -> {
                val bytes = made?.bytes ?: return
                Thread {
                    val written = runCatching { contentResolver.openOutputStream(uri)?.use { it.write(bytes) } != null }
                        .getOrDefault(false)
                    runOnUiThread {
                        if (written) Toast.makeText(this, R.string.pgp_saved, Toast.LENGTH_SHORT).show()
                        else Toast.makeText(this, getString(R.string.pgp_failed, uri.toString()), Toast.LENGTH_LONG).show()
                    }
                }.start()
            }
        }
    }

    /** The name a document goes by, else the last part of its address. */
    private fun displayName(uri: Uri): String =
        runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: getString(R.string.pgp_default_name)

    // --- lifecycle & menu --------------------------------------------------------

    override fun onResume() {
        super.onResume()
        Swipes.hint(this)
        Nfc.listen(this, this)
    }

    override fun onPause() {
        super.onPause()
        Nfc.stop(this)
        CardPrompt.hide(prompt)
        prompt = null
        pending = null
    }

    override fun onDestroy() {
        super.onDestroy()
        main.removeCallbacks(settled)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Menus.build(this, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        Menus.select(this, item) || super.onOptionsItemSelected(item)
}
