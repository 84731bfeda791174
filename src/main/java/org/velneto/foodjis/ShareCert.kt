package org.velneto.foodjis

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.text.Html
import android.text.Spanned
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.Keyserver
import org.velneto.foodjis.pgpid.VCard

/** Shares a certificate, as a card or as a key. */
object ShareCert {
    /**
     * Asks whether to show the certificate as a QR code, or to share or
     * import it as a card or as a key.
     */
    fun ask(activity: Activity, title: String, cert: Cert, ring: PGPPublicKeyRing) {
        // The same names label the options and name the files that are written, so what the user
        // sees matches what is shared.
        val card = vcardName(cert)
        val file = certName(cert)
        // The order of this list fixes the indices 0 to 4 handled below.
        ChoiceDialog.show(
            activity, title,
            listOf(
                activity.getText(R.string.cert_share_qr),
                activity.styled(activity.getString(R.string.cert_share_vcard, activity.quiet("$card.vcf"))),
                activity.getText(R.string.cert_import_vcard),
                activity.styled(activity.getString(R.string.cert_share_cert, activity.quiet("$file.asc"))),
                activity.getText(R.string.cert_import_cert),
            ),
        ) { which ->
            when (which) {
                0 -> activity.startActivity(
                    Intent(activity, CardActivity::class.java).putExtra("fingerprint", cert.fingerprint),
                )
                1 -> vcard(activity, cert)?.let { activity.send(it, "text/vcard") }
                2 -> vcard(activity, cert)?.let { activity.open(it) }
                3 -> activity.send(KeyManagers.file(activity, ring, file), "application/pgp-keys")
                4 -> KeyManagers.send(activity, ring, file)
            }
        }
    }

    /** Asks whether to write to the address or to add the card to the contacts. */
    fun mail(activity: Activity, cert: Cert, address: String, write: () -> Unit) {
        ChoiceDialog.show(
            activity, address,
            listOf<CharSequence>(
                activity.getText(R.string.fiche_mail_write),
                activity.getText(R.string.fiche_mail_contact),
            ),
        ) { which ->
            when (which) {
                0 -> write()
                1 -> vcard(activity, cert)?.let { activity.open(it) }
            }
        }
    }

    /** The file name of the card. */
    private fun vcardName(cert: Cert): String =
        (cert.eid ?: cert.primaryEmail ?: cert.fingerprint)
            // Only characters that are safe in a file name.
            .filter { it.isLetterOrDigit() || it in "-_.@" }
            .ifEmpty { "carte" }

    /** The name of the key file: the fingerprint, prefixed with 0x. */
    private fun certName(cert: Cert): String = "0x${cert.fingerprint}"

    /** The name, small and in the muted colour. */
    private fun Activity.quiet(name: String): String =
        "<small><font color=\"#%06X\">%s</font></small>".format(
            getColor(R.color.base_content_muted) and 0xFFFFFF,
            name,
        )

    @Suppress("DEPRECATION")
    private fun Activity.styled(html: String): Spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)

    private fun vcard(activity: Activity, cert: Cert): File? {
        // Without a name there is no card; say so rather than export nothing.
        val card = VCard.of(cert, Keyserver.endpoint(Settings(activity).keyservers.first()))
        if (card == null) {
            Toast.makeText(activity, activity.getString(R.string.cert_export_no_name), Toast.LENGTH_LONG).show()
            return null
        }

        val dir = File(activity.cacheDir, "cards").apply { mkdirs() }
        // Same name for the same certificate, so writeText replaces an earlier card rather than
        // piling up copies.
        return File(dir, "${vcardName(cert)}.vcf").apply { writeText(card) }
    }

    private fun Activity.send(file: File, type: String) {
        // The authority is the package name plus ".cards", the same in send and open.
        val uri = FileProvider.getUriForFile(this, "$packageName.cards", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            this.type = type
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the content URI without the file being readable by
            // others.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(chooser(intent))
    }

    /**
     * Opens the card with the first of its MIME types that some app can view,
     * or says that none can.
     */
    private fun Activity.open(file: File) {
        val uri = FileProvider.getUriForFile(this, "$packageName.cards", file)
        // The vCard types are tried in this order, since a viewer may register only one of them.
        val intents = listOf("text/vcard", "text/x-vcard", "text/directory").map { type ->
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, type)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }

        // The first type some activity can handle is used; if none can, the user is told and
        // nothing starts.
        val intent = intents.firstOrNull {
            @Suppress("DEPRECATION")
            packageManager.queryIntentActivities(it, 0).isNotEmpty()
        } ?: run {
            Toast.makeText(this, getString(R.string.cert_import_nobody), Toast.LENGTH_LONG).show()
            return
        }

        startActivity(chooser(intent))
    }

    /** The chooser of the other applications, leaving out our own import. */
    private fun Activity.chooser(what: Intent): Intent =
        Intent.createChooser(what, getString(R.string.cert_share)).putExtra(
            Intent.EXTRA_EXCLUDE_COMPONENTS,
            arrayOf(
                ComponentName(this, ImportActivity::class.java),
            ),
        )
}
