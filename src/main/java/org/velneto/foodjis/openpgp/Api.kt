package org.velneto.foodjis.openpgp

/**
 * The whole Intents API, as far as this version speaks it.
 *
 * Everything in here is a function over plain values: nothing touches the
 * keys and nothing knows what an Intent is. The caller reads the Ask out of
 * the Intent, hands it here, and writes the Reply back where it came from.
 *
 * What we do NOT answer yet must still get a reply, so an action we do not
 * know is answered with a refusal.
 */
object Api {

    /**
     * What sits between an Intent and an answer, none of which the Intent
     * itself can decide.
     *
     *  - [NO_IDENTITY]: there is nothing here that can sign.
     *  - [UNKNOWN_KEY]: we hold no key for an address or key id that was named.
     *  - [CONSENT]: the user has not said yes to *this*.
     */
    enum class Why { CONSENT, UNKNOWN_KEY, NO_IDENTITY }

    /**
     * What we answer with. [Refused] carries an error code and a sentence
     * for the developer.
     */
    sealed interface Reply {
        /** It is done. */
        object Ok : Reply

        /** The ciphertext is to be decrypted and verified. */
        object Verify : Reply

        /** The user has to act first, and this is why. */
        data class NeedsUser(val why: Why) : Reply

        /** It is not done, and this is why. */
        data class Refused(val code: Int, val says: String) : Reply

        /**
         * The key id this identity signs with, answered to GET_SIGN_KEY_ID.
         */
        data class SignKey(val keyId: Long) : Reply

        /** The key ids found for the addresses that were asked about. */
        data class Keys(val keyIds: List<Long>) : Reply

        /**
         * A signature with [keyId], in the given [shape]: detached, inline
         * or cleartext.
         */
        data class Signs(
            val keyId: Long,
            val armored: Boolean,
            val shape: Shape = Shape.DETACHED,
        ) : Reply

        /** SIGN_AND_ENCRYPT, and plain ENCRYPT with no [signWith]. */
        data class Seals(
            val signWith: Long?,
            val armored: Boolean,
        ) : Reply

        /** QUERY_AUTOCRYPT_STATUS: how well the named addresses hold. */
        data class Autocrypt(val status: Int, val confirmed: Boolean) : Reply
    }

    /**
     * The signature form chosen by the action: DETACHED_SIGN, SIGN or CLEARTEXT_SIGN.
     */
    enum class Shape { DETACHED, INLINE, CLEARTEXT }

    /** Where an address stands, which is as much as anyone outside needs. */
    enum class Standing { NOTHING, HELD, CERTIFIED }

    /** The bit of the world an answer depends on, and nothing else. */
    interface Keyring {
        fun holds(keyId: Long): Boolean
        fun keyIdsFor(addresses: List<String>): List<Long>
        fun standingOf(address: String): Standing
        fun signingKeyId(): Long?
    }

    /**
     * An Ask is the Intent with the parts that have opinions pulled out.
     */
    data class Ask(
        val action: String,
        val apiVersion: Int,
        val userIds: List<String> = emptyList(),
        val keyId: Long? = null,
        val signKeyId: Long? = null,
        val armored: Boolean = false,
        val keyIds: List<Long> = emptyList(),
    )

    /**
     * What stands in the way of using this identity: a missing identity
     * first, then missing consent; null when nothing does.
     */
    fun whatStopsOpening(allowed: Boolean, hasIdentity: Boolean): Why? = when {
        /**
         * Identity is checked before consent, so a device with no identity reports NO_IDENTITY
         * even when consent is also missing.
         */
        !hasIdentity -> Why.NO_IDENTITY
        !allowed -> Why.CONSENT
        else -> null
    }

