package org.velneto.foodjis.pgpid

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Pacing of the keyserver requests: few keys at a time, at random moments.
 */
object Parcimony {

    private const val HOUR = 60L * 60 * 1000

    /** Scale of the number of keys asked per [burst]. */
    private const val TIMES = 2.5

    /** A key last asked at least this long ago is due. */
    const val DUE_MS = 70 * HOUR

    /** Bounds of the pause between two requests, see [gap]. */
    const val GAP_MIN_MS = 60_000L
    const val GAP_MAX_MS = 600_000L

    /** Upper bound of [calm]. */
    const val CALM_MAX_MS = 48 * HOUR

    /** Lower bound of [calm]. */
    const val CALM_MIN_MS = 2 * HOUR

    /** [burst] sizes its picks so that all keys are covered over this window
     *  (5 days). */
    const val WINDOW_MS = 5 * 24 * HOUR

    /** Bounds of the size of one batch in [burst]. */
    const val BATCH_MAX = 100
    const val BATCH_MIN = 10

    /** The keys to ask now, in shuffled batches: every due key, plus a random
     *  fill of the others sized after [WINDOW_MS] and jittered, at least
     *  [BATCH_MIN] keys (or all of them when fewer). */
    fun burst(asked: Map<String, Long>, now: Long, random: Random = Random.Default): List<List<String>> {
        if (asked.isEmpty()) return emptyList()
        val n = asked.size
        val (due, rest) = asked.keys.partition { now - (asked[it] ?: 0L) >= DUE_MS }
        // Bursts come on average every MEAN_CALM_MS (about 14.5 h), so about 8.3 per window, and
        // each key is picked about 2.5 times per window. For example, 1000 keys give 1000 × 2.5 ×
        // 14.5 / 120 ≈ 301, jittered to 151–452.
        val per = n * TIMES * MEAN_CALM_MS / WINDOW_MS * (random.nextDouble() + 0.5)
        val one =
            maxOf(due.size, maxOf(per.roundToInt(), minOf(n, BATCH_MIN))).coerceAtMost(n)
        // Due keys are shuffled in with the fill: no order of the candidates survives.
        val keys = (due + rest.shuffled(random).take(one - due.size)).shuffled(random)
        val batches = ArrayList<List<String>>()
        var from = 0
        while (from < keys.size) {
            // The upper bound is exclusive, hence +1 so a batch can hold BATCH_MAX keys.
            var size = random.nextInt(BATCH_MIN, BATCH_MAX + 1)
            val left = keys.size - from
            // Never leave a tail shorter than BATCH_MIN: take it all now,
            // or leave exactly BATCH_MIN for the last batch.
            if (left - size in 1 until BATCH_MIN) size = if (left <= BATCH_MAX) left else left - BATCH_MIN
            batches += keys.subList(from, minOf(from + size, keys.size)).toList()
            from += size
        }
        return batches
    }

    /** A random pause, log-uniform between [CALM_MIN_MS] and [CALM_MAX_MS]. */
    fun calm(random: Random = Random.Default): Long {
        val lo = ln(CALM_MIN_MS.toDouble())
        val hi = ln(CALM_MAX_MS.toDouble())
        return exp(random.nextDouble() * (hi - lo) + lo).toLong()
    }

    /** Mean of the log-uniform law of [calm]. */
    private val MEAN_CALM_MS = (CALM_MAX_MS - CALM_MIN_MS) / ln(CALM_MAX_MS.toDouble() / CALM_MIN_MS)

    /** A random pause between two requests, from [GAP_MIN_MS] to [GAP_MAX_MS]. */
    fun gap(random: Random = Random.Default): Long =
        random.nextLong(GAP_MIN_MS, GAP_MAX_MS + 1)
}
