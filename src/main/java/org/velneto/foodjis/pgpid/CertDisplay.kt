package org.velneto.foodjis.pgpid

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.bouncycastle.bcpg.PublicKeyAlgorithmTags
import org.velneto.foodjis.R

/** Turns a certificate into display strings, verdict styles and the
 *  rows of its fiche. */
object CertDisplay {

    enum class Act { ADD, REVOKE, EDIT, EXPIRE, UNCERTIFY, PRIMARY }

    /** One display line of a certificate's fiche. */
    data class Row(
        val label: String,
        val value: String,
        val glyph: String? = null,
        val badge: Boolean = false,
        /** A URI that opens the field (an address to mail, a number to
         *  dial, a page to read), or null when the field stands alone. */
        val link: String? = null,
        val mono: Boolean = false,
        /** Colour resource for the value, or null. */
        val ink: Int? = null,
        /** Index of the first character the `ink` applies to; 0 marks the
         *  whole value. */
        val inkFrom: Int = 0,
        /** Index where italics start, same convention; -1 marks no
         *  italics. */
        val italicFrom: Int = -1,
        /** Background colour resource, or null. */
        val ground: Int? = null,
        /** Rows nested under this one, such as the signers behind a
         *  certification count. Empty on ordinary fields. */
        val folds: List<Row> = emptyList(),
        /** A button when the field can be written; null leaves it
         *  read-only. */
        val action: Action? = null,
        /** The action bound to the row's glyph. */
        val glyphAction: Action? = null,
        /** Sets the row apart as a boxed field, as notes are. */
        val boxed: Boolean = false,
        /** The identifier the row opens, such as a signer's fingerprint. */
        val opens: String? = null,
    )

    data class Action(
        val label: String,
        val blockedBecause: String? = null,
        /** The intent a tap carries to its editor. */
        val act: Act? = null,
        /** The field a write acts on, named by its raw user id. Null where
         *  the intent itself is the whole brief. */
        val target: String? = null,
    )

