package org.velneto.foodjis

import android.content.Context
import java.io.File
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.pgpid.TokenCache

/**
 * Wording the passphrase cues share: the codes of the cards expected to answer, and how long the
 * PIN is held.
 */
object PinNote {

    /** How long [hold] keeps an authorization, in words. */
    fun holdLabel(context: Context, hold: PinCache.Hold): String = context.getString(
        when (hold) {
            // This when lists every Hold, so a new Hold value must get a label here before this
            // compiles.
            PinCache.Hold.NEVER -> R.string.pin_hold_never
            PinCache.Hold.FIVE_MINUTES -> R.string.pin_hold_five_minutes
            PinCache.Hold.FIFTEEN_MINUTES -> R.string.pin_hold_fifteen_minutes
            PinCache.Hold.HOUR -> R.string.pin_hold_hour
            PinCache.Hold.FOUR_HOURS -> R.string.pin_hold_four_hours
            PinCache.Hold.TWELVE_HOURS -> R.string.pin_hold_twelve_hours
        },
    )

    /**
     * The cards of the tokens whose authentication key is [authentication]; failing any, those of
     * the tokens of the anchor fingerprint.
     */
    fun expected(context: Context, authentication: String? = null): List<String> {
        val held = TokenCache(File(context.filesDir, "tokens")).list()
        val matching = authentication
            ?.let { wanted -> held.filter { it.authentication.equals(wanted, true) } }
            .orEmpty()
        val anchor = Settings(context).anchor
        // Fingerprints compare case-insensitively; the anchor is used only when no token matched
        // the authentication key.
        val chosen = matching.ifEmpty { held.filter { it.fingerprint.equals(anchor, true) } }
        // Tokens with no card are dropped and each card is listed once.
        return chosen.mapNotNull { it.card }.distinct()
    }

    /**
     * The expected cards and, when [pin] is set, how long the PIN is held, one line each.
     */
    fun text(
        context: Context,
        authentication: String? = null,
        cards: List<String>? = null,
        pin: Boolean = true,
    ): String = buildList {
        (cards ?: expected(context, authentication)).takeIf { it.isNotEmpty() }?.joinToString(", ")
            ?.let { add(context.getString(R.string.code_expected, it)) }
        // An empty card list adds no line, so with pin false the text may be empty.
        if (pin) {
            // This line follows the hold setting, not whether a PIN is held right now.
            val hold = Settings(context).pinHold
            add(
                if (hold == PinCache.Hold.NEVER) {
                    context.getString(R.string.code_not_held)
                } else {
                    context.getString(R.string.code_held_for, holdLabel(context, hold))
                },
            )
        }
    }.joinToString("\n")
}
