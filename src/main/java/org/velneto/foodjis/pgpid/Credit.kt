package org.velneto.foodjis.pgpid

/**
 * Trust markers and the amount of credit each one contributes.
 *
 * [NEVER] and [NONE] contribute nothing, [MARGINAL] contributes half of what [FULL] does.
 */
enum class Credit(val amount: Int) {
    NEVER(0),
    NONE(0),
    MARGINAL(60),
    FULL(120);

    /** True for every marker that contributes credit. */
    val isRoot: Boolean get() = amount > 0

    /**
     * of() compares names case-sensitively, so "full" and null both give null rather than a
     * marker.
     */
    companion object {
        /** The default marker. */
        val DEFAULT = NONE

        fun of(name: String?): Credit? = entries.firstOrNull { it.name == name }
    }
}
