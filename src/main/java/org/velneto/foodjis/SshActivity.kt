/*
 * Builds a scrolling page of notes and buttons about the SSH agent: the served public keys with a
 * copy button, then either an install flow for the bundled deb or a way to get the package named
 * by TERMUX. draw fills one vertical column from scratch. redrawIfTermuxChanged clears and redraws
 * that column only when the package's presence differs from what the last draw recorded. It runs
 * on package broadcasts while the page is started and on every resume. NFC listening spans resume
 * to pause, and every touch reaches the pull-down gesture first.
 */
package org.velneto.foodjis

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

/**
 * The SSH agent page: why and how to use it, the keys it serves, and
 * installing sshwfoodjis into Termux.
 */
class SshActivity : Activity(), NfcAdapter.ReaderCallback {

    private val settings by lazy { Settings(this) }
    /**
     * Pulling down is allowed only at the top of the scroll; while scroller is still null the
     * elvis yields 0, which also counts as the top.
     */
    private val swipes by lazy { Swipes.pullDown(this) { scroller?.scrollY ?: 0 == 0 } }
    private var scroller: ScrollView? = null
    private lateinit var column: LinearLayout

    // Redraws the page when Termux is installed or removed while it is shown.
    private val packages = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Package broadcasts carry a package: URI, so the scheme-specific part is the bare
            // package name; changes to other apps are ignored.
            if (intent.data?.schemeSpecificPart == TERMUX) redrawIfTermuxChanged()
        }
    }

    /** Lets the pull-down gesture see touches before the views below do. */
    override fun dispatchTouchEvent(event: MotionEvent) =
        swipes.feed(event) || super.dispatchTouchEvent(event)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.conf_ssh)
        val px = resources.getDimensionPixelSize(R.dimen.page_padding)
        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px, px, px, px)
        }
        scroller = ScrollView(this).apply { addView(column) }
        setContentView(scroller)
        draw()
    }

    /**
     * Whether TERMUX was installed at the last draw; null until the first draw, so no stored value
     * can match before then.
     */
    private var termuxSeen: Boolean? = null

    /**
     * getPackageInfo throws when the package is not installed, so a successful call means it is
     * present.
     */
    private fun termuxHere() =
        runCatching { packageManager.getPackageInfo(TERMUX, 0) }.isSuccess

    private fun redrawIfTermuxChanged() {
        // Example: the page was drawn with TERMUX absent (termuxSeen false), the user installs it
        // and comes back, and onResume finds true, so the column is emptied and redrawn. Without
        // removeAllViews the second draw would append a duplicate page.
        if (termuxSeen == termuxHere()) return
        column.removeAllViews()
        draw()
    }

    override fun onStart() {
        super.onStart()
        registerReceiver(
            packages, IntentFilter().apply {
                addAction(android.content.Intent.ACTION_PACKAGE_ADDED)
                addAction(android.content.Intent.ACTION_PACKAGE_REMOVED)
                addDataScheme("package")
            },
        )
    }

    override fun onStop() {
        super.onStop()
        // unregisterReceiver throws if the receiver is not registered; runCatching discards that
        // instead of crashing.
        runCatching { unregisterReceiver(packages) }
    }

    private fun draw() {
        // Recorded before any view is added, so later comparisons refer to what this draw shows.
        termuxSeen = termuxHere()
        heading(R.string.conf_ssh_why)
        note(R.string.conf_ssh_why_note)

        heading(R.string.conf_ssh_how)
        note(R.string.conf_ssh_how_note)

        // The article, in French when the device's first locale is French.
        column.addView(
            FicheView.quietAction(this, getString(R.string.sshagent_article)) {
                // Only the first of the device's locales is checked, by its language code.
                val french = resources.configuration.locales[0]
                    .language == "fr"
                startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(if (french) ARTICLE_FR else ARTICLE_EN))
                )
            },
        )
        keyLine()

        heading(R.string.conf_ssh_termux)
        // Looked up again here for its versionName; null means absent and decides both the status
        // note and which button follows.
        val termux = runCatching { packageManager.getPackageInfo(TERMUX, 0) }.getOrNull()
        column.addView(
            Prose.note(
                this,
                if (termux != null) getString(R.string.conf_ssh_termux_here, termux.versionName ?: "?")
                else getString(R.string.conf_ssh_termux_absent),
            ),
        )
        note(R.string.conf_ssh_sshwfoodjis)
        // Only once there is a Termux to install it into.
        if (termux != null) {
            note(R.string.conf_ssh_install_intro)
            action(R.string.conf_ssh_install) { installInTermux() }
        } else {
            action(R.string.conf_ssh_install_termux) { getTermux() }
        }
    }

    /** Shows the served SSH public keys, with a button that copies them all. */
    private fun keyLine() {
        val keys = SshKeys.served(this)
        val lines = keys.map { it.line }
        // With no served keys, not even the heading note or the copy button is added.
        if (lines.isEmpty()) return
        note(if (lines.size == 1) R.string.sshagent_key else R.string.sshagent_keys)
        for (line in lines) value(line)
        val all = if (lines.size == 1) R.string.sshagent_copy else R.string.sshagent_copy_all
        action(all) {
            // All key lines go into one plain-text clip, joined by newlines.
            getSystemService(android.content.ClipboardManager::class.java)
                .setPrimaryClip(
                    android.content.ClipData.newPlainText(
                        "ssh-ed25519", lines.joinToString("\n"),
                    ),
                )
            Toast.makeText(this, R.string.sshagent_copied, Toast.LENGTH_SHORT).show()
        }
    }

    /** Opens Termux in a store app, or its F-Droid page when none answers. */
    private fun getTermux() {
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$TERMUX"))
        // startActivity throws when no app handles the market scheme; only then is the web page
        // opened.
        if (runCatching { startActivity(store) }.isFailure) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://f-droid.org/packages/$TERMUX/")))
        }
    }

    /** Copies the deb into the cache, puts its install line on the clipboard
     *  and shares the deb with Termux. */
    private fun installInTermux() {
        // Checked again at click time, since the package can be removed after the page was drawn.
        if (packageManager.getLaunchIntentForPackage(TERMUX) == null) {
            Toast.makeText(this, R.string.conf_ssh_no_termux, Toast.LENGTH_LONG).show()
            return
        }
        val dir = java.io.File(cacheDir, "termux").apply { mkdirs() }
        val file = java.io.File(dir, SSHWFOODJIS_DEB)
        // The asset is copied on every click, replacing any earlier copy in the cache.
        assets.open(SSHWFOODJIS_DEB).use { input -> file.outputStream().use { input.copyTo(it) } }
        // The authority must match a FileProvider declared for this app that exposes this cache
        // path, or getUriForFile throws.
        val uri = androidx.core.content.FileProvider
            .getUriForFile(this, "$packageName.cards", file)
        // The clipboard gets INSTALL_LINE, which expects the deb under ~/downloads.
        getSystemService(android.content.ClipboardManager::class.java).setPrimaryClip(
            android.content.ClipData.newPlainText(SSHWFOODJIS_DEB, INSTALL_LINE),
        )
        repeat(2) { Toast.makeText(this, R.string.conf_ssh_install_steps, Toast.LENGTH_LONG).show() }
        // The read grant lets the receiving app open the content URI without needing storage
        // permission.
        val share = Intent(Intent.ACTION_SEND)
            .setType("application/vnd.debian.binary-package")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Termux's file receiver first; any Termux activity taking the share otherwise.
        runCatching {
            // Intent(share) copies the base intent, so the fallback keeps only the package target,
            // without the class name that failed.
            startActivity(Intent(share).setClassName(TERMUX, "com.termux.app.TermuxFileReceiverActivity"))
        }.onFailure { startActivity(Intent(share).setPackage(TERMUX)) }
    }

    private fun heading(text: Int) = column.addView(Prose.heading(this, getString(text)))
    private fun note(text: Int) = column.addView(Prose.note(this, getString(text)))
    private fun value(text: String) = column.addView(Prose.value(this, text))
    private fun action(text: Int, onClick: () -> Unit) =
        column.addView(Buttons.plain(this, getString(text)) { onClick() })

    override fun onResume() {
        super.onResume()
        // Also catches installs or removals made while the page was stopped and the receiver was
        // not registered.
        redrawIfTermuxChanged()
        Swipes.hint(this)
        Nfc.listen(this, this)
    }
    override fun onPause() { super.onPause(); Nfc.stop(this) }
    override fun onTagDiscovered(tag: Tag) { Nfc.handOver(this, tag) }

    override fun onCreateOptionsMenu(menu: Menu): Boolean { Menus.build(this, menu); return true }
    override fun onOptionsItemSelected(item: MenuItem) =
        Menus.select(this, item) || super.onOptionsItemSelected(item)

    private companion object {
        const val TERMUX = "com.termux"
        const val SSHWFOODJIS_DEB = "sshwfoodjis_1.2.0_all.deb"
        // Built from SSHWFOODJIS_DEB, so the command always names the same file that
        // installInTermux copies and shares.
        const val INSTALL_LINE = "apt update && apt install ~/downloads/$SSHWFOODJIS_DEB"
        const val ARTICLE_EN = "https://project.example/blog/ssh-agent/"
        const val ARTICLE_FR = "https://project.example/fr/blog/ssh-agent/"
    }
}
