/*
 * Shows the journal's lines as monospaced, tone-coloured, selectable rows in a scrolling column,
 * with buttons to copy or clear them. draw rebuilds the whole page, while refresh appends only the
 * lines after the last one rendered, which `shown` holds. Journal.watcher is installed in onResume
 * to post refreshes and removed in onPause, so updates only arrive while the activity is in front.
 * Touch events pass through a pull-down swipe watcher before the views see them. NFC tags and the
 * menu are handed to shared helpers.
 */
package org.velneto.foodjis

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Typeface
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateFormat
import android.text.style.LeadingMarginSpan
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.Date
import org.velneto.foodjis.pgpid.Journal

/**
 * The running journal: a plain, scrollable, timestamped log of online actions, with whatever
 * failed spelled out.
 */
class JournalActivity : Activity(), NfcAdapter.ReaderCallback {

    private lateinit var column: LinearLayout
    private var scroller: ScrollView? = null
    private var list: LinearLayout? = null
    /**
     * The last Journal.Line rendered. refresh finds it in the log by reference to know where new
     * lines begin. It is null right after draw, and stays null while the journal is empty.
     */
    private var shown: Journal.Line? = null

    /** Set while a refresh is posted, so a burst of journal lines causes a single refresh. */
    @Volatile
    private var queued = false

    private val swipes: Swipes.Watcher by lazy {
        // The condition is true when the scroller is at its top, or when no scroller exists yet.
        Swipes.pullDown(this) { (scroller?.scrollY ?: 0) == 0 }
    }

    /**
     * When the swipe watcher consumes an event, the views never receive it.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean =
        swipes.feed(event) || super.dispatchTouchEvent(event)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        title = getString(R.string.journal_title)
        val pad = resources.getDimensionPixelSize(R.dimen.page_padding)
        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        scroller = ScrollView(this).apply { addView(column) }
        setContentView(scroller)
        draw()
    }

    private fun draw() {
        column.removeAllViews()
        // Resetting these means that with an empty journal, refresh finds no list and calls draw
        // again, so the first line to arrive builds the full page.
        list = null
        shown = null
        val lines = Journal.lines()
        column.addView(TextView(this).apply {
            text = getString(if (lines.isEmpty()) R.string.journal_empty else R.string.journal_note)
            textSize = 13f
            setTextColor(getColor(R.color.base_content_muted))
        })
        // With no lines, no list, rules or buttons are added.
        if (lines.isEmpty()) return
        column.addView(FicheView.rule(this))

        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(list)
        append(lines)

        column.addView(FicheView.rule(this))
        column.addView(Buttons.row(this,
            Buttons.plain(this, getString(R.string.journal_copy)) { copy() },
            Buttons.danger(this, getString(R.string.journal_clear)) {
                Journal.clear()
                draw()
            },
        ))
        // The scroll is posted so it runs after layout has measured the new rows.
        scroller?.post { scroller?.fullScroll(View.FOCUS_DOWN) }
    }

    private fun append(lines: List<Journal.Line>) {
        val into = list ?: return
        val timeFormat = if (DateFormat.is24HourFormat(this)) "HH:mm:ss" else "h:mm:ss a"
        // After the timestamp; a wrapped line hangs under the message, not the time.
        val indent = (74 * resources.displayMetrics.density).toInt()
        lines.forEach { line ->
            into.addView(TextView(this).apply {
                val stamp = DateFormat.format(timeFormat, Date(line.at))
                text = SpannableString("$stamp  ${line.text(context)}").apply {
                    // The first line gets no margin and each wrapped line gets indent pixels. At
                    // density 2.0 that is 148 px.
                    setSpan(LeadingMarginSpan.Standard(0, indent), 0, length,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                }
                textSize = 12f
                typeface = Typeface.MONOSPACE
                setTextColor(getColor(ink(line.tone)))
                setTextIsSelectable(true)
            })
        }
        // This is only updated when lines is non-empty, so an empty append keeps the previous
        // marker.
        lines.lastOrNull()?.let { shown = it }
    }

    /** The log only ever grows at its end, so a redraw appends what's past the line we last
     *  rendered instead of re-reading and re-inflating the whole run. */
    private fun refresh() {
        // The flag is cleared first, so a line logged while this refresh runs queues another one.
        queued = false
        val lines = Journal.lines()
        val last = shown
        // For example, if shown is lines[4] of 7, from is 4 and rows 5 and 6 are appended. When
        // nothing was shown, from is -1 and every line is appended.
        val from = if (last == null) -1 else lines.indexOfLast { it === last }
        // Follow new lines only if the view was already scrolled to the bottom.
        val wasAtBottom = scroller?.canScrollVertically(1)?.not() ?: true
        // If the marker is no longer in the log, for instance after Journal.clear, the whole page
        // is redrawn.
        if (list == null || (last != null && from < 0)) {
            draw()
            return
        }
        // wasAtBottom is read before this append, because the new rows alone would make the view
        // scrollable again.
        append(lines.subList(from + 1, lines.size))
        if (wasAtBottom) scroller?.post { scroller?.fullScroll(View.FOCUS_DOWN) }
    }

    private fun ink(tone: Journal.Tone) = when (tone) {
        Journal.Tone.ASKED -> R.color.journal_asked
        Journal.Tone.SAID -> R.color.journal_said
        Journal.Tone.DONE -> R.color.journal_done
        Journal.Tone.WARNED -> R.color.journal_warned
        Journal.Tone.FAILED -> R.color.journal_failed
    }

    /** Everything shown, timestamped - paste it into a bug report or an archive. */
    private fun copy() {
        // The copied text uses a fixed 24-hour date and time whatever the device setting, and adds
        // the lowercase tone name, as in "[failed]".
        val text = Journal.lines().joinToString("\n") { line ->
            val stamp = DateFormat.format("yyyy-MM-dd HH:mm:ss", Date(line.at))
            "$stamp [${line.tone.name.lowercase()}] ${line.text(this)}"
        }
        getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText(getString(R.string.journal_title), text))
        Toast.makeText(this, R.string.journal_copied, Toast.LENGTH_SHORT).show()
    }

    override fun onResume() {
        super.onResume()
        Swipes.hint(this)
        Nfc.listen(this, this)
        // A line can arrive from a worker thread; queue at most one refresh at a time.
        Journal.watcher = {
            if (!queued) {
                queued = true
                runOnUiThread { refresh() }
            }
        }
        // This catches up on lines logged while the activity was paused.
        refresh()
    }

    override fun onPause() {
        super.onPause()
        Nfc.stop(this)
        // With the watcher removed, no refresh is posted to a paused activity.
        Journal.watcher = null
    }

    override fun onTagDiscovered(tag: Tag) {
        Nfc.handOver(this, tag)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Menus.build(this, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        Menus.select(this, item) || super.onOptionsItemSelected(item)
}
