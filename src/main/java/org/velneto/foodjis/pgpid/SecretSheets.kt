package org.velneto.foodjis.pgpid

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Locale

/**
 * Découpe un secret en morceaux à imprimer sur des feuilles, et les
 * rassemble.
 */
object SecretSheets {
    /** Version des morceaux coupés bout à bout, en Base64url. */
    const val CUT = 4

    /** Version des parts de partage, en Base64url. */
    const val SHARED = 5

    /** Version écrite : Base45, en-tête hexadécimal. */
    const val BASE45 = 6

    /** Octets au plus par feuille. */
    const val SHEET_MAX: Int = 1672

    const val SPLIT_MAX: Int = 16

    /** Marque d'un morceau coupé, en version BASE45. */
    private const val CUT_MARK = "**"

    /** Versions lues ; seule BASE45 s'écrit. */
    fun reads(version: Int): Boolean = version in CUT..BASE45

    /**
     * Le morceau, ou rien si ce n'en est pas un.
     *
     * @throws Malformed un morceau reconnaissable mais illisible.
     */
    @Throws(Malformed::class)
    fun parse(text: String): Fragment? {
        // Text that lacks "~" and a version digit is not a fragment and gives null, so other
        // scanned text is skipped without an error.
        if (text.length < 2 || text[0] != '~' || text[1] !in '1'..'9') return null
        val version = text[1] - '0'
        if (text.length < 4) throw Malformed()
        val neededLessOne = headDigit(text[2], version)
        val index = headDigit(text[3], version)
        if (neededLessOne < 0 || index < 0) throw Malformed()
        return Fragment(version, neededLessOne, index, text.substring(4))
    }

    /**
     * Hex letters are accepted only from BASE45 on. Older versions use decimal digits only.
     */
    private fun headDigit(c: Char, version: Int): Int = when {
        c.isAsciiDigit() -> c - '0'
        version >= BASE45 && c in 'A'..'F' -> c - 'A' + 10
        else -> -1
    }

    /**
     * Coupe une clé en morceaux, dans l'ordre voulu.
     *
     * Si tous les morceaux sont requis, le secret est simplement coupé ;
     * sinon il est partagé.
     *
     * @throws TooLarge un morceau trop gros pour son papier.
     */
    @Throws(TooLarge::class)
    fun fragments(
        secret: ByteArray,
        splits: Int = 5,
        threshold: Int = 3,
        random: SecureRandom = SecureRandom(),
        sheetMax: Int = SHEET_MAX,
    ): List<String> {
        // Threshold minus one and index each take one hex digit, which is why splits stop at
        // SPLIT_MAX. For example, threshold 3 and index 0 give "~620".
        fun head(t: Int, i: Int): String =
            "~%d%X%X".format(Locale.ROOT, BASE45, t - 1, i)

        require(splits in 3..SPLIT_MAX) { "splits" }
        val t = threshold.coerceAtMost(splits)
        require(t >= 2) { "threshold" }
        // When every split is needed the secret is cut rather than shared, so splits 5 with
        // threshold 5 or more gives cut pieces.
        val cut = splits == t
        val length = secret.size
        // Checks the ceiling share per sheet, for example 10 bytes over 3 splits gives 4.
        val perSheet = if (cut) (length + splits - 1) / splits else length
        if (perSheet > sheetMax) throw TooLarge(perSheet, sheetMax)
        if (cut) {
            // le dernier morceau prend le reste
            val each = secret.size / splits
            return (0 until splits).map { i ->
                val from = i * each
                val part = secret.copyOfRange(
                    from,
                    if (i == splits - 1) secret.size else from + each,
                )
                try {
                    head(t, i) + CUT_MARK + Base45.encode(part)
                } finally {
                    part.fill(0)
                }
            }
        }

        val points = Shamir.split(secret, t, splits, random)
        try {
            // Sorting the abscissas makes the sheet order follow them. Two hex digits of abscissa
            // come before the Base45 body.
            return points.keys.sorted().mapIndexed { i, abscissa ->
                head(t, i) + "%02X".format(Locale.ROOT, abscissa) +
                    Base45.encode(points.getValue(abscissa))
            }
        } finally {
            // Shares are wiped even when encoding throws.
            points.values.forEach { it.fill(0) }
        }
    }

    @Throws(Malformed::class)
    fun correction(fragment: String): Char {
        val parsed = parse(fragment)
        // Unparsed text and cut pieces get 'M'. Shared pieces get 'L'.
        return if (parsed == null || parsed.cut) 'M' else 'L'
    }

    fun compact(fragment: String): Boolean = fragment.startsWith("~$BASE45")

    private fun Char.isAsciiDigit(): Boolean = this in '0'..'9'

    /**
     * Rassemble les morceaux lus un à un.
     */
    class Collector {
        private var cut: Boolean? = null
        var version = -1
            private set
        private var neededLessOne = -1
        private val pieces = arrayOfNulls<String>(SPLIT_MAX)

