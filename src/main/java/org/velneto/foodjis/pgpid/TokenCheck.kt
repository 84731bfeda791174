package org.velneto.foodjis.pgpid

import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.velneto.foodjis.R
import org.velneto.foodjis.card.Aid
import org.velneto.foodjis.card.OpenPgpCard

/**
 * Reads the PGP/ID fields off an already-read [Card] and looks up the certificate they point to,
 * from the issuer's server, the configured keyserver, the local store or the card itself.
 */
class TokenCheck(
    private val store: CertStore,
    private val keyserver: Keyserver = Keyserver(),
    private val certGet: CertGet = CertGet(store, keyserver),
) {
    /**
     * Everything read from a token: the OpenPGP card fields and the PGP/ID pointer.
     */
    data class Card(
        val aid: Aid? = null,
        val url: String? = null,
        val cardholderName: String? = null,
        val login: String? = null,
        val fingerprints: OpenPgpCard.Fingerprints? = null,
        /** The binary certificate the card carries, when it carries one. */
        val embeddedCertificate: ByteArray? = null,
    )

    /** The PGP/ID fields and the token's own identifiers. */
    enum class Field(val label: String, val required: Boolean) {
        NAME("pgpid_name", true),
        ID("pgpid_id", true),
        EMAIL("pgpid_email", true),
        SKEY("pgpid_Skeyfpr", true),
        EKEY("pgpid_Ekeyfpr", true),
        AKEY("pgpid_Akeyfpr", true),
        CERTURL("pgpid_certurl", true),
        CKEY("pgpid_Ckeyfpr", false),
        TOKEN_ID("token_ID", false),
        AVERSION("token_AVersion", false),
        MSN("token_MSN", false),
    }

    /** The result of reading a token's PGP/ID fields. */
    class Result(
        val values: Map<Field, String>,
        /** The certificate the fields were checked against, if one was found. */
        val certificate: PGPPublicKeyRing?,
        answered: Boolean,
    ) {
        /**
         * Seven fields are required, so this list holds 0 to 7 entries; put stores only non-blank
         * values, so a field that was read but blank also counts as missing.
         */
        val missing: List<Field> = Field.entries.filter { it.required && values[it].isNullOrEmpty() }

        // 100 plus the number of missing required fields; BLANK when all of them are missing.
        val code: Int =
            when {
                // NO_CARD wins over every other code, even when values are present.
                !answered -> NO_CARD
                // Missing-field codes run from 101 to 107; for example, a card lacking EMAIL and
                // CERTURL gives 102.
                missing.isNotEmpty() -> missing.size + 100
                else -> OK
            }

        val isBlank: Boolean
            get() = code == BLANK

        val isPgpId: Boolean
            get() = code == OK

        /**
         * This is set only when a certificate was found.
         */
        val fingerprint: String?
            get() = values[Field.CKEY]

        operator fun get(field: Field): String? = values[field]
    }

    /** Read the fields of a [Card], overridden by those of its certificate when one is found. */
    fun check(
        card: Card,
        fetch: Boolean = true,
    ): Result {
        // Resolve runs first, and its returned fingerprint is the fallback store key when the card
        // has no anchor.
        val url = resolve(card, fetch)
        val v = mutableMapOf<Field, String>()

        fun put(
            f: Field,
            s: String?,
        ) {
            // Values are trimmed, and blank ones are never stored, so they show up as missing.
            if (!s.isNullOrBlank()) v[f] = s.trim()
        }

        put(Field.TOKEN_ID, card.aid?.hex)
        put(Field.AVERSION, card.aid?.version?.let { "OpenPGP $it" })
        // With neither part present this joins to "", which put drops.
        put(Field.MSN, listOfNotNull(card.aid?.manufacturer, card.aid?.serial).joinToString(" "))
        put(Field.CERTURL, card.url)
        put(Field.SKEY, card.fingerprints?.signature)
        put(Field.EKEY, card.fingerprints?.encryption)
        put(Field.AKEY, card.fingerprints?.authentication)
        put(Field.NAME, cleanName(card.cardholderName))
        put(Field.EMAIL, emailIn(card.cardholderName) ?: emailIn(card.login))
        put(Field.ID, Eid.bare(card.login) ?: Eid.of(card.login))

        // The certificate: by the card's key, else by the resolved fingerprint.
        val anchor = card.fingerprints?.anchor
        val imported =
            (anchor?.let { store.findByKey(it) } ?: url?.let { store.get(it) })
        imported?.let { key ->
            val c = Cert.of(key)
            put(Field.CKEY, c.fingerprint)
            // Certificate values overwrite the card's directly and skip put's blank check.
            c.eid?.let { v[Field.ID] = it }
            // The certificate's address overrides the one read off the card.
            (c.primaryEmail ?: c.emails.firstOrNull())?.let { v[Field.EMAIL] = it }
            fullName(c)?.let { v[Field.NAME] = it }
        }
        // Answered is always true here, so check never yields NO_CARD.
        return Result(v, imported, true)
    }

    /**
     * Resolve from a server URL, an email and a fingerprint by building the equivalent [Card].
     */
    fun resolve(
        url: String?,
        email: String?,
        fingerprint: String?,
    ): String? =
        resolve(
            Card(
                url = url,
                // The address goes in the cardholder name, where emailIn finds it.
                cardholderName = email,
                fingerprints = OpenPgpCard.Fingerprints(fingerprint, null, null),
            ),
        )

    /**
     * Get the cert to check against, as a stored fingerprint.
     *
     * With [fetch], the issuer's URL and the configured keyserver are tried first; otherwise only
     * certificates already stored or carried by the card are used.
     */
    fun resolve(
        card: Card,
        fetch: Boolean = true,
    ): String? {
        if (fetch) {
            // 1. The issuer's own server.
            card.url?.takeIf { it.isNotBlank() }
                ?.let { keyserver.fetchUrl(it.trim())?.let { r -> runCatching { certGet.importResponse(r) }.getOrNull()?.firstOrNull() } }
                ?.let { return it }
            // 2. The configured server, by fingerprint, then by address.
            card.fingerprints?.anchor?.let { certGet.fetch("0x$it").firstOrNull()?.let { return it } }
            (emailIn(card.cardholderName) ?: emailIn(card.login))
                ?.let { certGet.fetch(it).firstOrNull()?.let { return it } }
        }
        // 3. A certificate this phone already holds, by fingerprint.
        card.fingerprints?.anchor?.let { fpr ->
            store.findByKey(fpr)?.let { return Cert.of(it).fingerprint }
        }
        // 4. One the token itself carries.
        card.embeddedCertificate?.let { der ->
            runCatching { store.importCert(der) }.getOrNull()?.also { fpr ->
                Journal.said(R.string.journal_card_certificate, fpr)
                // The journal entry is written only when the import succeeded.
                return fpr
            }
        }
        return null
    }

    /**
     * The cardholder name without any address in it; the address's local part when the field
     * holds nothing else.
     */
    private fun cleanName(field: String?): String? {
        val name = field?.trim() ?: return null
        val addr = emailIn(name)
        val clean =
            when {
                addr == null -> name
                name == addr -> addr.substringBefore('@') // the address alone: it has no name
                else -> name.replace(addr, "").trim()
            }
        return clean.ifEmpty { null }
    }

    /** The display name from a cert's vCard FN user id. */
    private fun fullName(cert: Cert): String? {
        for (uid in cert.standingUserIds) {
            if (!uid.startsWith("FN")) continue
            // "FN:Ann" has its colon at 2, while "FN;CHARSET=UTF-8:Ann" takes the first ':' after
            // the parameters.
            val colon = if (uid.length > 2 && uid[2] == ';') uid.indexOf(':') else 2
            // This skips "FN" alone, "FNX:…" and parameters with no ':'.
            if (colon < 2 || colon >= uid.length || uid[colon] != ':') continue
            val v = VCard.unescape(uid.substring(colon + 1).removePrefix(" "))
            if (v.isNotEmpty()) return v
        }
        return null
    }

    companion object {
        /** Return codes. */
        const val OK = 0
        const val NO_CARD = 1
        /**
         * This is 100 plus all seven required fields.
         */
        const val BLANK = 107

        /** No card at all. */
        fun noCard() = Result(emptyMap(), null, answered = false)

        /**
         * The first email address in a string, if any. The address is bounded by anything that
         * cannot be in one, and its top-level domain must be two letters or more.
         */
        internal fun emailIn(line: String?): String? {
            line ?: return null
            val allowed = "_.%+-"
            var at = line.indexOf('@')
            // Stopping at -1 ends the search; an '@' at the start is no address, because its local
            // part is empty, and the next '@' is tried.
            while (at >= 0) {
                var begin = at
                // Walk back over local-part characters; begin == at means the local part is empty.
                while (begin > 0 && (line[begin - 1].isLetterOrDigit() || line[begin - 1] in allowed)) --begin
                var end = at + 1
                // Domain characters are letters, digits, dots and hyphens.
                while (end < line.length && line[end].let { it.isLetterOrDigit() || it == '.' || it == '-' }) ++end
                val domain = line.substring(at + 1, end).trimEnd('.')
                val tld = domain.substringAfterLast('.', "")
                if (begin < at && '.' in domain && tld.length >= 2 && tld.all { it.isLetter() }) {
                    // The end comes from the trimmed domain, so the dots dropped above stay out of
                    // the address.
                    return line.substring(begin, at + 1 + domain.length)
                }
                // When a candidate fails, the next '@' is tried.
                at = line.indexOf('@', at + 1)
            }
            return null
        }
    }
}
