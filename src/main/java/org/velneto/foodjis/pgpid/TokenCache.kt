package org.velneto.foodjis.pgpid

import java.io.File

/**
 * Cache of PGP-id tokens seen on this device.
 *
 * One small file per token under [dir], named after the letters and digits of the token id.
 */
class TokenCache(private val dir: File) {

    /** A remembered token and when it was last seen. */
    data class Token(
        val id: String,
        val fingerprint: String?,
        val card: String?,
        val eid: String?,
        val email: String?,
        val seen: Long,
        /** The trust anchor recorded for [id], if any. */
        val authentication: String? = null,
    )

    init {
        dir.mkdirs()
    }

    /** Remember (or refresh) [token]. Tokens with a blank id are ignored; write failures are swallowed. */
    fun remember(token: Token) {
        if (token.id.isBlank()) return
        runCatching {
            val out = fileFor(token.id)
            val text = buildString {
                append("id=${token.id}\n")
                token.fingerprint?.let { append("fingerprint=$it\n") }
                token.card?.let { append("card=$it\n") }
                token.eid?.let { append("eid=$it\n") }
                token.email?.let { append("email=$it\n") }
                token.authentication?.let { append("authentication=$it\n") }
                append("seen=${token.seen}\n")
            }
            out.writeText(text)
        }
    }

    /** All remembered tokens, most-recently-seen first. Unreadable files are skipped. */
    fun list(): List<Token> =
        dir.listFiles { f -> f.isFile }?.mapNotNull { f -> runCatching { read(f) }.getOrNull() }
            ?.sortedByDescending { it.seen }
            ?: emptyList()

    fun forget(id: String): Boolean = fileFor(id).delete()

    private fun read(file: File): Token? {
        val kv = file.readLines().mapNotNull { line ->
            val i = line.indexOf('=')
            // Splits at the first '=', so values may contain '='; lines with no key are dropped,
            // and a repeated key keeps its last value.
            if (i <= 0) null else line.substring(0, i) to line.substring(i + 1)
        }.toMap()
        val id = kv["id"] ?: return null
        // A missing or non-numeric seen becomes 0, which sorts last in list().
        return Token(
            id = id,
            fingerprint = kv["fingerprint"],
            card = kv["card"],
            eid = kv["eid"],
            email = kv["email"],
            seen = kv["seen"]?.toLongOrNull() ?: 0L,
            authentication = kv["authentication"],
        )
    }

    /**
     * The trust anchor recorded for card [id] (matched ignoring case), or null if the card is
     * unknown or has none.
     */
    fun authenticationOf(id: String): String? =
        list().firstOrNull { it.id.equals(id, ignoreCase = true) }?.authentication

    /**
     * Record [authentication] as the trust anchor for card [id]. A no-op if card [id] is unknown or
     * its anchor is already [authentication].
     */
    fun learn(id: String, authentication: String) {
        val known = list().firstOrNull { it.id.equals(id, ignoreCase = true) } ?: return
        // Compared ignoring case, so an anchor differing only in case is not rewritten; a missing
        // anchor never equals the new one and gets learned.
        if (known.authentication.equals(authentication, ignoreCase = true)) return
        // Writes to the file of the stored id, replacing the card's existing file.
        remember(known.copy(authentication = authentication))
    }

    /**
     * Only letters and digits are kept, so ids that differ just in other characters share one file
     * and the last write wins.
     */
    private fun fileFor(id: String): File = File(dir, id.filter { it.isLetterOrDigit() })

    /**
     * An existing anchor is never replaced by the met one.
     */
    companion object {
        /**
         * The anchor to keep after a meeting: the [current] anchor if there is one, otherwise
         * [met]; null if neither exists.
         */
        fun anchorAfterMeeting(current: String?, met: String?): String? = current ?: met
    }
}