        val got: Int get() = pieces.count { it != null }
        val needed: Int? get() = neededLessOne.takeIf { it >= 0 }?.let { it + 1 }
        val complete: Boolean
            get() {
                val n = needed ?: return false
                // For shared pieces any n distinct indices are enough. Cut pieces are checked
                // again by index in assemble.
                return got >= n
            }

        /**
         * Retient un morceau ; un morceau déjà tenu n'est pas repris.
         */
        @Throws(Malformed::class, Unreadable::class)
        fun take(text: String): Taken {
            val fragment = parse(text) ?: return Taken.NOT_A_FRAGMENT
            // The first fragment taken fixes the version, threshold and kind. Every later one must
            // match them or it is refused as MIXED.
            if (version < 0) version = fragment.version
            if (neededLessOne < 0) neededLessOne = fragment.neededLessOne
            if (cut == null) cut = fragment.cut
            if (fragment.version != version || fragment.neededLessOne != neededLessOne ||
                fragment.cut != cut
            ) {
                throw Unreadable(Why.MIXED)
            }
            // The index selects the slot, so it must stay below SPLIT_MAX.
            if (fragment.index !in 0 until SPLIT_MAX) throw Malformed()
            // A duplicate keeps the first copy and is only reported.
            if (pieces[fragment.index] != null) return Taken.ALREADY_HELD
            pieces[fragment.index] = fragment.body
            return Taken.NEW
        }

        /** Numéros, à partir de 1, des morceaux qui manquent. */
        fun missing(): List<Int> {
            val n = needed ?: return emptyList()
            // Only indices below the threshold are listed, even when shared pieces above it are
            // held.
            return (0 until n).filter { pieces[it] == null }.map { it + 1 }
        }

        @Throws(Unreadable::class)
        fun assemble(): ByteArray {
            if (!reads(version)) throw Unreadable(Why.VERSION, version.toString())
            val n = needed ?: throw Unreadable(Why.MISSING)
            if (got < n) throw Unreadable(Why.MISSING, missing().joinToString(", "))

            // Bodies are joined in index order and decoded as one Base64url string.
            if (version == CUT) {
                val body = StringBuilder()
                for (piece in pieces) {
                    if (piece != null) body.append(piece)
                }
                return Base64Url.decode(body) ?: throw Unreadable(Why.DECODE)
            }

            if (cut == true) {
                // morceaux recollés bout à bout, dans l'ordre
                val out = ByteArrayOutputStream()
                for (i in 0 until n) {
                    val piece = pieces[i] ?: throw Unreadable(Why.MISSING, missing().joinToString(", "))
                    // Drops the two-character cut mark before decoding.
                    val part = Base45.decode(piece.substring(2)) ?: throw Unreadable(Why.DECODE)
                    out.write(part)
                    part.fill(0)
                }
                return out.toByteArray()
            }

            val base45 = version == BASE45
            val points = LinkedHashMap<Int, ByteArray>()
            try {
                for (piece in pieces) {
                    if (piece == null) continue
                    // The SHARED header is three decimal digits and the BASE45 header is two hex
                    // digits.
                    val width = if (base45) 2 else 3
                    val head = piece.take(width)
                    // en-tête : abscisse en chiffres ASCII, hexadécimaux en Base45
                    val ok = head.length == width &&
                        head.all { it.isAsciiDigit() || (base45 && it in 'A'..'F') }
                    if (!ok) throw Unreadable(Why.DECODE)
                    val abscissa = head.toInt(if (base45) 16 else 10)
                    // Abscissa 0 and anything above 255 are refused.
                    if (abscissa !in 1..255) throw Unreadable(Why.DECODE)
                    val body = piece.substring(width)
                    points[abscissa] = if (base45) {
                        Base45.decode(body)
                    } else {
                        Base64Url.decode(body)
                    } ?: throw Unreadable(Why.DECODE)
                }
                return try {
                    Shamir.combine(points)
                } catch (e: Throwable) {
                    throw Unreadable(Why.DECODE)
                }
            } finally {
                // Decoded shares are wiped on every path, including errors.
                points.values.forEach { it.fill(0) }
            }
        }

        /**
         * Forgets the set, so the next fragment fixes version, threshold and kind afresh.
         */
        fun clear() {
            version = -1
            neededLessOne = -1
            cut = null
            pieces.fill(null)
        }
    }

    /**
     * Un morceau lu : en-tête et corps.
     */
    class Fragment(
        val version: Int,
        val neededLessOne: Int,
        val index: Int,
        val body: String,
    ) {
        val cut: Boolean get() = version == CUT || (version == BASE45 && body.startsWith(CUT_MARK))
    }

    enum class Taken { NEW, ALREADY_HELD, NOT_A_FRAGMENT }

    enum class Why { MIXED, VERSION, MISSING, DECODE }

    /**
     * `detail` : la version refusée, ou les numéros des morceaux qui
     * manquent.
     */
    class Unreadable(val why: Why, val detail: String = "") : Exception(why.name)

    class Malformed : Exception("unreadable fragment")

    class TooLarge(val perSheet: Int, val most: Int = SHEET_MAX) :
        Exception("$perSheet bytes a sheet, $most at most")
}
