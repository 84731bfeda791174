package org.velneto.foodjis

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * What is new in each version: the bottom of the settings column, under About.
 *
 * The text ships as the asset [NEWS]. Blocks are separated by a blank line; the first line of a
 * block names the version, the lines after it say what changed.
 */
class ChangelogActivity : Activity(), NfcAdapter.ReaderCallback {

    /**
     * Set once in onCreate and null before that. Both swipe tests and onRestart allow for the
     * null.
     */
    private var scroller: ScrollView? = null

    // Leaving is allowed only once the scroller rests at its top or its bottom. Nothing lies
    // below this page, so a push-up at the bottom finds nothing to go to.
    private val swipes by lazy {
        Swipes.descending(this,
            { (scroller?.scrollY ?: 0) == 0 },
            { scroller?.let { !it.canScrollVertically(1) } ?: false })
    }

    // The gesture is caught for the whole window, before any child view sees the touch.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean =
        swipes.feed(event) || super.dispatchTouchEvent(event)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        title = getString(R.string.about_news)
        val pad = resources.getDimensionPixelSize(R.dimen.page_padding)
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        scroller = ScrollView(this).apply { addView(body) }
        // The last page of the column has no door.
        setContentView(scroller)

        // An unreadable asset leaves the page empty rather than failing it.
        val news = runCatching { assets.open(NEWS).bufferedReader().use { it.readText() } }.getOrDefault("")
        news.split(Regex("\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }.forEach { block ->
            val lines = block.lines()
            body.addView(Prose.heading(this, lines.first()))
            lines.drop(1).forEach { line ->
                body.addView(TextView(this).apply {
                    text = line
                    textSize = 15f
                })
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Coming back lands at the very top.
        scroller?.scrollTo(0, 0)
    }

    override fun onResume() {
        super.onResume()
        Swipes.hint(this)
        Nfc.listen(this, this)
    }

    override fun onPause() {
        super.onPause()
        Nfc.stop(this)
    }

    /** A tag found while listening is passed on, not read here. */
    override fun onTagDiscovered(tag: Tag) {
        Nfc.handOver(this, tag)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Menus.build(this, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        Menus.select(this, item) || super.onOptionsItemSelected(item)

    private companion object {
        /** The news, newest version first. */
        const val NEWS = "changelog.txt"
    }
}
