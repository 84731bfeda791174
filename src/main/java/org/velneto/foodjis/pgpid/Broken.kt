package org.velneto.foodjis.pgpid

/**
 * What makes a [Cert] unhealthy.
 */
enum class Broken {
	/** A weak key. */
	WEAK_KEY,

	/** No mail User ID. */
	NO_ADDRESS,

	/** More than one eid. */
	SEVERAL_EIDS,

	/** No eid. */
	NO_EID,
}
