package org.velneto.foodjis

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.InputType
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

import java.text.SimpleDateFormat
import java.util.Locale

import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.velneto.foodjis.pgpid.GenKey
import org.velneto.foodjis.pgpid.Journal
import org.velneto.foodjis.pgpid.Property
import org.velneto.foodjis.pgpid.SecretSheets

/**
 * Step 1 of the journey: make a key for an identity (u4 or u5) and an e-mail address, and print
 * its secret as sheets of which any three of five give the key back. Nothing of the secret is
 * kept once the sheets are printed.
 */
class QrKeyActivity : Activity(), NfcAdapter.ReaderCallback {

    /** The two ways to name the holder. */
    private enum class Kind { U4, U5 }

    private lateinit var strip: LinearLayout
    private lateinit var body: LinearLayout
    private var scroller: ScrollView? = null

    /** A pull-down counts only while the page is scrolled to the very top. */
    private val swipes by lazy { Swipes.pullDown(this) { (scroller?.scrollY ?: 0) == 0 } }

    /** The step shown, an index into [STEPS]. */
    private var step = README

    private var kind: Kind? = null
    /** Built once chosen and kept, so going back to the step finds what was typed. */
    private var form: U4Form? = null
    private var maker: U5Make? = null
    /** The continue button of the identity step, enabled once an eid comes out. */
    private var entityNext: Button? = null

    private var email = ""
    private var useName = false
    private var typedName: String? = null

    /** The key made, held in memory only until the sheets are printed. */
    private var ring: PGPSecretKeyRing? = null
    private var fragments: List<String>? = null
    /** The eid, e-mail and name the key was made for; other ones make a new key. */
    private var madeFor: Triple<String, String, String>? = null
    private var making = false

