package org.velneto.foodjis.pgpid

import java.security.SecureRandom

/**
 * Shamir secret sharing over GF(2^8).
 *
 * A secret is split into numbered shares of which any threshold number
 * recombine into the secret.
 *
 * The field is GF(2^8) modulo x^8 + x^4 + x^3 + x^2 + 1 with generator 2,
 * handled in log/exp form. Each byte of the secret is shared independently
 * with its own random polynomial whose constant term is the secret byte, and a
 * share carries the evaluation at its number. A number of 0 is excluded
 * because it would hand out the secret byte itself.
 *
 * Shares come back as a map from share number to bytes.
 */
object Shamir {
    /** exp[i] = generator^i, doubled so a sum of two logs never needs a mod. */
    private val exp = IntArray(2 * 255)
    /**
     * log[0] is never set because zero has no logarithm, so every caller must treat a zero byte
     * separately.
     */
    private val log = IntArray(256)

    init {
        var element = 1
        for (power in 0 until 255) {
            exp[power] = element
            log[element] = power
            element = element shl 1
            // On overflow past eight bits, reduce by the field polynomial 0x11d.
            if (element and 0x100 != 0) element = element xor 0x11d
        }
        // Two logs each at most 254 sum to at most 508, which stays within the 510 entries.
        for (power in 255 until exp.size) exp[power] = exp[power - 255]
    }

    /** Evaluations of the random polynomials at [count] distinct random share numbers in 1..255. */
    fun split(
        secret: ByteArray,
        threshold: Int,
        count: Int,
        random: SecureRandom = SecureRandom(),
    ): Map<Int, ByteArray> {
        require(count in 1..255) { "count" }
        require(threshold in 1..count) { "threshold" }

        /**
         * Distinct nonzero random numbers.
         */
        val numbers = LinkedHashSet<Int>()
        // The set drops repeated draws, and count is at most 255, so the loop finishes once count
        // distinct numbers in 1..255 are found.
        while (numbers.size < count) numbers.add(1 + random.nextInt(255))

        /**
         * polynomials[index][byte], highest coefficient first: the last one,
         * the constant term, is the secret, the rest random.
         */
        val polynomials = Array(threshold) { degree ->
            if (degree == threshold - 1) {
                // A copy, so wiping the coefficients later leaves the caller's secret intact.
                secret.copyOf()
            } else {
                ByteArray(secret.size).also { random.nextBytes(it) }
            }
        }
        try {
            return numbers.associateWith { evaluate(polynomials, it) }
        } finally {
            // Runs even if evaluation throws, so neither the random coefficients nor the copied
            // secret stay in memory.
            polynomials.forEach { polynomial -> polynomial.fill(0) }
        }
    }

    private fun evaluate(polynomials: Array<ByteArray>, x: Int): ByteArray {
        val logX = log[x]
        /**
         * Horner in x over the field: starting from the highest coefficient,
         * each step multiplies by x and adds the next one; the last one added
         * is the secret.
         */
        val share = polynomials[0].copyOf()
        for (degree in 1 until polynomials.size) {
            val coefficient = polynomials[degree]
            for (i in share.indices) {
                // Zero times x is zero, and zero has no log to look up.
                val times = if (share[i] == 0.toByte()) {
                    0
                } else {
                    exp[log[share[i].toInt() and 255] + logX]
                }
                share[i] = (times xor (coefficient[i].toInt() and 255)).toByte()
            }
        }
        return share
    }

    /** The secret from at least the threshold number of shares. */
    fun combine(shares: Map<Int, ByteArray>): ByteArray {
        require(shares.isNotEmpty()) { "no share" }
        require(shares.keys.all { it in 1..255 }) { "share number" }
        val size = shares.values.first().size
        require(shares.values.all { it.size == size } ) { "shares of different sizes" }

        val secret = ByteArray(size)
        val usedNumbers = shares.keys.toList()
        // Fewer shares than the threshold still return bytes without any error, but they are not
        // the secret.
        for (x in usedNumbers) {
            /**
             * Lagrange coefficient at zero for this share, as a log: the
             * product over the other shares of x_j / (x_j - x_x), with
             * subtraction being xor in the field.
             */
            var numerator = 0
            var denominator = 0
            for (other in usedNumbers) {
                if (x == other) continue
                numerator = (numerator + log[other]) % 255
                // Map keys are distinct, so x xor other is never zero.
                denominator = (denominator + log[x xor other]) % 255
            }
            // Adding 255 keeps the difference nonnegative. For example, numerator 3 and
            // denominator 10 give (3 - 10 + 255) % 255 = 248.
            val coefficient = (numerator - denominator + 255) % 255
            val share = shares.getValue(x)
            for (i in 0 until size) {
                if (share[i] != 0.toByte()) {
                    secret[i] = (secret[i].toInt() xor exp[log[share[i].toInt() and 255] + coefficient]).toByte()
                }
            }
        }
        return secret
    }
}
