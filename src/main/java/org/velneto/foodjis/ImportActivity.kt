package org.velneto.foodjis

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.velneto.foodjis.openpgp.Verify
import org.velneto.foodjis.pgpid.CertGet
import org.velneto.foodjis.pgpid.CertStore
import org.velneto.foodjis.pgpid.FileImport
import org.velneto.foodjis.pgpid.Journal
import org.velneto.foodjis.pgpid.Ownertrust

/**
 * Receives a file handed to foodjis from another app and imports the certificates it carries.
 * Messages are handed to PgpActivity, owner-trust notices to CreditsActivity.
 */
class ImportActivity : Activity() {

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // A viewed file arrives as the intent's data and a shared one as EXTRA_STREAM. With
        // neither, there is nothing to import.
        val uri = intent?.data ?: intent?.getParcelableExtra(Intent.EXTRA_STREAM)
        if (uri == null) { finish(); return }
        // Reading and keyserver fetches run off the main thread. Every outcome below ends by
        // finishing on the UI thread.
        Thread { bring(uri) }.start()
    }

    private fun bring(uri: Uri) {
        // A failure to open or read, or a null stream, counts as unreadable, and so does an empty
        // file.
        val bytes = runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        if (bytes == null || bytes.isEmpty()) { say(getString(R.string.import_unreadable)); return }

        Journal.asked(R.string.journal_action, getString(R.string.journal_import_file))
        val store = CertStore(File(filesDir, "certs"))
        val keyserver = Settings(this).keyserver()
        val certGet = CertGet(store, keyserver)
        when (val found = FileImport.of(bytes)) {
            is FileImport.Found.Certificates -> land(kept { certGet.importResponse(found.bytes) })
            is FileImport.Found.Card -> {
                // Inline keys need no network at all; the card's links are followed through the
                // keyserver only when no inline key could be imported.
                val fetched = found.inline.flatMap { kept { certGet.importResponse(it) } }
                // An empty inline result covers both no inline keys and inline keys that were all
                // refused.
                val links = if (fetched.isEmpty()) found.links.flatMap { link ->
                    Journal.said(R.string.journal_import_link, link)
                    // A link that fetches nothing is skipped, and the remaining links are still
                    // tried.
                    val card = keyserver.fetchUrl(link) ?: return@flatMap emptyList()
                    kept { certGet.importResponse(card) }
                } else emptyList()
                land(fetched + links)
            }
            FileImport.Found.Secret -> say(getString(R.string.import_secret))
            FileImport.Found.Neither -> say(getString(R.string.import_neither))
            FileImport.Found.Message ->
                // An owner-trust notice goes to CreditsActivity; any other message to PgpActivity.
                if (isOwnertrust(store, bytes)) credits(bytes) else message(uri, bytes)
        }
    }

    /** Whether [bytes] read and verify, against the stored certificates, to an Ownertrust
     *  notice. Any failure means: not one. */
    private fun isOwnertrust(store: CertStore, bytes: ByteArray): Boolean = runCatching {
        val out = ByteArrayOutputStream()
        Verify.read(ByteArrayInputStream(bytes), out, store.list())
        Ownertrust.parse(out.toString("UTF-8")) != null
    }.getOrDefault(false)

    /** Park a signed trust-notice on disk and open CreditsActivity in its import step. */
    private fun credits(bytes: ByteArray) {
        // The name is fixed, so each import overwrites the file parked by the one before.
        val file = File(cacheDir, "credits-import.gpg").apply { writeBytes(bytes) }
        runOnUiThread {
            startActivity(
                Intent(this, CreditsActivity::class.java)
                    .putExtra("org.velneto.foodjis.CREDITS_ACTION", "import")
                    .putExtra("org.velneto.foodjis.CREDITS_FILE", file.path),
            )
            finish()
        }
    }

    private fun message(uri: Uri, bytes: ByteArray) {
        // A message is parked on disk and opened in PgpActivity.
        val file = File(cacheDir, "message-open").apply { writeBytes(bytes) }
        runOnUiThread {
            startActivity(
                Intent(this, PgpActivity::class.java)
                    .putExtra("org.velneto.foodjis.PGP_FILE", file.path)
                    .putExtra("org.velneto.foodjis.PGP_NAME", uri.lastPathSegment?.substringAfterLast('/') ?: "message"),
            )
            finish()
        }
    }

    /** Runs one import; a failure is journaled and counts as no certificates imported. */
    private fun kept(fetch: () -> List<String>): List<String> = try {
        fetch()
    } catch (e: Throwable) {
        Journal.failed(R.string.journal_import_refused, e.message ?: e.toString())
        emptyList()
    }

    /** 0 imported → "nothing usable". 1 → its fiche. Several (one file can carry a bundle) → say so
     *  and show the certificate list. */
    private fun land(fingerprints: List<String>) {
        // An empty result gets the same notice as a file with nothing recognised in it.
        if (fingerprints.isEmpty()) { say(getString(R.string.import_neither)); return }
        runOnUiThread {
            when (fingerprints.size) {
                1 -> OpenCert.from(this, fingerprints.first())
                else -> {
                    Toast.makeText(this, getString(R.string.import_several, fingerprints.size),
                        Toast.LENGTH_LONG).show()
                    startActivity(Intent(this, CertsActivity::class.java))
                }
            }
            finish()
        }
    }

    private fun say(text: String) {
        runOnUiThread { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); finish() }
    }
}
