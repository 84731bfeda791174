package org.velneto.foodjis.pgpid

/**
 * Ownertrust, the owner's credit per key, and its GnuPG interchange format
 * (`--export-ownertrust`, translated below into user vocabulary, see [Credit]).
 *
 * That format is one line per key, `<fingerprint>:<number>:`. The number,
 * once masked with [TRUST_MASK], reads:
 *
 * - `3`        = **Never**
 * - `4`        = **Marginal**
 * - `5` to `15` = **Full**
 * - anything else: no credit.
 */
object Ownertrust {

    /** Trust-db value for "Never". */
    const val NEVER = 3
    /** Trust-db value for "Marginal". */
    const val MARGINAL = 4
    /** Trust-db value for "Full". */
    const val FULL = 5

    /** Only these bits of a trust value carry the trust level. */
    private const val TRUST_MASK = 15

    /** The user value to the GnuPG number. [Credit.NONE] has no number. */
    fun numberOf(credit: Credit): Int? = when (credit) {
        Credit.NEVER -> NEVER
        Credit.MARGINAL -> MARGINAL
        // Full is written as 5, which creditOf reads back as Full, so export followed by parse
        // keeps every credit.
        Credit.FULL -> FULL
        Credit.NONE -> null
    }

    /** The GnuPG number to the user value, or `null` when the masked value
     *  carries no credit. */
    fun creditOf(value: Int): Credit? {
        // Bits above the mask are ignored: 20 masks to 4, which is Marginal. Masked values 0 to 2
        // give no credit.
        val v = value and TRUST_MASK
        return when {
            v == NEVER -> Credit.NEVER
            v == MARGINAL -> Credit.MARGINAL
            // Masked values stop at 15, so this covers every value from 5 up. For example, 22
            // masks to 6 and reads as Full.
            v in FULL until 16 -> Credit.FULL
            else -> null
        }
    }

    // ── Export: the canonical text of the backup ─────────────────────────────

    /**
     * `--export-ownertrust` format: one `<FPR>:<number>:` line per key,
     * sorted by fingerprint so the same credits always give the same text.
     * A key without credit (NONE) is not written, nor is the [anchor].
     */
    fun export(credits: Map<String, Credit>, anchor: String?): String =
        credits.entries
            .filter { (f, _) -> !f.equals(anchor, ignoreCase = true) }
            .mapNotNull { (fpr, c) -> numberOf(c)?.let { fpr.uppercase() to it } }
            .sortedBy { it.first }
            .joinToString("") { (fpr, n) -> "$fpr:$n:\n" }

    // ── Import: reading back, never destructive ──────────────────────────

    /**
     * One line of `--export-ownertrust`: a fingerprint of at least 16
     * hexadecimal digits, a colon, a number of up to three digits, a colon.
     */
    private val LINE =
        Regex("""^([0-9A-Fa-f]{16,}):([0-9]{1,3}):$""")

    /**
     * Parse an ownertrust file. Blank lines and `#` comments are ignored.
     * Returns `null` if no line is left or if any line is not valid
     * ("this is not an ownertrust file").
     *
     * Pairs are `(fpr → number)` with fpr uppercased; [creditOf] is applied
     * later, when planning.
     */
    fun parse(text: String): List<Pair<String, Int>>? {
        // Trimming first lets an indented `#` line count as a comment and drops trailing carriage
        // returns.
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        // A file that is empty or holds only comments is refused like a bad one, not read as an
        // empty list.
        if (lines.isEmpty()) return null
        return lines.map { line ->
            val m = LINE.matchEntire(line) ?: return null  // one bad line → not an ownertrust file
            // With at most three digits, toInt cannot overflow. The number is kept unmasked here.
            m.groupValues[1].uppercase() to m.groupValues[2].toInt()
        }
    }

    /**
     * Import policy. [Rule.UNSET] only sets the credits not yet set,
     * [Rule.ANY] applies the file as is, [Rule.PGPID] keeps a Never credit
     * and never lowers Full to Marginal.
     */
    enum class Rule { PGPID, UNSET, ANY }

    /** How a step changes the credit held for a key. */
    enum class Change { NEW, RAISED, LOWERED, SAME }

    /** Why a line is ignored: counted in [Plan.skipped]. */
    enum class Skip { ANCHOR, SIGNER, SILENT, KEPT, MISSING }

    class Step(val fingerprint: String, val from: Credit, val to: Credit, val change: Change)

    class Plan(val steps: List<Step>, val skipped: Map<Skip, Int>) {
        fun count(change: Change) = steps.count { it.change == change }
    }

    /** The import plan: the steps that would be applied under [rule], and the
     *  count of ignored lines per reason. Nothing is applied here. */
    fun plan(
        lines: List<Pair<String, Int>>,
        held: (String) -> Credit,
        rule: Rule,
        anchor: String?,
        signer: String?,
        present: (String) -> Boolean,
    ): Plan {
        val steps = ArrayList<Step>()
        val skipped = LinkedHashMap<Skip, Int>()
        // Only reasons that occurred get an entry; a reason with no entry means zero.
        fun skip(s: Skip) { skipped.merge(s, 1) { a, b -> a + b } }
        for ((fpr, n) in lines) {
            val to = creditOf(n)
            // Order matters. Anchor and signer are skipped before their number is read, so they
            // count as ANCHOR or SIGNER even when the number carries no credit. `present` is asked
            // only for lines that carry a credit.
            val why = when {
                // The anchor and the signing key are never touched by an import.
                fpr.equals(anchor, ignoreCase = true) -> Skip.ANCHOR
                fpr.equals(signer, ignoreCase = true) -> Skip.SIGNER
                to == null -> Skip.SILENT // the number carries no credit
                !present(fpr) -> Skip.MISSING
                else -> {
                    val from = held(fpr)
                    val kept = when (rule) {
                        Rule.ANY -> null
                        Rule.PGPID ->
                            if (from == Credit.NEVER) Skip.KEPT
                            else if (from == Credit.FULL && to == Credit.MARGINAL) Skip.KEPT
                            else null
                        // Only credits not yet set (NONE) are written.
                        Rule.UNSET -> if (from != Credit.NONE) Skip.KEPT else null
                    }
                    // A step is added even when the credit stays the same (SAME). `held` is read
                    // per line, so two lines for one key give two steps, both starting from the
                    // held credit.
                    if (kept == null) steps += Step(fpr, from, to, changeOf(from, to))
                    kept
                }
            }
            if (why != null) skip(why)
        }
        return Plan(steps, skipped)
    }

    /**
     * `to` is never NONE here, because creditOf never yields NONE.
     */
    private fun changeOf(from: Credit, to: Credit): Change = when {
        from == to -> Change.SAME
        from == Credit.NONE -> Change.NEW
        // Never ranks lowest among credits: Marginal to Never is LOWERED, and Never to Full is
        // RAISED.
        rank(to) > rank(from) -> Change.RAISED
        else -> Change.LOWERED
    }

    private fun rank(c: Credit) = when (c) {
        Credit.NEVER -> 1
        Credit.MARGINAL -> 2
        Credit.FULL -> 3
        Credit.NONE -> 0
    }
}
