// Stand-in for the network classes of pgpainless-wot 1.0.0 (org.pgpainless.wot.network), which
// the registry does not serve: only what the app's pgpid/Wot.kt names, plus the network itself.
package org.pgpainless.wot.network

import java.util.Date
import java.util.Locale

/** A certificate's fingerprint, compared in upper case. */
class Fingerprint(fingerprint: String) {
    private val value = fingerprint.uppercase(Locale.ROOT)

    override fun equals(other: Any?): Boolean = other is Fingerprint && other.value == value
    override fun hashCode(): Int = value.hashCode()
    override fun toString(): String = value
}

/** The instant the network is evaluated at. */
interface ReferenceTime {
    val timestamp: Date

    companion object {
        fun now(): ReferenceTime = object : ReferenceTime {
            override val timestamp = Date()
        }
    }
}

/** A trust root: a certificate trusted on its own, up to [amount] (120 is full trust). */
data class Root(val fingerprint: Fingerprint, val amount: Int) {
    constructor(fingerprint: Fingerprint) : this(fingerprint, 120)
}

/** The trust roots; a root named twice keeps its larger amount. */
class Roots(roots: List<Root>) {
    internal val amounts: Map<Fingerprint, Int> =
        roots.groupBy { it.fingerprint }.mapValues { (_, same) -> same.maxOf { it.amount } }
}

/**
 * One certificate as read at the reference time: [usable] when neither expired nor revoked,
 * with the user ids that are validly self-signed and unrevoked.
 */
class Node(val fingerprint: Fingerprint, val usable: Boolean, val userIds: Set<String>)

/**
 * The standing certification of [issuer] over [target]'s [userId], or, when [userId] is null, a
 * delegation over the whole certificate. [depth] and [amount] come from its trust signature
 * (0 and 120 without one); [regexes], when any, limit the user ids it may introduce.
 */
class Certification(
    val issuer: Fingerprint,
    val target: Fingerprint,
    val userId: String?,
    val depth: Int,
    val amount: Int,
    val regexes: List<Regex>,
)

/** The certificates and, by target, the certifications between them. */
class Network(
    val nodes: Map<Fingerprint, Node>,
    val into: Map<Fingerprint, List<Certification>>,
)
