package org.velneto.foodjis

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import java.io.File
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.velneto.foodjis.pgpid.CertGet
import org.velneto.foodjis.pgpid.CertStore
import org.pgpainless.PGPainless

/**
 * Opens the certificate screen for a fingerprint or key id. When the certificate is not held it is
 * fetched from the keyserver first. The request runs off the UI thread and the result comes back
 * to it.
 */
object OpenCert {

    /** [id] is a 40-hex fingerprint or a 16-hex key id. */
    fun from(activity: Activity, id: String) {
        val store = CertStore(File(activity.filesDir, "certs"))
        // A held certificate opens at once, with no toast and no fetch.
        held(store, id)?.let { return show(activity, it) }

        Toast.makeText(activity, R.string.cert_searching, Toast.LENGTH_SHORT).show()
        Thread {
            val settings = Settings(activity)
            // Best effort; a failed fetch just leaves nothing held.
            runCatching { CertGet(store, settings.keyserver()).fetch("0x" + id) }
            // Toasts and starting an activity belong on the UI thread, so the result is handed
            // back there.
            activity.runOnUiThread {
                // The store is checked again rather than reading the fetch result, so a failed
                // fetch shows the not-fetched toast.
                held(store, id)?.let { show(activity, it) }
                    ?: Toast.makeText(activity, R.string.cert_not_fetched, Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    /** A held certificate matching [id], or null. */
    private fun held(store: CertStore, id: String): PGPPublicKeyRing? = when (id.length) {
        // When nothing is stored under the fingerprint itself, findByKey is tried with it.
        40 -> store.get(id) ?: store.findByKey(id)
        // Unsigned parsing accepts key ids at or above 8000000000000000; an id that is not hex
        // yields null.
        16 -> runCatching { store.findByKeyId(java.lang.Long.parseUnsignedLong(id, 16)) }.getOrNull()
        else -> null
    }

    private fun show(activity: Activity, ring: PGPPublicKeyRing) {
        activity.startActivity(
            Intent(activity, CertActivity::class.java)
                .putExtra("fingerprint", PGPainless.inspectKeyRing(ring).fingerprint.toString()),
        )
    }
}
