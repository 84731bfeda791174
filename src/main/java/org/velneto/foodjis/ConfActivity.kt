/*
 * Builds a settings screen as one vertical column of headings, notes, buttons, switches and
 * dialogs inside a ScrollView, and rebuilds the whole column from scratch in draw(). Each control
 * writes straight into Settings or the token and PIN caches, and most then call draw() again so
 * the labels show the new values. draw() also stores a snapshot of state(), and onResume compares
 * that snapshot with a fresh one to decide whether to rebuild after another screen has changed
 * something. Headings are recorded by their string resource id, so an intent extra can scroll to
 * one section once the first layout is done. Touches go to a swipe handler before the views, and
 * NFC reader mode is on only between onResume and onPause.
 */
package org.velneto.foodjis

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.velneto.foodjis.pgpid.AutoExpire
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.Keep
import org.velneto.foodjis.pgpid.Keyserver
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.pgpid.TokenCache

/** The settings screen. */
class ConfActivity : Activity(), NfcAdapter.ReaderCallback {

    /**
     * Lazy, so the Settings object is not built until the Activity has a Context to give it.
     */
    private val settings by lazy { Settings(this) }
    /**
     * Token cache kept under a "tokens" directory in the app's private files directory.
     */
    private val cache by lazy { TokenCache(File(filesDir, "tokens")) }

    /** heading resource -> its view, so a link from another screen can scroll to it. */
    private val headings = mutableMapOf<Int, View>()
    private lateinit var column: LinearLayout
    private var scroller: ScrollView? = null

    /**
     * Given two predicates: whether the scroller is at its top, and whether it cannot scroll
     * further down. With no scroller, the first is true and the second is false.
     */
    private val swipes by lazy {
        Swipes.descending(this,
            { (contentScroller()?.scrollY ?: 0) == 0 },
            { contentScroller()?.let { !it.canScrollVertically(1) } ?: false })
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        title = getString(R.string.conf_title)
        Swipes.hint(this)
        val pad = resources.getDimensionPixelSize(R.dimen.page_padding)
        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        scroller = ScrollView(this).apply { addView(column) }
        setContentView(Footer.under(this, scroller!!))
        draw()
        // A link from another screen names a section; bring it into view.
        val section = intent?.getIntExtra(EXTRA_SECTION, 0) ?: 0
        // Resource ids are never 0, so the default extra value finds no heading and nothing
        // scrolls.
        val anchor = headings[section]
        // Posted so the scroll runs after layout; before that the heading's top would still be 0.
        if (anchor != null) scroller?.post { scroller?.scrollTo(0, anchor.top) }
    }

    /** Everything whose change should repaint: the anchor, the tokens, Tap ours, a pending undo and a held PIN. */
    private fun state() = listOf(settings.anchor, cache.list(), Taps.ours(this), settings.creditsUndo?.at, PinCache.holdsAnything())
    /**
     * Snapshot from the last draw(); null until the first draw in onCreate.
     */
    private var drawnFrom: Any? = null