    /**
     * Locale.ROOT keeps the date digits and separators the same on every device locale.
     */
    private val isoDate = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)

    /** The person carried by the certificate, from its user ids. */
    fun name(c: Cert): String =
        VCard.fullName(c) ?: c.primaryEmail ?: c.eid ?: c.fingerprint

    /**
     * Unlike name, this prefers an address over the vCard full name.
     */
    fun title(c: Cert): String =
        c.primaryEmail ?: c.emails.firstOrNull() ?: c.standingUserIds.firstOrNull() ?: c.eid
            ?: c.fingerprint

    /** The certificate's addresses, the primary one at the head and
     *  marked as such. */
    fun addresses(c: Cert, actions: Boolean = false): List<Row> =
        listOfNotNull(c.primaryEmail).let { set -> set + c.emails.filter { it != c.primaryEmail } }
            .map { mail ->
                val uid = uidCarrying(c, mail)
                // The badge marks the primary address. Only the other addresses get the glyph
                // action to make them primary.
                Row(
                    "", mail,
                    "✉",
                    badge = mail == c.primaryEmail,
                    link = "mailto:$mail",
                    action = uid?.let { revoke(actions, it) },
                    glyphAction = uid?.let { putForward(actions, mail != c.primaryEmail, it) },
                )
            }

    /** Offers to make an address primary only where it is not already. */
    private fun putForward(actions: Boolean, offered: Boolean, target: String) =
        if (actions && offered) Action(Words.of(R.string.fiche_primary), act = Act.PRIMARY, target = target)
        else null

    /** The standing user id whose address is exactly [mail], or null. */
    fun uidCarrying(c: Cert, mail: String): String? =
        c.standingUserIds.firstOrNull { addressIn(it) == mail }

    /** The short line under the name in lists and hubs: EID and
     *  current validity. */
    fun subtitle(c: Cert): String =
        listOfNotNull(c.eid, validity(c)).joinToString("  ·  ")

    fun validity(c: Cert): String = when (c.validity) {
        Validity.CERTIFIED -> Words.of(R.string.validity_certified)
        Validity.UNCERTIFIED -> Words.of(R.string.validity_uncertified)
        Validity.EXPIRED -> Words.of(R.string.validity_expired)
        Validity.REVOKED -> Words.of(R.string.validity_revoked)
        Validity.BROKEN -> Words.of(R.string.validity_broken)
        // Unknown validity has no word and shows a dash.
        Validity.UNKNOWN -> "—"
    }

    /** The addresses if present, else the first user id, else the fingerprint. */
    fun addressLine(c: Cert): String = when {
        // Actions are left out here, since only the address text is joined.
        c.emails.isNotEmpty() -> addresses(c).joinToString("  ·  ") { it.value }
        c.standingUserIds.isNotEmpty() -> c.standingUserIds.first()
        else -> c.fingerprint
    }

    /** A verdict's single letter. */
    fun verdictLetter(c: Cert): String = when (c.validity) {
        Validity.CERTIFIED -> "C"
        Validity.UNCERTIFIED -> "U"
        Validity.EXPIRED -> "E"
        Validity.REVOKED -> "R"
        Validity.BROKEN -> "B"
        Validity.UNKNOWN -> "·"
    }

    fun verdictBackground(c: Cert): Int = verdictBackground(c.validity)

    /** The colour resource behind a verdict. */
    fun verdictBackground(v: Validity): Int = when (v) {
        Validity.CERTIFIED -> R.color.verdict_certified
        Validity.UNCERTIFIED -> R.color.verdict_uncertified
        Validity.EXPIRED -> R.color.verdict_expired
        Validity.REVOKED -> R.color.verdict_revoked
        Validity.BROKEN -> R.color.verdict_broken
        Validity.UNKNOWN -> R.color.verdict_unknown
    }

    fun verdictForeground(c: Cert): Int = verdictForeground(c.validity)

    fun verdictForeground(v: Validity): Int = when (v) {
        Validity.CERTIFIED -> R.color.verdict_certified_ink
        Validity.UNCERTIFIED -> R.color.verdict_uncertified_ink
        Validity.EXPIRED -> R.color.verdict_expired_ink
        Validity.REVOKED -> R.color.verdict_revoked_ink
        Validity.BROKEN -> R.color.verdict_broken_ink
        Validity.UNKNOWN -> R.color.verdict_unknown_ink
    }

    /** The fingerprint, grouped by four for reading out loud. */
    fun fingerprint(c: Cert): String =
        c.fingerprint.uppercase().chunked(4).joinToString(" ")

    /** Certifications carried by the key, the signer named when it is in hand.
     *  [mine] tells which ones the user may withdraw. */
    fun certifications(
        signers: List<CertSigs.Certifier>,
        mine: (CertSigs.Certifier) -> Boolean = { false },
    ): List<Row> {
        // With no signers there is no summary row at all, rather than a count of zero.
        if (signers.isEmpty()) return emptyList()
        val lines = signers.map { s ->
            val hand = s.name ?: s.email ?: s.eid ?: Words.of(R.string.fiche_not_held)
            // A certification with no creation time shows "—".
            val written = s.created?.let(::date) ?: "—"
            // Self-signatures are muted and are never offered for withdrawal, whatever mine says.
            Row(
                "",
                listOf(s.keyId, written, hand).joinToString(" · "),
                mono = true,
                ink = R.color.base_content_muted.takeIf { s.self },
                action = if (!s.self && mine(s))
                    Action(Words.of(R.string.fiche_uncertify), act = Act.UNCERTIFY, target = s.keyId)
                else null,
                opens = s.fingerprint ?: s.keyId,
            )
        }
        // One summary row carries the count, and the per-signer lines fold under it.
        return listOf(Row(
            Words.of(R.string.fiche_certifications),
            signers.size.toString(),
            folds = lines,
        ))
    }

    /**
     * A null date shows "—".
     */
    fun date(d: Date?): String = d?.let(isoDate::format) ?: "—"

    /** The rows every fiche opens with: EID, fingerprint, validity,
     *  revocation date and, when the key is broken, why. */
    fun head(
        c: Cert,
        actions: Boolean = false,
        now: Date = Date(),
        /** An automatic term to show when the certificate sets no expiry. */
        lent: AutoExpire? = null,
    ): List<Row> = buildList {
        // A certificate without an EID shows "—".
        add(Row(Words.of(R.string.fiche_eid), c.eid ?: "—", mono = true))
        add(Row(Words.of(R.string.fiche_certificate), "0x${c.fingerprint}", mono = true))

        // The key's own expiry, else the end of the automatic term.
        val end = c.expires ?: lent?.let { Date(c.created.time + it.days * 86_400_000L) }
        // The end is the key's own expiry, or else its creation time plus the automatic term. The
        // L suffix keeps the product in Long: 30 days is already 2,592,000,000 ms, above Int's
        // 2,147,483,647. Lending is true only when the key sets no expiry and a term is given.
        val lending = c.expires == null && end != null
        val range = if (lending) "${date(c.created)} → ${Words.of(R.string.fiche_auto_expiry, date(end))}"
        else lifetime(c)
        // A null end never lapses. An end later than now is not lapsed either.
        val lapsed = end != null && end.before(now)
        // Start of the end date, just past the arrow and its space.
        val reach = range.indexOf('→') + 2
        // The end date starts two characters past the arrow, after "→ ". With yyyy-MM-dd dates the
        // arrow sits at index 11, so reach is 13. Both ranges built above contain the arrow, so
        // indexOf never returns -1 here. Only the end date turns red or italic, never the start.
        add(Row(Words.of(R.string.fiche_validity), range,
            ink = R.color.error.takeIf { lapsed }, inkFrom = if (lapsed) reach else 0,
            italicFrom = if (lending) reach else -1,
            action = if (actions) Action(Words.of(R.string.fiche_edit), act = Act.EXPIRE) else null))
        if (c.revoked != null)
            add(Row(Words.of(R.string.fiche_revoked_on), date(c.revoked), ink = R.color.error))
        c.brokenBecause?.let {
            add(Row(Words.of(R.string.fiche_broken), brokenReason(c, it)))
        }
    }

    /** The reason a certificate is broken, in words. */
    fun brokenReason(c: Cert, why: Broken): String = when (why) {
        Broken.WEAK_KEY -> {
            val key = c.ring.getPublicKey()
            // When the algorithm id has no name, the raw numeric id is shown instead.
            val named = algorithm(key.algorithm)?.let { Words.of(R.string.broken_weak_key, it, key.bitStrength) }
            named ?: Words.of(R.string.broken_weak_key_unnamed, key.algorithm, key.bitStrength)
        }
        Broken.NO_ADDRESS -> Words.of(R.string.broken_no_address)
        Broken.SEVERAL_EIDS -> Words.of(R.string.broken_several_eids)
        Broken.NO_EID -> Words.of(R.string.broken_no_eid)
    }

    /** The name of an OpenPGP public-key algorithm id, or null when unknown. */
    private fun algorithm(id: Int): String? = when (id) {
        // Several ids map to one family name.
        PublicKeyAlgorithmTags.RSA_GENERAL, PublicKeyAlgorithmTags.RSA_ENCRYPT, PublicKeyAlgorithmTags.RSA_SIGN -> "RSA"
        PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT, PublicKeyAlgorithmTags.ELGAMAL_GENERAL -> "ElGamal"
        PublicKeyAlgorithmTags.DSA -> "DSA"
        PublicKeyAlgorithmTags.ECDSA -> "ECDSA"
        PublicKeyAlgorithmTags.EDDSA_LEGACY -> "EdDSA"
        else -> null
    }

    /** The name row; its edit targets the user id carrying the FN property. */
    fun nameRow(c: Cert, actions: Boolean = false): Row =
        Row(Words.of(R.string.fiche_name), value = name(c), action = Action(Words.of(R.string.fiche_edit),
            act = Act.EDIT, target = c.standingUserIds.firstOrNull { VCard.propertyOf(it) == "FN" }
        ).takeIf { actions })

    /**
     * With no expiry the end side reads "—".
     */
    fun lifetime(c: Cert): String =
        "${date(c.created)} → ${date(c.expires)}"

    // ----- The fiche as a ledger of rows ---------------------------------

    /** The whole ledger, one list. */
    fun fiche(c: Cert): List<Row> = head(c) + details(c)

    /** The sections of the fiche other than its head: addresses, other
     *  user ids, then notes. [actions] adds the edit buttons. */
    fun details(c: Cert, actions: Boolean = false): List<Row> = buildList {
        // A placeholder row keeps the addresses section visible when there are none.
        if (c.emails.isEmpty()) add(Row("", "—"))
        else addAll(addresses(c, actions))
        // Notes are collected apart and placed at the foot.
        val notes = mutableListOf<Row>()
        // sortedBy is stable, so user ids of the same rank keep the certificate's order.
        for (uid in c.standingUserIds.sortedBy { order(VCard.propertyOf(it)) }) {
            val mark = Glyph.of(uid)
            val verb = VCard.propertyOf(uid)
            // The name, the UID and plain address ids are shown elsewhere.
            if (verb == "FN" || verb == "UID" || verb == null && addressIn(uid) != null) continue
            // The vCard prefix is stripped and the value unescaped only when a glyph is known. Any
            // other user id is shown raw.
            val row = Row(
                if (verb == "NOTE") Words.of(R.string.fiche_note) else "",
                if (mark != null) uid.substringAfter(':').trim().let(VCard::unescape) else uid,
                glyph = mark.takeIf { verb != "NOTE" },
                link = linkOf(uid),
                action = if (verb == "NOTE") edit(actions, uid) else revoke(actions, uid),
                boxed = verb == "NOTE",
            )
            // Notes are kept apart so they land at the foot.
            if (verb == "NOTE") notes += row else add(row)
        }
        // The add button comes after every other user id but before the notes. That is why the
        // notes are held back until here.
        if (actions) add(Row("", "", action = Action(ADD, act = Act.ADD)))
        addAll(notes)
    }

    /**
     * The getter reads the string on every access rather than storing it.
     */
    val ADD: String get() = Words.of(R.string.fiche_add)

    /** Sort rank of a vCard property in the fiche; unknown ones go just
     *  before notes. */
    private fun order(verb: String?): Int = when (verb) {
        "TEL" -> 0; "ADR" -> 1; "URL" -> 2; "GEO" -> 3; "LANG" -> 4; "NOTE" -> 6; else -> 5
    }

    /** The URI a user id opens, by its vCard property, or null. */
    fun linkOf(uid: String): String? {
        val verb = VCard.propertyOf(uid)
        // A value exists only for vCard user ids. If the id has no ':', substringAfter returns the
        // whole string.
        val value = verb?.let { uid.substringAfter(':').trim() }
        return when (verb) {
            // A plain user id opens as mail only when an address can be read from it.
            null -> addressIn(uid)?.let { "mailto:$it" }
            "TEL" -> value?.filterNot { it.isWhitespace() }?.let { "tel:$it" }
            "URL" -> value?.takeIf { it.startsWith("http") }
            "GEO" -> value?.let { "geo:${it.removePrefix("geo:")}" }
            "EMAIL" -> addressIn(uid)?.let { "mailto:$it" }
            else -> null
        }
    }

    private fun addressIn(uid: String): String? = Property.addressOf(uid)

    /**
     * Null when actions are off, which leaves the row read-only.
     */
    private fun revoke(actions: Boolean, target: String) =
        if (actions) Action(Words.of(R.string.fiche_revoke), act = Act.REVOKE, target = target) else null

    /** An edit button aimed at [target]. */
    private fun edit(actions: Boolean, target: String? = null) =
        Action(Words.of(R.string.fiche_edit), act = Act.EDIT, target = target).takeIf { actions }
}
