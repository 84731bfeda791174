package org.velneto.foodjis.pgpid

/**
 * The single verdict on a [Cert], as [Cert.of] reaches it.
 */
enum class Validity {
	/** Sound, and the web of trust vouches for it. */
	CERTIFIED,

	/** Sound, but nobody we trust vouches for it. */
	UNCERTIFIED,

	/** Past its expiration date, or past the lent period. */
	EXPIRED,

	/** Revoked by its holder. */
	REVOKED,

	/** Unhealthy: see [Broken]. */
	BROKEN,

	/** Not known: shows a dash. */
	UNKNOWN,
}
