package org.velneto.foodjis.pgpid

/**
 * A [Cert]'s business card — a pure function from the parsed public key to its public content (name, mail, eid,
 * fingerprint, keyserver lookup).
 */
object BizCard {
	/** The keyserver lookup URL for [fingerprint]. */
	fun url(keyserver: String, fingerprint: String): String =
		"${keyserver.trimEnd('/')}/pks/lookup?op=index&fingerprint=on&search=0x${fingerprint.uppercase()}"

	/**
	 * The fingerprint in hex quartets, split into two lines (the first five groups, then the rest); empty lines are
	 * dropped.
	 */
	fun fingerprintLines(fingerprint: String): List<String> {
		// A 40-digit fingerprint gives ten quartets, five per line. 20 digits or fewer fit on the
		// first line.
		val groups = fingerprint.uppercase().filterNot { it.isWhitespace() }.chunked(4)

		// The filter removes the empty second line, and blank input gives an empty list.
		return listOf(groups.take(5).joinToString(" "), groups.drop(5).joinToString(" ")).filter { it.isNotEmpty() }
	}

	/** The card of [cert] — [CertDisplay.name], the primary mail ([Cert.primaryEmail], else the first), eid, fingerprint and [url]. */
	fun of(cert: Cert, keyserver: String) = Card(
		name = CertDisplay.name(cert),
		email = cert.primaryEmail ?: cert.emails.firstOrNull(),
		eid = cert.eid,
		fingerprint = cert.fingerprint.uppercase(),
		url = url(keyserver, cert.fingerprint),
	)

	/** The shareable content of a [Cert]: name, mail, eid, fingerprint and keyserver URL. */
	data class Card(val name: String, val email: String?, val eid: String?, val fingerprint: String, val url: String)
}
