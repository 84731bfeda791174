// Stand-in for pgpainless-wot 1.0.0's WebOfTrustAPI and AuthenticationLevel (not served by the
// registry): authenticates a binding of a certificate and a user id from the trust roots over a
// certification network, as a flow of certification paths. Only `authenticate` is here.
package org.pgpainless.wot.api

import org.pgpainless.wot.network.Certification
import org.pgpainless.wot.network.Fingerprint
import org.pgpainless.wot.network.Network
import org.pgpainless.wot.network.ReferenceTime
import org.pgpainless.wot.network.Roots

/** How much trust a binding needs; 120 is full trust. */
enum class AuthenticationLevel(val amount: Int) {
    Fully(120),
}

/**
 * Authentication over [network] from [trustRoots], asking for [trustAmount]. Gossip and the
 * certification-network mode are not offered: [gossip] and [certificationNetwork] are taken as
 * false. The network was read at its own reference time, so [referenceTime] changes nothing.
 */
@Suppress("UNUSED_PARAMETER")
class WebOfTrustAPI(
    private val network: Network,
    private val trustRoots: Roots,
    gossip: Boolean,
    certificationNetwork: Boolean,
    trustAmount: AuthenticationLevel,
    referenceTime: ReferenceTime,
) {
    private val needed = trustAmount.amount

    /** The [amount] the paths found carry; [acceptable] when it reaches the amount asked. */
    class Result(val amount: Int, targetAmount: Int) {
        val acceptable: Boolean = amount >= targetAmount
    }

    // One hop of a path, towards the target: the certification taken, the amount the rest of
    // the path carries, and the hop after it.
    private class Hop(val edge: Certification, val amount: Int, val next: Hop?) {
        fun passes(fp: Fingerprint): Boolean {
            var h: Hop? = this
            while (h != null) {
                if (h.edge.target == fp) return true
                h = h.next
            }
            return false
        }
    }

    /**
     * How well [fingerprint] is authenticated as holding [userId]. A root's own user ids count
     * with the root's amount. Then paths are added, best first (largest amount, then shortest),
     * each taking its amount off the certifications it runs over and off its root, until the
     * amount asked is reached or no path is left. A path's last certification names [userId];
     * each one before it needs a trust depth at least the number of hops after it, and its
     * regular expressions, if any, must match [userId]. [email] is taken as false.
     */
    fun authenticate(fingerprint: Fingerprint, userId: String, email: Boolean): Result {
        val node = network.nodes[fingerprint]
        if (node == null || !node.usable || userId !in node.userIds) return Result(0, needed)
        val left = HashMap(trustRoots.amounts.filterKeys { network.nodes[it]?.usable == true })
        val used = HashMap<Pair<Fingerprint, Fingerprint>, Int>()
        var total = left.remove(fingerprint) ?: 0
        while (total < needed) {
            val (root, path) = best(fingerprint, userId, left, used) ?: break
            total += path.amount
            left[root] = left.getValue(root) - path.amount
            var h: Hop? = path
            while (h != null) {
                val pair = h.edge.issuer to h.edge.target
                used[pair] = (used[pair] ?: 0) + path.amount
                h = h.next
            }
        }
        return Result(total, needed)
    }

    /** What is left of [edge]: its amount, capped at its issuer's when the issuer is a root, less what paths took. */
    private fun residual(edge: Certification, used: Map<Pair<Fingerprint, Fingerprint>, Int>): Int {
        val cap = trustRoots.amounts[edge.issuer]?.let { minOf(it, edge.amount) } ?: edge.amount
        return cap - (used[edge.issuer to edge.target] ?: 0)
    }

    /**
     * The best path still open from a root with amount left to the binding, with that root.
     * Paths are grown backwards from the target one hop a round; a round keeps, for each
     * certificate, the best way on from it.
     */
    private fun best(
        target: Fingerprint,
        userId: String,
        left: Map<Fingerprint, Int>,
        used: Map<Pair<Fingerprint, Fingerprint>, Int>,
    ): Pair<Fingerprint, Hop>? {
        var found: Pair<Fingerprint, Hop>? = null
        var round = HashMap<Fingerprint, Hop>()
        for (edge in network.into[target].orEmpty()) {
            if (edge.userId != userId) continue
            val amount = residual(edge, used)
            if (amount > 0 && amount > (round[edge.issuer]?.amount ?: 0)) round[edge.issuer] = Hop(edge, amount, null)
        }
        var hops = 0
        while (round.isNotEmpty()) {
            for ((fp, hop) in round) {
                val amount = minOf(hop.amount, left[fp] ?: 0)
                // Rounds go from short to long, so only a larger amount displaces what was found.
                if (amount > (found?.second?.amount ?: 0)) found = fp to Hop(hop.edge, amount, hop.next)
            }
            hops++
            if (hops >= network.nodes.size) break
            val next = HashMap<Fingerprint, Hop>()
            for ((via, hop) in round) {
                // A fully trusted root starts its own paths rather than lengthening others.
                if ((trustRoots.amounts[via] ?: 0) >= needed) continue
                val introducer = network.nodes[via] ?: continue
                if (!introducer.usable) continue
                for (edge in network.into[via].orEmpty()) {
                    if (edge.depth < hops) continue
                    if (edge.userId != null && edge.userId !in introducer.userIds) continue
                    if (edge.regexes.isNotEmpty() && edge.regexes.none { it.containsMatchIn(userId) }) continue
                    if (edge.issuer == target || hop.passes(edge.issuer)) continue
                    val amount = minOf(residual(edge, used), hop.amount)
                    if (amount > 0 && amount > (next[edge.issuer]?.amount ?: 0)) next[edge.issuer] = Hop(edge, amount, hop)
                }
            }
            round = next
        }
        return found
    }
}
