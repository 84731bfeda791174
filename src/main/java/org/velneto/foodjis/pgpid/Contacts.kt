package org.velneto.foodjis.pgpid

import java.util.Locale

/** Narrows a list of certificates by a search string. Pure. */
object Contacts {

    /** Does [cert] mention [needle]? User-ids first, then addresses, then eid, then fingerprint. */
    fun matches(cert: Cert, needle: String): Boolean {
        // The needle is trimmed and lowercased once, so a blank needle matches every certificate.
        val q = needle.trim().lowercase()
        if (q.isEmpty()) return true
        // Strip whitespace so a fingerprint typed in groups still matches.
        val hex = q.filterNot { it.isWhitespace() }
        return cert.standingUserIds.any { it.lowercase().contains(q) } ||
            cert.emails.any { it.lowercase().contains(q) } ||
            cert.eid?.lowercase()?.contains(q) == true ||
            cert.fingerprint.lowercase().contains(hex)
    }

    /** Keep only the certificates that mention [needle]. A blank needle keeps them all. */
    fun filter(certs: List<Cert>, needle: String): List<Cert> =
        if (needle.isBlank()) certs else certs.filter { matches(it, needle) }
}
