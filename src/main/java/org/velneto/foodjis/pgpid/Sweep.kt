package org.velneto.foodjis.pgpid

/**
 * Decides which imported certificates have outstayed their retention horizon, from the horizons and
 * the time each certificate arrived. Pure: the caller supplies the clock and the arrival times, so
 * the decision is testable without a clock or a keyring.
 *
 * Revoked or broken certificates age by the [unusable][stale] horizon, uncertified or expired ones
 * by the [usable][stale] horizon, and certified or unknown ones are kept forever.
 */
object Sweep {

    /** The certificates whose arrival time has outstayed their horizon. Certificates with no
     *  recorded arrival time cannot age and are never swept. */
    fun stale(
        certs: List<Cert>,
        arrivals: Map<String, Long>,
        usable: Keep,
        unusable: Keep,
        now: Long,
    ): List<Cert> = certs.filter { cert ->
        val keep = when (cert.validity) {
            Validity.REVOKED, Validity.BROKEN -> unusable
            Validity.UNCERTIFIED, Validity.EXPIRED -> usable
            Validity.CERTIFIED, Validity.UNKNOWN -> Keep.FOREVER
        }
        val days = keep.days
        val arrived = arrivals[cert.fingerprint]
        // Strictly greater, so a certificate exactly at its horizon is kept, and a null day count
        // never sweeps. Arrivals and now are in seconds, so a 30-day horizon is 2,592,000.
        days != null && arrived != null && now - arrived > days * 86_400L
    }
}