    override fun dispatchTouchEvent(event: MotionEvent) =
        swipes.feed(event) || super.dispatchTouchEvent(event)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        title = getString(R.string.qrkey_title)
        // The identity, the key and the sheets are all secrets: no screenshots, no recents preview.
        Secrecy.shield(window)
        strip = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroller = Journey.page(this, strip, body to 16)
        setContentView(scroller)
        show(README)
    }

    /** Draws [to] under the strip; earlier steps in the strip lead back. */
    private fun show(to: Int) {
        step = to
        Journey.strip(strip, STEPS, step, step == DONE) { picked -> back(picked) }
        body.removeAllViews()
        entityNext = null
        when (step) {
            README -> drawReadme()
            ENTITY -> drawEntity()
            MAIL -> drawMail()
            PRINT -> drawPrint()
            else -> drawDone()
        }
        scroller?.scrollTo(0, 0)
    }

    /** Going back is allowed while the sheets are not yet printed. */
    private fun back(to: Int) {
        if (making) return
        show(to)
    }

    private fun add(view: View) = body.addView(view)

    /** The button back to step [to]. */
    private fun prev(to: Int): Button = Buttons.plain(this, getString(R.string.btn_prev)) { back(to) }

    /** The button forward, labelled [label]. */
    private fun next(label: Int = R.string.btn_continue, go: () -> Unit): Button =
        Buttons.plain(this, getString(label)) { go() }

    // --- 1. read me ---------------------------------------------------------

    private fun drawReadme() {
        add(Journey.heading(this, R.string.qrkey_title))
        add(Journey.paragraph(this, getText(R.string.qrkey_readme)))
        add(Journey.alert(this, getText(R.string.qrkey_android_warning), AlertLine.Alert.WARNING))
        add(Buttons.row(this, next { show(ENTITY) }))
    }

    // --- 2. the identity ----------------------------------------------------

    private fun drawEntity() {
        add(Journey.heading(this, R.string.qrkey_step_entity))
        add(choice(Kind.U4, R.string.qrkey_u4_title, R.string.qrkey_u4_what))
        add(choice(Kind.U5, R.string.qrkey_u5_title, R.string.qrkey_u5_what))
        val chosen = when (kind) {
            Kind.U4 -> (form ?: U4Form(this, getString(R.string.identity_disclaimer_self)) { refreshEntity() }
                .also { form = it }).view
            Kind.U5 -> (maker ?: U5Make(this) { refreshEntity() }.also { maker = it }).view
            null -> null
        }
        chosen?.let {
            // A form drawn before hangs from the body it was last added to.
            (it.parent as? ViewGroup)?.removeView(it)
            body.addView(it, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = Journey.dp(this@QrKeyActivity, 16) })
        }
        val onward = next { if (eid() != null) show(MAIL) }
        entityNext = onward
        add(Buttons.row(this, prev(README), onward))
        refreshEntity()
    }

    /** One of the two ways, as a box to tap; the chosen one is outlined. */
    private fun choice(which: Kind, title: Int, what: Int): View = Journey.box(
        this, "${getString(title)}\n\n${getText(what)}",
    ).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = Journey.dp(this@QrKeyActivity, 8) }
        if (kind == which) (background as? GradientDrawable)
            ?.setStroke(Journey.dp(this@QrKeyActivity, 2), getColor(R.color.brand_secondary))
        isClickable = true
        setOnClickListener {
            if (kind != which) {
                kind = which
                show(ENTITY)
            }
        }
    }

    /** The eid the chosen form gives, or null while it gives none. */
    private fun eid(): String? = when (kind) {
        Kind.U4 -> form?.outcome?.eid
        Kind.U5 -> maker?.eid
        null -> null
    }

    /** Called by the forms on every change, the first time while they are being built. */
    private fun refreshEntity() {
        entityNext?.isEnabled = eid() != null
    }

    // --- 3. e-mail and name ---------------------------------------------------

    private fun drawMail() {
        add(Journey.heading(this, R.string.qrkey_step_mail))
        add(label(R.string.mail_email))
        val address = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            isSaveEnabled = false
            Fields.keepPrivate(this)
            setText(email)
        }
        add(address)
        val invalid = AlertLine(this)
        add(invalid)

        val named = CheckBox(this).apply {
            setText(R.string.mail_usename)
            isChecked = useName
            isSaveEnabled = false
        }
        add(named)
        val name = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or
                InputType.TYPE_TEXT_FLAG_CAP_WORDS
            isSaveEnabled = false
            Fields.keepPrivate(this)
            // The names typed for a u4 are the obvious start.
            setText(typedName ?: form?.takeIf { kind == Kind.U4 }
                ?.let { listOf(it.givenNames, it.surname).filter(String::isNotEmpty).joinToString(" ") }.orEmpty())
        }
        val public = Journey.paragraph(this, getText(R.string.mail_usename_public), true)
        val required = AlertLine(this)
        add(name)
        add(public)
        add(required)
        fun showName() {
            val on = named.isChecked
            name.visibility = if (on) View.VISIBLE else View.GONE
            public.visibility = if (on) View.VISIBLE else View.GONE
            if (!on) required.say(null)
        }
        named.setOnClickListener { showName() }
        showName()

        add(Buttons.row(this, prev(ENTITY), next {
            email = address.text.toString().trim()
            useName = named.isChecked
            typedName = name.text.toString().trim()
            // A malformed address is refused here, before any key is made for it.
            if (!Property.soundEmail(email)) {
                invalid.alert(getString(R.string.mail_invalid), AlertLine.Alert.ERROR)
                return@next
            }
            invalid.say(null)
            if (useName && typedName.isNullOrEmpty()) {
                required.alert(getString(R.string.mail_usename_required), AlertLine.Alert.ERROR)
                return@next
            }
            show(PRINT)
        }))
    }

    private fun label(text: Int) = TextView(this).apply {
        setText(text)
        textSize = 13f
        setTextColor(getColor(R.color.brand_primary))
        setPadding(0, Journey.dp(this@QrKeyActivity, 10), 0, 0)
    }

    /** The name the key carries: the one typed when asked for, otherwise the address's local part. */
    private fun name(): String =
        typedName?.takeIf { useName && it.isNotEmpty() } ?: GenKey.defaultName(email)

    // --- 4. make and print ----------------------------------------------------

    private fun drawPrint() {
        add(Journey.heading(this, R.string.qrkey_step_print))
        val status = AlertLine(this)
        add(status)
        val eid = eid() ?: return show(ENTITY)
        val wanted = Triple(eid, email, name())
        val made = ring
        if (made != null && fragments != null && madeFor == wanted) {
            drawSheets(made, fragments!!)
            return
        }
        // Anything made for other details is dropped, and a new key made.
        ring = null
        fragments = null
        madeFor = null
        making = true
        status.alert(getString(R.string.qrkey_generating), AlertLine.Alert.INFO)
        Thread {
            val result = runCatching {
                val key = GenKey.generate(wanted.first, wanted.second, wanted.third)
                val secret = GenKey.export(key)
                // The exported secret lives only as long as it takes to cut it.
                try {
                    key to SecretSheets.fragments(secret)
                } finally {
                    secret.fill(0)
                }
            }
            runOnUiThread {
                making = false
                if (isFinishing || isDestroyed) return@runOnUiThread
                result.onSuccess { (key, parts) ->
                    ring = key
                    fragments = parts
                    madeFor = wanted
                    Journal.done(R.string.journal_qrkey, fingerprint(key))
                    if (step == PRINT) show(PRINT)
                }.onFailure { error ->
                    val said = if (error is SecretSheets.TooLarge) {
                        getString(R.string.qrkey_too_large, error.perSheet, error.most)
                    } else error.message ?: error.toString()
                    Journal.failed(R.string.journal_result, said)
                    if (step == PRINT) status.alert(said, AlertLine.Alert.ERROR)
                }
            }
        }.start()
        add(Buttons.row(this, prev(MAIL)))
    }

    private fun drawSheets(key: PGPSecretKeyRing, parts: List<String>) {
        add(Journey.alert(this, getText(R.string.qrkey_generated), AlertLine.Alert.SUCCESS))
        add(Journey.detail(this, fingerprint(key).chunked(4).joinToString(" ")))
        add(Journey.paragraph(this, getString(R.string.qrkey_print_what, parts.size, THRESHOLD)))
        add(Buttons.row(this, prev(MAIL), next(R.string.btn_print) { askPrint(key, parts) }))
    }

    /** Warns against keeping the sheets as a file before handing them to the printer. */
    private fun askPrint(key: PGPSecretKeyRing, parts: List<String>) {
        AlertDialog.Builder(this)
            .setTitle(R.string.qrkey_pdf_title)
            .setMessage(R.string.qrkey_pdf_warning)
            .setPositiveButton(R.string.qrkey_pdf_go) { _, _ -> print(key, parts) }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    private fun print(key: PGPSecretKeyRing, parts: List<String>) {
        val made = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(key.publicKey.creationTime)
        val uids = SecretPrint.shown(key.publicKey.userIDs.asSequence().toList())
        val sheets = parts.mapIndexed { i, fragment ->
            SecretPrint.Sheet(
                i + 1, parts.size, THRESHOLD, getString(R.string.app_name), VERSION,
                SecretPrint.phone(), made, uids, fingerprint(key), fragment,
                SecretSheets.correction(fragment),
            )
        }
        val printer = getSystemService(PRINT_SERVICE) as PrintManager
        printer.print(
            getString(R.string.qrkey_pdf_title),
            SecretPrint(this, sheets) { runOnUiThread { askPrinted(key) } },
            PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(),
        )
    }

    /** Once the print job is done with, ask whether the sheets came out whole. */
    private fun askPrinted(key: PGPSecretKeyRing) {
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setMessage(R.string.qrkey_print_confirm)
            .setPositiveButton(R.string.btn_yes) { _, _ -> show(DONE) }
            .setNegativeButton(R.string.btn_no) { _, _ -> printFailed(key) }
            .setCancelable(false)
            .show()
    }

    /**
     * Printing again cuts the key afresh: the new sheets do not mix with those of a failed try,
     * which are worth nothing once the new ones are kept.
     */
    private fun printFailed(key: PGPSecretKeyRing) {
        add(Journey.alert(this, getText(R.string.qrkey_print_failed), AlertLine.Alert.ERROR))
        add(Journey.paragraph(this, getText(R.string.qrkey_reprint_warning)))
        add(Buttons.plain(this, getString(R.string.btn_retry)) {
            val secret = GenKey.export(key)
            // The same key cut before, so it fits the sheets as it did then.
            val fresh = try {
                SecretSheets.fragments(secret)
            } finally {
                secret.fill(0)
            }
            fragments = fresh
            askPrint(key, fresh)
        })
        scroller?.post { scroller?.fullScroll(View.FOCUS_DOWN) }
    }

    // --- 5. done ---------------------------------------------------------------

    private fun drawDone() {
        // The sheets are printed: nothing of the secret stays here.
        ring = null
        fragments = null
        madeFor = null
        add(Journey.heading(this, R.string.qrkey_step_done))
        add(Journey.alert(this, getText(R.string.qrkey_done), AlertLine.Alert.SUCCESS))
        add(Buttons.row(
            this,
            Buttons.plain(this, getString(R.string.btn_home)) {
                Menus.go(this, HomeActivity::class.java)
                finish()
            },
            Buttons.plain(this, getString(R.string.btn_to_token)) {
                startActivity(Intent(this, ToTokenActivity::class.java))
                finish()
            },
        ))
    }

    private fun fingerprint(key: PGPSecretKeyRing): String =
        key.publicKey.fingerprint.joinToString("") { "%02X".format(it) }

    // --- lifecycle & menu ------------------------------------------------------

    override fun onRequestPermissionsResult(request: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(request, permissions, results)
        if (request != U5Make.LOCATION_REQUEST) return
        // An empty result, as from an interrupted request, is taken as a refusal.
        if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) maker?.locate() else maker?.refused()
    }

    override fun onResume() {
        super.onResume()
        Swipes.hint(this)
        Nfc.listen(this, this)
    }

    override fun onPause() {
        super.onPause()
        Nfc.stop(this)
        // A location still awaited is given up; the button comes back.
        maker?.forget()
    }

    override fun onDestroy() {
        super.onDestroy()
        ring = null
        fragments = null
    }

    /** Nothing here talks to a card: a card shown goes to the token screen. */
    override fun onTagDiscovered(tag: Tag) = Nfc.handOver(this, tag)

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Menus.build(this, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        Menus.select(this, item) || super.onOptionsItemSelected(item)

    private companion object {
        /** One caption per step, in order. */
        val STEPS = listOf(
            R.string.qrkey_step_readme, R.string.qrkey_step_entity, R.string.qrkey_step_mail,
            R.string.qrkey_step_print, R.string.qrkey_step_done,
        )
        const val README = 0
        const val ENTITY = 1
        const val MAIL = 2
        const val PRINT = 3
        const val DONE = 4

        /** Sheets needed to bring the key back, as [SecretSheets.fragments] cuts them by default. */
        const val THRESHOLD = 3

        /** The version printed on the sheets, the one About names. */
        const val VERSION = "1.3.1"
    }
}
