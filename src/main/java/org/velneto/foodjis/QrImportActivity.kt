package org.velneto.foodjis

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import java.io.File

import org.velneto.foodjis.pgpid.CertGet
import org.velneto.foodjis.pgpid.CertStore
import org.velneto.foodjis.pgpid.Journal
import org.velneto.foodjis.pgpid.QrImport

/**
 * Scans QR codes with the camera and imports the certificates they point to.
 * On a phone with no camera the screen says so.
 */
class QrImportActivity : Activity(), NfcAdapter.ReaderCallback {

    /**
     * Set in onCreate; the swipe checks below test it before use, because touches may arrive
     * before the page exists.
     */
    private lateinit var status: AlertLine
    private lateinit var scroll: ScrollView

    /** Swipes count only when the page is scrolled to its top or bottom. */
    private val swipes by lazy {
        // Until the scroll view exists the page counts as at its top but never at its bottom.
        Swipes.descending(
            this,
            { !::scroll.isInitialized || scroll.scrollY == 0 },
            { ::scroll.isInitialized && !scroll.canScrollVertically(1) },
        )
    }

    private var camera: QrCamera? = null
    private val store by lazy { CertStore(File(filesDir, "certs")) }

    /** Whether a fetch is under way; further codes are ignored meanwhile. */
    private var following = false

    /** Whether the screen is in front, from onResume to onPause. */
    private var front = false

    /** The last code that led nowhere; it is not tried again. */
    private var refused: String? = null

    /**
     * A touch taken as a swipe is not passed on to the views.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean =
        swipes.feed(event) || super.dispatchTouchEvent(event)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        title = getString(R.string.qrimport_title)
        Swipes.hint(this)
        val padding = resources.getDimensionPixelSize(R.dimen.page_padding)
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }

        scroll = ScrollView(this).apply { addView(page) }
        setContentView(Footer.under(this, scroll, Footer.door(this, getString(R.string.contacts_title)) { Swipes.toContacts(this) }))

        page.addView(Journey.paragraph(this, getString(R.string.qrimport_hint), true))
        status = AlertLine(this)

        // The camera is made even when none is available, so the lifecycle calls below work the
        // same either way.
        camera = QrCamera(this, ::onCode)
        val view = camera!!
        // The lamp starts off.
        view.light(false)

        if (!view.available) {
            page.addView(status)
            status.alert(getString(R.string.totoken_no_camera), AlertLine.Alert.WARNING)
            return
        }

        page.addView(
            view.apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    topMargin = Journey.dp(view.context, 12)
                    gravity = Gravity.CENTER_HORIZONTAL
                }
            },
        )
        page.addView(status)

        // Declared before it is set so the click handler can relabel its own button.
        lateinit var lamp: Button
        lamp = Buttons.plain(this, lampLabel(view)) {
            view.light(!view.lit)
            lamp.text = lampLabel(view)
        }
        page.addView(
            Buttons.row(
                this,
                lamp,
                Buttons.plain(this, getString(R.string.btn_cancel)) { Swipes.leave(this) },
            ).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = Journey.dp(context, 12) }
            },
        )
    }

    private fun lampLabel(view: QrCamera) =
        getString(if (view.lit) R.string.totoken_lamp_off else R.string.totoken_lamp_on)

    override fun onResume() {
        super.onResume()
        front = true
        Nfc.listen(this, this)
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // While a fetch is under way the camera stays off, even if the screen comes back to
            // the front.
            if (!following) camera?.start()
        } else if (!asked) {
            // Asks only once per activity.
            asked = true
            // The permission dialog pauses and resumes the activity, so without the flag a refusal
            // would be asked again at once.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST)
        }
    }

    override fun onPause() {
        super.onPause()
        front = false
        camera?.stop()
        Nfc.stop(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        camera?.release()
    }

    /** A tag that shows up is handed over to the NFC handling. */
    override fun onTagDiscovered(tag: Tag) = Nfc.handOver(this, tag)

    /** Whether this screen has already asked, for the lifetime of the activity. */
    private var asked = false

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Menus.build(this, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        Menus.select(this, item) || super.onOptionsItemSelected(item)

    override fun onRequestPermissionsResult(
        request: Int,
        permissions: Array<out String>,
        results: IntArray,
    ) {
        super.onRequestPermissionsResult(request, permissions, results)
        if (request != CAMERA_REQUEST) return
        // An empty result, as from an interrupted request, is taken as a refusal.
        if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) camera?.start()
        else status.alert(getString(R.string.totoken_camera_refused), AlertLine.Alert.WARNING)
    }

    /**
     * A code was scanned; fetch the certificates it points to. Never twice at once
     * and never again for the last code that led nowhere.
     */
    private fun onCode(code: QrRead.Code) {
        // Only the last refused code is skipped; once another is refused, the earlier one is tried
        // again.
        if (following || code.text == refused) return
        val found = QrImport.read(code.text, code.bytes)
        // A code read as a secret is refused like one that leads nowhere; nothing is fetched.
        if (found == null || found == QrImport.Found.Secret) {
            refused = code.text
            val why = if (found == null) R.string.qrimport_nowhere else R.string.qrimport_secret
            status.alert(getString(why), AlertLine.Alert.WARNING)
            return
        }
        // Set before the thread starts so codes scanned meanwhile return at the check above.
        following = true
        camera?.stop()
        status.alert(getString(R.string.qrimport_fetching), AlertLine.Alert.INFO)
        Journal.asked(R.string.journal_action, getString(R.string.qrimport_title))

        // Off the UI thread, because fetching goes over the network.
        Thread {
            val keyserver = Settings(this).keyserver()
            // A failed fetch counts the same as one that stored nothing.
            val stored = runCatching {
                QrImport.bring(found, CertGet(store, keyserver), keyserver::fetchUrl)
            }.getOrDefault(emptyList())
            runOnUiThread {
                // The user may have left while the fetch ran; then nothing is shown or started.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (stored.isEmpty()) {
                    val why = getString(R.string.qrimport_none)
                    Journal.warned(R.string.journal_result, why)
                    status.alert(why, AlertLine.Alert.WARNING)
                    // Refusing the code keeps the restarted camera from fetching it again straight
                    // away. A screen left meanwhile restarts it when it resumes.
                    refused = code.text
                    following = false
                    if (front) camera?.start()
                    return@runOnUiThread
                }
                // The count is both the plural selector and the number shown.
                val said = resources.getQuantityString(
                    R.plurals.contacts_imported, stored.size, stored.size,
                )
                Journal.done(R.string.journal_result, said)
                Toast.makeText(this, said, Toast.LENGTH_LONG).show()
                // A single certificate is opened right away.
                if (stored.size == 1) {
                    startActivity(Intent(this, CertActivity::class.java)
                        .putExtra("fingerprint", stored.single()))
                }
                // The screen closes after any import, whether one certificate or several.
                finish()
            }
        }.start()
    }

    private companion object {
        /**
         * Must match the check in onRequestPermissionsResult; results for other codes are ignored.
         */
        const val CAMERA_REQUEST = 8
    }
}
