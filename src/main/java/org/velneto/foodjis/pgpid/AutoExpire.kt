package org.velneto.foodjis.pgpid

/**
 * The user ID's self-certified expiration, in whole years.
 */
enum class AutoExpire(val years: Int) {
	ONE(1),
	THREE(3),
	FIVE(5);

	/**
	 * Leap days are ignored, so THREE gives 1095 days, not three calendar years.
	 */
	val days: Int get() = years * 365

	companion object {
		/** Default: three years. */
		val DEFAULT = THREE

		/** By enum-constant name, falling back to [DEFAULT] for an unknown name. */
		fun named(name: String?): AutoExpire = entries.firstOrNull { it.name == name } ?: DEFAULT
	}
}