    fun answer(ask: Ask, allowed: Boolean, keyring: Keyring): Reply {
        // Only newer versions are refused, with code 1. Every version up to 12 is accepted, since
        // there is no lower bound.
        if (ask.apiVersion > ApiWords.API_VERSION) {
            return Reply.Refused(
                ApiWords.ERROR_INCOMPATIBLE_API_VERSIONS,
                "this provider speaks version 12, not ${ask.apiVersion}",
            )
        }
        // This runs before the consent check, so actions in NEVER are refused even when the user
        // has said yes.
        if (ask.action in ApiWords.NEVER) {
            return Reply.Refused(
                code = ApiWords.ERROR_GENERIC,
                says = "${ask.action} would hand over the secret of this identity, " +
                    "which is on a card and never leaves it",
            )
        }
        // Actions outside LENDS_THE_IDENTITY skip this check and get an answer without consent.
        if (ask.action in ApiWords.LENDS_THE_IDENTITY && !allowed) {
            return Reply.NeedsUser(Why.CONSENT)
        }
        // Every action not listed here, known or not, still gets a Refused reply.
        return when (ask.action) {
            "org.openintents.openpgp.action.DETACHED_SIGN" -> signing(ask, keyring, Shape.DETACHED)
            "org.openintents.openpgp.action.SIGN" -> signing(ask, keyring, Shape.INLINE)
            "org.openintents.openpgp.action.CLEARTEXT_SIGN" -> signing(ask, keyring, Shape.CLEARTEXT)

            "org.openintents.openpgp.action.ENCRYPT" -> sealing(ask, keyring, signWith = false)
            "org.openintents.openpgp.action.SIGN_AND_ENCRYPT" -> sealing(ask, keyring, signWith = true)

            "org.openintents.openpgp.action.DECRYPT_VERIFY" -> Reply.Verify

            "org.openintents.openpgp.action.GET_KEY_IDS" -> Reply.Keys(keyring.keyIdsFor(ask.userIds))
            "org.openintents.openpgp.action.GET_SIGN_KEY_ID" -> keyring.signingKeyId()
                ?.let(Reply::SignKey)
                ?: Reply.NeedsUser(Why.NO_IDENTITY)
            "org.openintents.openpgp.action.GET_KEY" -> ask.keyId?.let { wanted ->
                if (keyring.holds(wanted)) Reply.Ok else Reply.NeedsUser(Why.UNKNOWN_KEY)
            } ?: Reply.Refused(ApiWords.ERROR_GENERIC, "no key id was given")

            "org.openintents.openpgp.action.QUERY_AUTOCRYPT_STATUS" -> {
                val standings = ask.userIds.map(keyring::standingOf)
                when {
                    // An empty address list counts like an unheld address: status 0, not
                    // confirmed.
                    standings.isEmpty() || Standing.NOTHING in standings ->
                        Reply.Autocrypt(ApiWords.AUTOCRYPT_STATUS_UNAVAILABLE, confirmed = false)
                    // Every address has a key; confirmed only if all are certified.
                    else ->
                        Reply.Autocrypt(ApiWords.AUTOCRYPT_STATUS_AVAILABLE, confirmed = standings.all { it == Standing.CERTIFIED })
                }
            }

            "org.openintents.openpgp.action.CHECK_PERMISSION" -> Reply.Ok

            else -> Reply.Refused(
                code = ApiWords.ERROR_GENERIC,
                says = "this version of foodjis does not answer ${ask.action} yet",
            )
        }
    }

    private fun signing(ask: Ask, keyring: Keyring, shape: Shape): Reply {
        // A missing identity is reported before any named signKeyId is compared, so it takes
        // precedence.
        val ours = keyring.signingKeyId() ?: return Reply.NeedsUser(Why.NO_IDENTITY)
        // If the caller named a key and it is not ours, we do not get to
        // substitute one: refuse it plainly.
        ask.signKeyId?.let {
            // A null signKeyId means whatever key we hold is used. A matching one passes
            // unchanged.
            if (it != ours) {
                return Reply.Refused(
                    ApiWords.ERROR_GENERIC,
                    "this identity signs with ${named(ours)}, not ${named(it)}",
                )
            }
        }
        return Reply.Signs(ours, ask.armored, shape)
    }

    /**
     * Unheld addresses are checked before the empty-recipients refusal, so NeedsUser(UNKNOWN_KEY)
     * wins over Refused when both apply.
     */
    private fun sealing(ask: Ask, keyring: Keyring, signWith: Boolean): Reply {
        // We never lock something for an address we hold no key for.
        if (ask.userIds.any { keyring.standingOf(it) == Standing.NOTHING })
            return Reply.NeedsUser(Why.UNKNOWN_KEY)

        if (ask.userIds.isEmpty() && ask.keyIds.isEmpty())
            return Reply.Refused(ApiWords.ERROR_GENERIC, "nobody was named to lock this for")

        // Plain ENCRYPT returns here, so it never needs a signing key or an identity.
        if (!signWith) return Reply.Seals(null, ask.armored)

        val ours = keyring.signingKeyId() ?: return Reply.NeedsUser(Why.NO_IDENTITY)
        ask.signKeyId?.let {
            if (it != ours) {
                return Reply.Refused(
                    ApiWords.ERROR_GENERIC,
                    "this identity signs with ${named(ours)}, not ${named(it)}",
                )
            }
        }
        return Reply.Seals(ours, ask.armored)
    }

    /**
     * This prints all 16 hex digits, zero-padded, with negatives in two's complement. For example,
     * 255 gives 0x00000000000000FF and -1 gives 0xFFFFFFFFFFFFFFFF.
     */
    private fun named(keyId: Long): String =
        java.lang.String.format("0x%016X", keyId)
}
