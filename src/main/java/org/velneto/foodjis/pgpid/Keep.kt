package org.velneto.foodjis.pgpid

/**
 * Aufbewahrungsdauer in Tagen; [FOREVER] hat keine Frist.
 */
enum class Keep(val days: Int?) {
  DAY(1),
  WEEK(7),
  MONTH(30),
  THREE_MONTHS(90),
  YEAR(365),
  /**
   * Callers must handle null days.
   */
  FOREVER(null);

  companion object {

    /** Voreinstellung für nutzbare Einträge. */
    val DEFAULT_USABLE: Keep = THREE_MONTHS

    /** Voreinstellung für nicht nutzbare Einträge. */
    val DEFAULT_UNUSABLE: Keep = MONTH

    /**
     * Matches the exact constant name; null or unknown names give null.
     */
    fun of(name: String?): Keep? = entries.firstOrNull { it.name == name }
  }
}
