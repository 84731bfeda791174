package org.velneto.foodjis.pgpid

/**
 * How long we keep the card PIN ourselves rather than asking for it again.
 *
 * [Hold.NEVER] keeps no PIN at all; the other holds keep the PIN of one card
 * until their deadline, then forget it.
 */
object PinCache {

    /** The hold durations offered, in minutes. */
    enum class Hold(val minutes: Int) {
        NEVER(0),
        FIVE_MINUTES(5),
        FIFTEEN_MINUTES(15),
        HOUR(60),
        FOUR_HOURS(240),
        TWELVE_HOURS(720);

        companion object {
            /** The default: 15 minutes. */
            val DEFAULT = FIFTEEN_MINUTES

            /** The hold of that name; the legacy "SESSION" maps to 12 hours.
             *  `null` for an unknown name. */
            fun of(name: String?): Hold? = when (name) {
                "SESSION" -> TWELVE_HOURS
                else -> Hold.entries.find { it.name == name }
            }
        }
    }

    /** Called when a PIN is remembered, or when a held PIN is forgotten. */
    @Volatile
    var onChange: (() -> Unit)? = null

    // The held PIN, the card it belongs to, and when it is forgotten.
    private var card: String? = null
    private var code: String? = null
    private var until: Long? = null

    /** The moment the held PIN is forgotten, `null` if nothing is held. */
    @Synchronized
    fun deadline(now: Long = System.currentTimeMillis()): Long? =
        if (holdsAnything(now)) until else null

    /**
     * Keep for [hold]. [Hold.NEVER] keeps nothing and forgets anything already held.
     */
    fun remember(cardId: String, pin: String, hold: Hold, now: Long = System.currentTimeMillis()) {
        // Whatever was held is dropped, whatever its card.
        if (hold === Hold.NEVER) return forget()
        synchronized(this) {
            card = cardId
            code = pin
            // For example, FIFTEEN_MINUTES gives now + 900 000 ms.
            until = now + hold.minutes * 60_000L
        }
        // Called after the lock is released, and on every remember, even with an unchanged PIN.
        onChange?.invoke()
    }

    /** The cached PIN for [cardId], or `null`: forgotten (asked again) after
     *  the deadline, or another card. */
    @Synchronized
    fun of(cardId: String, now: Long = System.currentTimeMillis()): String? {
        // The deadline is checked before the card, so an expired PIN is dropped even when another
        // card is asked for. forget() re-enters this lock and may call onChange while it is held.
        if (until != null && now >= until!!) return forget().let { null }
        return if (card == cardId) code else null
    }

    /** Minutes remaining before this PIN is forgotten, rounded up (e.g. 29.95 min
     *  = 30). `null`: not held, or other card. [Int.MAX_VALUE]: held without
     *  a deadline. */
    @Synchronized
    fun minutesLeft(cardId: String, now: Long = System.currentTimeMillis()): Int? {
        if (of(cardId, now) == null) return null
        val u = until ?: return Int.MAX_VALUE
        // Rounds up: 1 ms left gives 1, and exactly 30 minutes gives 30.
        return ((u - now + 59_999L) / 60_000L).toInt()
    }

    /** The held PIN with its card.
     *
     *  @return `(cardId, pin)`, or `null` if nothing is held. */
    @Synchronized
    fun held(now: Long = System.currentTimeMillis()): Pair<String, String>? =
        if (!holdsAnything(now)) null
        else card?.let { c -> code?.let { p -> c to p } }

    /** Whether a PIN is held; a PIN past its deadline is forgotten first. */
    @Synchronized
    fun holdsAnything(now: Long = System.currentTimeMillis()): Boolean {
        // Reaching the deadline forgets it.
        if (until != null && now >= until!!) forget()
        return code != null
    }

    fun forget() {
        val had: Boolean
        synchronized(this) {
            // Forgetting when nothing is held changes nothing and fires no onChange.
            had = code != null
            card = null
            code = null
            until = null
        }
        if (had) onChange?.invoke()
    }
}
