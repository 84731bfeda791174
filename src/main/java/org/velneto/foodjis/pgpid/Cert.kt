package org.velneto.foodjis.pgpid

import java.util.Date
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.pgpainless.PGPainless
import org.pgpainless.key.info.KeyRingInfo

/**
 * One public key [ring] as read at a given instant: its identities, the [standingUserIds]
 * among them, and a single [validity] verdict.
 *
 * [userIds] holds every identity the ring carries. [eid] and [emails] are read off the
 * standing ones, and [primaryEmail] is the address of the standing userId the key flags
 * as primary.
 */
class Cert private constructor(
    val ring: PGPPublicKeyRing,
    /** Fingerprint of the key, as PGPainless renders it. */
    val fingerprint: String,
    /** First eid named by the standing userIds (or by all userIds when none stand), or null. */
    val eid: String?,
    /** Distinct addresses found in the standing userIds. */
    val emails: List<String>,
    /** The address of the standing userId the key flags primary, or null if none is flagged. */
    val primaryEmail: String?,
    /** Every userId the ring carries, standing or not. */
    val userIds: List<String>,
    /** The valid userIds, or the valid and expired ones when none is valid. */
    val standingUserIds: List<String>,
    val validity: Validity,
    /** Why the cert is [Validity.BROKEN], or null if it is not. */
    val brokenBecause: Broken?,
    /** Creation time of the primary key, or the epoch if it cannot be read. */
    val created: Date,
    /** Primary key expiration, or null if it never expires. */
    val expires: Date?,
    /** When the primary key was revoked, or null if it is not. */
    val revoked: Date?,
) {
    /** Decides whether a key is certified for the given userIds. */
    fun interface Trust {
        /** Whether the key with [fingerprint] is certified for [userIds]. */
        fun isCertified(fingerprint: String, userIds: List<String>): Boolean
    }

    companion object {
        /**
         * Default auto-expiry for keys that carry no expiration date; `null` switches it off,
         * so such keys never lapse.
         */
        @Volatile var defaultLent: AutoExpire? = null

        /** One `<local@domain>` address in a userId, as it sits between the angle brackets. */
        private val bracketed = Regex("<([^<>@\\s]+@[^<>@\\s]+\\.[^<>@\\s]+)>")

        /**
         * Whether a key created at [created] has out-lived [lent] at [now]. The boundary is
         * strict (`>`): a key exactly at the threshold still stands.
         */
        fun lentLapsed(created: Date?, lent: AutoExpire?, now: Date): Boolean {
            val created = created ?: return false        // creation unknown = benefit of the doubt
            val lent = lent ?: return false              // sweep off = lent keys stand for ever
            // The product is worked in Long because of the 24L. For example, 30 days is
            // 2,592,000,000 ms, which is past Int's maximum of 2,147,483,647.
            return now.time - created.time > lent.days * 24L * 60 * 60 * 1000
        }

        /**
         * Parse [ring] at [now].
         *
         * [trust] decides whether a sound key is `CERTIFIED`. With [checkEid], only the
         * standing identity naming an eid is asked about, and the cert is broken with
         * `SEVERAL_EIDS` when several eids are named or `NO_EID` when none is.
         *
         * [lent] lets a key without an expiration date lapse after the given period; it
         * defaults to [defaultLent].
         */
        fun of(
            ring: PGPPublicKeyRing,
            now: Date = Date(),
            trust: Trust? = null,
            checkEid: Boolean = false,
            lent: AutoExpire? = defaultLent,
        ): Cert {
            // All info reads below are evaluated at now, not at the current clock.
            val info = PGPainless.inspectKeyRing(ring, now)
            val userIds = orNullOnFailure { info.userIds } ?: emptyList()
            // An empty valid list falls back to valid and expired userIds, so an expired key still
            // yields emails and eids to report.
            val standingUserIds = orNullOnFailure { info.validUserIds }
                ?.takeIf { it.isNotEmpty() }
                ?: orNullOnFailure { info.validAndExpiredUserIds }
                ?: emptyList()
            // Eids come from the standing userIds, or from all of them when none stand.
            val votes = standingUserIds.ifEmpty { userIds }
            // Distinct so one eid named by two userIds counts once and does not trigger
            // SEVERAL_EIDS.
            val eids = votes.mapNotNull { Eid.of(it) }.distinct()
            val emails = standingUserIds.mapNotNull { addressIn(it) }.distinct()
            // A failing revocation read counts as not revoked.
            val revoked = orNullOnFailure { info.revocationState }
                ?.let { !it.isNotRevoked } ?: false
            val expires = orNullOnFailure { info.primaryKeyExpirationDate }
            val fingerprint = info.fingerprint.toString()

            // The identity asked about when checking the eid: a standing userId starting with
            // "UID" that names an eid, else any standing userId that names one.
            val identity = standingUserIds.firstOrNull { it.startsWith("UID") && Eid.of(it) != null }
                ?: standingUserIds.firstOrNull { Eid.of(it) != null }
            // With checkEid, trust sees at most the one identity; with none it gets an empty list.
            val trustVotes = if (checkEid) listOfNotNull(identity) else standingUserIds
            // Weak only when the policy rejects the primary key; a failing check is not weak.
            val primary = ring.publicKey
            // Comparing with false makes a thrown or null policy check count as not weak.
            val weak = orNullOnFailure {
                PGPainless.getPolicy().publicKeyAlgorithmPolicy
                    .isAcceptable(primary.algorithm, primary.bitStrength)
            } == false
            // Order sets precedence: a weak key reports WEAK_KEY even with no address, and eid
            // counts matter only under checkEid.
            val brokenBecause: Broken? = when {
                weak -> Broken.WEAK_KEY
                emails.isEmpty() -> Broken.NO_ADDRESS
                !checkEid -> null
                eids.size > 1 -> Broken.SEVERAL_EIDS
                eids.isEmpty() -> Broken.NO_EID
                else -> null
            }
            // A key without an expiration date lapses once it is older than [lent].
            val lapsedSelfAsserted =
                expires == null &&
                    lentLapsed(orNullOnFailure { info.creationDate }, lent, now)
            // Order sets precedence: broken beats revoked, revoked beats expired, and trust is
            // asked only when the key is sound, unrevoked and unexpired.
            val validity = when {
                brokenBecause != null -> Validity.BROKEN
                revoked -> Validity.REVOKED
                // before is strict, so a key expiring exactly at now still stands.
                expires != null && expires.before(now) -> Validity.EXPIRED
                lapsedSelfAsserted -> Validity.EXPIRED
                trust?.isCertified(fingerprint, trustVotes) == true -> Validity.CERTIFIED
                else -> Validity.UNCERTIFIED
            }

            // The address of the standing userId the key flags primary, if any.
            val primaryEmail = orNullOnFailure { flaggedUserId(info, standingUserIds) }
                ?.let { addressIn(it) }

            // The revocation date falls back to the revocation self-signature's creation time only
            // when the key is known revoked.
            return Cert(
                ring = ring,
                fingerprint = fingerprint,
                eid = eids.firstOrNull(),
                emails = emails,
                primaryEmail = primaryEmail,
                userIds = userIds,
                standingUserIds = standingUserIds,
                validity = validity,
                brokenBecause = brokenBecause,
                created = orNullOnFailure { info.creationDate } ?: Date(0),
                expires = expires,
                revoked = orNullOnFailure { info.revocationDate }
                    ?: if (revoked) orNullOnFailure { info.revocationSelfSignature?.creationTime } else null,
            )
        }

        /** Runs [block], returning null on any failure instead of throwing. */
        private inline fun <T> orNullOnFailure(block: () -> T?): T? =
            try { block() } catch (_: Throwable) { null }

        /** The first standing userId whose latest certification flags it as primary. */
        private fun flaggedUserId(info: KeyRingInfo, standingUserIds: List<String>): String? =
            standingUserIds.firstOrNull { userId ->
                orNullOnFailure {
                    // Only the latest certification counts, so a primary flag it supersedes is
                    // ignored.
                    info.getLatestUserIdCertification(userId)
                        ?.hashedSubPackets?.isPrimaryUserID
                } == true
            }

        /**
         * The address a userId binds a key to: the mailbox between angle brackets, or the
         * whole trimmed userId when it is a bare address with no spaces or colons.
         */
        private fun addressIn(userId: String): String? {
            // The first bracketed address wins when a userId holds several.
            bracketed.find(userId)?.let { return it.groupValues[1] }
            val bare = userId.trim()
            return bare.takeIf { ' ' !in it && ':' !in it && bracketed.matches("<$it>") }
        }

    }
}
