package org.velneto.foodjis

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import org.velneto.foodjis.pgpid.BizCard
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.CertStore
import org.velneto.foodjis.pgpid.Keyserver

/**
 * A certificate's business card: a QR code of its keyserver link, which another phone can scan to
 * fetch it, with the name, mail, EID and fingerprint written out below. The screen is made bright
 * while the card is shown.
 */
class CardActivity : Activity(), NfcAdapter.ReaderCallback {

    private var scroller: ScrollView? = null

    /** A pull-down counts only while the page is scrolled to the very top. */
    private val swipes: Swipes.Watcher by lazy {
        Swipes.pullDown(this) { (scroller?.scrollY ?: 0) == 0 }
    }

    /** Every touch reaches the swipe watcher first, and one it consumes never reaches the views. */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean =
        swipes.feed(event) || super.dispatchTouchEvent(event)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        title = getString(R.string.card_title)
        val pad = resources.getDimensionPixelSize(R.dimen.page_padding)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad, pad, pad)
        }
        scroller = ScrollView(this).apply { addView(box) }
        setContentView(scroller)

        val wanted = intent.getStringExtra(EXTRA_FINGERPRINT)
        // The keyring is read off the main thread.
        Thread {
            val settings = Settings(this)
            val ring = wanted?.let { CertStore(File(filesDir, "certs")).get(it) }
            // The same keyserver the shared vCard names.
            val card = ring?.let { BizCard.of(Cert.of(it), Keyserver.endpoint(settings.keyservers.first())) }
            // The code fills the width the page leaves.
            val side = resources.displayMetrics.widthPixels - 2 * pad
            val qr = card?.let { Qr.bitmap(it.url, side) }
            runOnUiThread {
                // The page may have been closed while the keyring was read.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (card == null) {
                    box.addView(TextView(this).apply { text = getString(R.string.cert_not_found) })
                } else {
                    show(box, card, qr)
                }
            }
        }.start()
    }

    /** The code, then the card in words. */
    private fun show(box: LinearLayout, card: BizCard.Card, qr: android.graphics.Bitmap?) {
        qr?.let {
            box.addView(ImageView(this).apply {
                // Modules stay sharp edged when the bitmap is scaled.
                setImageDrawable(BitmapDrawable(resources, it).apply { isFilterBitmap = false })
                adjustViewBounds = true
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ))
        }
        box.addView(line(card.name, 20f).apply { setTypeface(typeface, Typeface.BOLD) })
        card.email?.let { box.addView(line(it, 15f)) }
        card.eid?.let { box.addView(line(it, 13f).apply { typeface = Typeface.MONOSPACE }) }
        BizCard.fingerprintLines(card.fingerprint).forEach {
            box.addView(line(it, 13f).apply { typeface = Typeface.MONOSPACE })
        }
        box.addView(line(getString(R.string.card_brightness), 13f).apply {
            setTextColor(getColor(R.color.base_content_muted))
            setPadding(0, Buttons.dp(this@CardActivity, 16), 0, 0)
        })
    }

    private fun line(said: String, size: Float): TextView = TextView(this).apply {
        text = said
        textSize = size
        gravity = Gravity.CENTER_HORIZONTAL
        setTextIsSelectable(true)
    }

    /** Full brightness while shown, so the code scans easily. */
    private fun bright(on: Boolean) {
        window.attributes = window.attributes.apply {
            screenBrightness = if (on) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
                               else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
    }

    override fun onResume() {
        super.onResume()
        Swipes.hint(this)
        bright(true)
        Nfc.listen(this, this)
    }

    /** Gives the brightness back to the system as the page leaves the front. */
    override fun onPause() {
        super.onPause()
        bright(false)
        Nfc.stop(this)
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

    private companion object {
        /** Extra: the fingerprint of the certificate to show, as ShareCert passes it. */
        const val EXTRA_FINGERPRINT = "fingerprint"
    }
}
