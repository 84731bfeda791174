package org.velneto.foodjis

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import java.io.File
import org.velneto.foodjis.openpgp.Consent
import org.velneto.foodjis.pgpid.Journal

/**
 * Asks whether an app may lend the identity through the OpenPGP API: says which app asks and what
 * that means, then allows it (kept in the consent list) or refuses. The app gets the answer as the
 * result and repeats its request.
 */
class ConsentActivity : Activity() {

    companion object {
        /** The package of the app that asks. */
        const val EXTRA_PACKAGE = "package"
    }

    /** The same list the service reads. */
    private val consent by lazy { Consent(File(filesDir, "openpgp-consent")) }

    private var question: AlertDialog? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        title = getString(R.string.consent_title)
        val asker = intent?.getStringExtra(EXTRA_PACKAGE)?.trim()
        // Without a package there is nobody to allow.
        if (asker.isNullOrEmpty()) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        val says = listOf(
            getString(R.string.consent_body, labelOf(asker)),
            getString(R.string.consent_package, asker),
            getString(R.string.consent_card),
        ).joinToString("\n\n")
        question = AlertDialog.Builder(this)
            .setTitle(R.string.consent_title)
            .setMessage(says)
            .setPositiveButton(R.string.consent_allow) { _, _ -> allow(asker) }
            .setNegativeButton(R.string.consent_refuse) { _, _ -> refuse(asker) }
            // Going back without choosing allows nothing.
            .setOnCancelListener { refuse(asker) }
            .show()
    }

    /** The app's label, else its package name. */
    private fun labelOf(asker: String): String =
        runCatching { packageManager.getApplicationLabel(packageManager.getApplicationInfo(asker, 0)).toString() }
            .getOrDefault(asker)

    private fun allow(asker: String) {
        consent.allow(asker)
        Journal.done(R.string.journal_openpgp_allowed, asker)
        setResult(RESULT_OK)
        finish()
    }

    private fun refuse(asker: String) {
        Journal.warned(R.string.journal_openpgp_refused, asker)
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        question?.dismiss()
        question = null
    }
}
