package org.velneto.foodjis

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import java.io.File
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.pgpainless.PGPainless

/**
 * Hands certificates off to other key/certificate managers.
 *
 * Two routes, tried in this order:
 *
 *   OpenPGP Keychain (import)     org.sufficientlysecure.keychain.action.IMPORT_KEY
 *
 *   anything else (view)          ACTION_VIEW with application/pgp-keys.
 *
 * Both hand over the ASCII-armored certificate.
 */
object KeyManagers {

    /**
     * This is another app's action, and send uses a plain view instead when nothing resolves it.
     */
    private const val IMPORT = "org.sufficientlysecure.keychain.action.IMPORT_KEY"

    /** pgp-keys, not pgp-signature - a certificate is not a signature. */
    const val TYPE = "application/pgp-keys"

    /**
     * The name of the app that would receive a key for viewing, or null when
     * nothing we can name is installed.
     *
     * @return the handler's name, or null when there is none to name
     */
    fun handler(context: Context): CharSequence? {
        val pm = context.packageManager
        val probe = Intent(Intent.ACTION_VIEW).setType(TYPE)

        // MATCH_DEFAULT_ONLY limits the match to activities that an implicit startActivity would
        // actually accept.
        val best = pm.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)
            ?: return null

        val info = best.activityInfo ?: return null
        // "android" is the chooser pretending there is a handler.
        if (info.packageName == "android") return null

        // The application label is preferred, and the activity label is used only when there is no
        // application info.
        return info.applicationInfo?.loadLabel(pm) ?: info.loadLabel(pm)
    }

    /**
     * Write the armored cert into the cache where a manager can read it.
     *
     * The file name keeps only letters, digits and "-_.@" from [called].
     */
    fun file(context: Context, ring: PGPPublicKeyRing, called: String): File {
        val dir = File(context.cacheDir, "cards")
        dir.mkdirs()
        // Spaces and slashes are dropped, so "x y/z" becomes "xyz" and the name cannot point
        // outside the cards directory. If nothing is left, "certificat" is used.
        val safe = called.filter { it.isLetterOrDigit() || it in "-_.@" }
            .ifEmpty { "certificat" }
        // A second certificate with the same cleaned name overwrites the earlier file.
        val f = File(dir, "$safe.asc")
        f.writeText(PGPainless.asciiArmor(ring))
        return f
    }

    /**
     * Send a certificate to whatever handles it, Keychain if it resolves,
     * otherwise a plain ACTION_VIEW.
     */
    fun send(context: Context, ring: PGPPublicKeyRing, called: String) {
        val f = file(context, ring, called)
        // The authority must match a FileProvider declared for the app whose paths cover
        // cache/cards, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.cards", f)

        // The read grant lets the receiving app open the content URI it is given.
        val keychain = Intent(IMPORT).setDataAndType(uri, TYPE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        val chosen = if (context.packageManager.resolveActivity(keychain, 0) != null)
            keychain
        else
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // Nothing here catches the case where no activity handles the chosen intent.
        context.startActivity(chosen)
    }
}