    private fun draw() {
        drawnFrom = state()
        // Every row is thrown away and rebuilt, so any view-local state such as a scroll inside a
        // child is not kept across redraws.
        column.removeAllViews()

        heading(R.string.conf_language)
        value(getString(R.string.language_name))
        note(R.string.conf_language_note)
        // The system per-app language screen exists only from API 33, so older devices get the
        // name and note but no button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            action(R.string.conf_language_change) {
                startActivity(Intent(android.provider.Settings.ACTION_APP_LOCALE_SETTINGS)
                    .setData(Uri.fromParts("package", packageName, null)))
            }
        }

        heading(R.string.conf_keyservers)
        value(settings.keyservers.joinToString("\n"))
        // The note is formatted with the server limit, so the text and the cap checked in
        // editKeyservers stay in step.
        note(getString(R.string.conf_keyservers_note, Keyserver.MAX_SERVERS))
        action(R.string.conf_edit) { editKeyservers() }

        receiveRow()

        heading(R.string.conf_pin)
        note(R.string.conf_pin_note)
        pinRow()

        heading(R.string.conf_tokens)
        tokens()

        heading(R.string.conf_credits)
        note(R.string.conf_credits_note)
        // Export and import need an anchor, so the buttons stay disabled and this note explains
        // why.
        if (settings.anchor == null)
            note(R.string.conf_credits_needs_anchor)
        creditsRow()

        if (Taps.byDomain) {
            heading(R.string.conf_tap)
            val ours = Taps.ours(this)
            note(R.string.conf_tap_note)
            action(if (ours) R.string.conf_tap_change else R.string.conf_tap_choose) {
                startActivity(Taps.door(this))
            }
        }

        heading(R.string.conf_ssh)
        val usable = settings.anchor != null
        // The switch shows on only when there is an anchor and the agent is on, and it cannot be
        // touched without an anchor.
        switch(R.string.conf_ssh_switch, usable && sshAgentOn(), usable) { setSshAgent(it) }
        if (!usable)
            note(R.string.conf_credits_needs_anchor)
        action(R.string.conf_learn_more) {
            startActivity(Intent(this, SshActivity::class.java))
        }

        heading(R.string.conf_persist)
        switch(R.string.conf_persist_switch, settings.persistent) {
            settings.persistent = it
            // Called after the new value is stored, in this order, each time the switch is
            // flipped.
            RefreshJob.ensure(this)
            PinKeeper.sync(this)
        }
        note(R.string.conf_persist_note)

        heading(R.string.conf_keep)
        note(R.string.conf_keep_note)
        // Each keep choice redraws, so the row label picks up the new value.
        keepRow(R.string.conf_keep_usable, settings.keepUsable) {
            settings.keepUsable = it
            draw()
        }
        keepRow(R.string.conf_keep_unusable, settings.keepUnusable) {
            settings.keepUnusable = it
            draw()
        }

        heading(R.string.conf_autoexpire)
        note(R.string.conf_autoexpire_note)
        autoExpireRow()
    }

    /** Buttons to export and import credits, enabled once there is an anchor, and an undo if one is pending. */
    private fun creditsRow() {
        val ready = settings.anchor != null

        column.addView(Buttons.row(this,
            Buttons.plain(this, getString(R.string.conf_credits_export)) {
                CreditsActivity.open(this, "export")
            }.apply { isEnabled = ready },
            Buttons.plain(this, getString(R.string.conf_credits_import)) {
                CreditsActivity.open(this, "import")
            }.apply { isEnabled = ready }))

        // Nothing more to show unless an undo is pending.
        val undo = settings.creditsUndo ?: return
        action(R.string.conf_credits_undo, getString(R.string.conf_credits_undo,
            DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT).format(Date(undo.at)), undo.label)) {
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.conf_credits_undo_ask, undo.count,
                    undo.label))
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val undone = settings.undoCredits()
                    Toast.makeText(this,
                        getString(R.string.credits_undone, undone), Toast.LENGTH_LONG).show()
                    draw()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    /** Known tokens, sorted by fingerprint; marking one as mine makes it the anchor. */
    private fun tokens() {
        val tokens = cache.list().sortedWith(
            compareBy({ it.fingerprint ?: "\uFFFF" }, { it.card ?: it.id })
        )
        if (tokens.isEmpty()) { note(R.string.conf_tokens_none); return }
        note(R.string.conf_tokens_note)

        tokens.forEachIndexed { i, token ->
            val mine = token.fingerprint != null && token.fingerprint == settings.anchor
            if (i > 0) column.addView(hairline())

            column.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(valueView(token.card ?: token.id),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(RadioButton(context).apply {
                    text = getString(R.string.conf_token_mine)
                    textSize = 14f
                    isChecked = mine
                    // A token without a certificate cannot become the anchor, so its button is
                    // disabled.
                    isEnabled = token.fingerprint != null
                    setOnClickListener {
                        token.fingerprint?.let { settings.anchor = it }
                        draw()
                    }
                })
            })

            detail(token.eid ?: token.email ?: getString(R.string.conf_tokens_unread))
            // One unbroken line, shrunk to fit rather than wrapped.
            detail(token.fingerprint?.let { "0x$it" }
                ?: getString(R.string.conf_tokens_no_cert), mono = true, fit = true)
            column.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(detailView(getString(R.string.conf_tokens_seen, date(token.seen))),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(Buttons.compact(context, getString(R.string.conf_token_forget)) {
                    cache.forget(token.id)
                    // Clear the anchor once no remaining token carries its fingerprint.
                    if (mine && cache.list().none { it.fingerprint == token.fingerprint })
                        settings.anchor = null
                    draw()
                })
            })
        }
    }

    private fun hairline(): View = View(this).apply {
        setBackgroundColor(getColor(R.color.base_300))
        // One pixel high, with a 6 dp margin above and below; at density 2.0 that is 12 px each.
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 1
        ).apply { topMargin = (6 * resources.displayMetrics.density).toInt(); bottomMargin = topMargin }
    }

    private fun autoExpireRow() {
        val options = AutoExpire.entries
        val labels = options.map { KeepWords.autoExpire(this, it) }
        val current = settings.autoExpire
        action(R.string.conf_autoexpire,
            "${getString(R.string.conf_autoexpire)} — ${labels[options.indexOf(current)]}") {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.conf_autoexpire))
                .setSingleChoiceItems(labels.toTypedArray(), options.indexOf(current)) { dialog, which ->
                    settings.autoExpire = options[which]
                    // The in-memory default is changed as well as the stored setting, so it does
                    // not have to be read back from Settings.
                    Cert.defaultLent = options[which]
                    dialog.dismiss()
                    draw()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    private fun detail(text: String, mono: Boolean = false, fit: Boolean = false) {
        // Fit text takes the full width, so the layout listener measures against the column width
        // and not against the text's own width.
        val lp = LinearLayout.LayoutParams(
            if (fit) LinearLayout.LayoutParams.MATCH_PARENT
            else LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        column.addView(detailView(text, mono, fit), lp)
    }

    private fun detailView(text: String, mono: Boolean = false, fit: Boolean = false) =
        TextView(this).apply {
            this.text = text
            textSize = 13f
            setTextColor(getColor(R.color.base_content_muted))
            if (mono) typeface = Typeface.MONOSPACE
            // A single line whose text size shrinks until it fits the width.
            if (fit) {
                setSingleLine(true)
                addOnLayoutChangeListener { v, left, _, right, _, _, _, _, _ ->
                    val tv = v as TextView
                    val avail = right - left - tv.paddingStart - tv.paddingEnd
                    // Shrink in proportion: with a 40 px size, 300 px free and 400 px needed, the
                    // new size is floor(40 × 300 / 400) = 30 px. The new size causes another
                    // layout, where the text now fits and nothing changes.
                    val needed = tv.paint.measureText(tv.text.toString())
                    if (avail > 0 && needed > avail) {
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            kotlin.math.floor(tv.textSize * avail / needed))
                    }
                }
            }
            // 16 dp left indent, converted to pixels with the screen density.
            setPadding((16 * resources.displayMetrics.density).toInt(), 0, 0, 0)
        }

    private fun date(seconds: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(seconds * 1000L))

    /** One keyserver per line. */
    private fun editKeyservers() {
        val edit = EditText(this).apply {
            setText(settings.keyservers.joinToString("\n"))
            hint = "hkps://keys.example.org"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            isSingleLine = false
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.conf_keyservers))
            .setView(edit)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val typed = edit.text.toString().split('\n')
                // Lines that Keyserver cannot read are listed in a toast and left out of what is
                // stored.
                Keyserver.unreadable(typed).takeIf { it.isNotEmpty() }?.let {
                    Toast.makeText(this,
                        getString(R.string.conf_keyservers_unreadable, it.joinToString(", ")),
                        Toast.LENGTH_LONG).show()
                }
                // Each line is turned into its canonical form and duplicates are removed after
                // that, so two spellings of one server count once.
                val kept = typed.mapNotNull { Keyserver.canonical(it) }.distinct()
                // When the list is over the limit the user is warned.
                if (kept.size > Keyserver.MAX_SERVERS)
                    Toast.makeText(this,
                        getString(R.string.conf_keyservers_too_many, Keyserver.MAX_SERVERS),
                        Toast.LENGTH_LONG).show()
                settings.keyservers = kept
                draw()
            }
            .setNeutralButton(R.string.conf_defaults) { _, _ ->
                settings.keyservers = emptyList()
                draw()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Whether to ask before receiving from keyservers only the first time or every time. */
    private fun receiveRow() {
        note(R.string.conf_keyservers_receive)
        RadioGroup(this).apply {
            orientation = LinearLayout.VERTICAL
            listOf(false to R.string.conf_keyservers_first,
                   true to R.string.conf_keyservers_every).forEach { (value, label) ->
                addView(RadioButton(context).apply {
                    // RadioGroup tracks the checked button by view id, so each button needs its
                    // own id for the two choices to exclude each other.
                    id = View.generateViewId()
                    text = getString(label)
                    isChecked = settings.askEvery == value
                    // Stored at once, with no redraw, because the group already shows the new
                    // choice.
                    setOnClickListener { settings.askEvery = value }
                })
            }
        }.also(column::addView)
    }

    private fun pinRow() {
        val levels = PinCache.Hold.entries
        val current = settings.pinHold
        action(R.string.conf_pin, "${getString(R.string.conf_pin)} — ${holdLabel(current)}") {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.conf_pin))
                .setSingleChoiceItems(levels.map(::holdLabel).toTypedArray(), levels.indexOf(current)) { dialog, which ->
                    dialog.dismiss()
                    settings.pinHold = levels[which]
                    draw()
                }
                .show()
        }
        // Shown only while the cache holds a PIN; draw() then hides it, and holdsAnything() in
        // state() covers changes made elsewhere.
        if (PinCache.holdsAnything()) action(R.string.conf_pin_forget) { PinCache.forget(); draw() }
    }

    private fun holdLabel(hold: PinCache.Hold) = PinNote.holdLabel(this, hold)

    private fun keepRow(label: Int, current: Keep, choose: (Keep) -> Unit) {
        action(label, "${getString(label)} — ${keepLabel(current)}") {
            val all = Keep.entries
            AlertDialog.Builder(this)
                .setTitle(getString(label))
                .setSingleChoiceItems(all.map(::keepLabel).toTypedArray(), all.indexOf(current)) { dialog, which ->
                    dialog.dismiss(); choose(all[which])
                }.show()
        }
    }

    private fun keepLabel(keep: Keep) = KeepWords.keep(this, keep)

    private fun sshAgentOn(): Boolean = SshKeys.agentOn(this)

    private fun setSshAgent(on: Boolean) {
        settings.sshAgent = on
        if (on) SshAgentServer.ensure(this)
        else SshAgentServer.stop()
    }

    /**
     * Every switch is enabled by default; the SSH switch passes enabled = false when there is no
     * anchor.
     */
    private fun switch(label: Int, on: Boolean, enabled: Boolean = true, choose: (Boolean) -> Unit) {
        val s = Switch(this)
        s.text = getString(label)
        s.isChecked = on
        s.isEnabled = enabled
        // Thumb and track tinted by state: brand colour when on, grey when off.
        val checked = intArrayOf(android.R.attr.state_checked)
        val unchecked = intArrayOf()
        val orange = getColor(R.color.brand_secondary)
        // Fixed light grey used for the thumb when off.
        val grey = 0xFFF1F1F1.toInt()
        s.thumbTintList = ColorStateList(
            arrayOf(checked, unchecked), intArrayOf(orange, grey))
        s.trackTintList = ColorStateList(
            arrayOf(checked, unchecked),
            intArrayOf((orange and 0x00FFFFFF) or 0x80000000.toInt(), 0x42000000))
        // A click listener, not a checked-change listener, so setting isChecked above does not
        // call choose. By the time it runs, the click has already toggled isChecked.
        s.setOnClickListener { choose(s.isChecked) }
        column.addView(s)
    }

    /**
     * Each redraw puts new views into headings under the same keys, so links always scroll to the
     * current views.
     */
    private fun heading(label: Int) { val v = Prose.heading(this, getString(label));headings[label] = v;column.addView(v) }
    private fun value(text: String) = column.addView(valueView(text))

    private fun valueView(text: String) = Prose.value(this, text)

    private fun note(label: Int) = note(getString(label))
    private fun note(said: String) = column.addView(Prose.note(this, said))

    private fun action(label: Int, text: String = getString(label), act: () -> Unit) =
        column.addView(Buttons.plain(this, text, act))

    private fun contentScroller() = scroller

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // A gesture the swipe handler takes is consumed and never reaches the views.
        if (swipes.feed(event)) return true
        return super.dispatchTouchEvent(event)
    }

    override fun onTagDiscovered(tag: Tag) {
        // Tags found in reader mode are passed on unchanged.
        Nfc.handOver(this, tag)
    }

    override fun onRestart() {
        super.onRestart()
        // Coming back from a stopped state starts at the top instead of the old scroll position.
        scroller?.scrollTo(0, 0)
    }

    override fun onResume() {
        super.onResume()
        // Redraw whenever anything has moved since the last draw.
        if (drawnFrom != null && drawnFrom != state()) draw()
        // Reader mode is turned on here and off in onPause, so it is active only while this screen
        // is in the foreground.
        Nfc.listen(this, this)
    }

    override fun onPause() { super.onPause(); Nfc.stop(this) }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Menus.build(this, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        Menus.select(this, item) || super.onOptionsItemSelected(item)

    companion object {
        /** Extra: a heading resource id, to scroll into view on open. */
        const val EXTRA_SECTION = "section"
    }
}
