package org.velneto.foodjis.pgpid

import org.velneto.foodjis.R

/**
 * What a Token Check result tells the person, in words. Pure
 * formatting over [TokenCheck]'s answers.
 */
object TokenDisplay {

    /** The reason a field is missing, in the person's words. */
    fun reason(field: TokenCheck.Field): String = Words.of(when (field) {
        // The when has no else, so adding a Field without a case here stops the build.
        TokenCheck.Field.NAME     -> R.string.token_lacks_name
        TokenCheck.Field.ID       -> R.string.token_lacks_eid
        TokenCheck.Field.EMAIL    -> R.string.token_lacks_email
        TokenCheck.Field.SKEY     -> R.string.token_lacks_skey
        TokenCheck.Field.EKEY     -> R.string.token_lacks_ekey
        TokenCheck.Field.AKEY     -> R.string.token_lacks_akey
        TokenCheck.Field.CERTURL  -> R.string.token_lacks_certurl
        TokenCheck.Field.CKEY     -> R.string.token_lacks_ckey
        TokenCheck.Field.TOKEN_ID -> R.string.token_lacks_token_id
        TokenCheck.Field.AVERSION -> R.string.token_lacks_aversion
        TokenCheck.Field.MSN      -> R.string.token_lacks_msn
    })

    /**
     * The verdict under the card: no token, a PGP ID token, a blank
     * token, or the list of what it lacks.
     */
    fun verdict(result: TokenCheck.Result): String = when {
        // This is checked first, so a result with code 1 shows the no-token verdict whatever
        // isPgpId or isBlank hold.
        result.code == TokenCheck.NO_CARD -> Words.of(R.string.token_verdict_none)
        // A result that is both a PGP ID and blank shows as a PGP ID.
        result.isPgpId     -> Words.of(R.string.token_verdict_pgpid)
        result.isBlank     -> Words.of(R.string.token_verdict_blank)
        else -> Words.of(
            R.string.token_verdict_lacks,
            result.missing.joinToString(", ") { reason(it) })
    }

    /** The name the card introduces itself by: its MSN field, or null. */
    fun label(result: TokenCheck.Result): String? = result.get(TokenCheck.Field.MSN)

    /**
     * The card items as (label, value) rows: application, token number
     * and certificate URL. Only fields actually present.
     */
    fun card(result: TokenCheck.Result): List<Pair<String, String>> {
        val rows = mutableListOf<Pair<String, String>>()
        fun add(labelRes: Int, field: TokenCheck.Field) {
            result.get(field)?.let { rows += Words.of(labelRes) to it }
        }
        // Rows keep this order. An absent field leaves no row, so the list may be empty.
        add(R.string.token_row_application, TokenCheck.Field.AVERSION)
        add(R.string.token_row_number,      TokenCheck.Field.TOKEN_ID)
        add(R.string.token_row_certurl,     TokenCheck.Field.CERTURL)
        return rows
    }
}
