package org.velneto.foodjis.pgpid

/**
 * The properties a card carries, how their values are checked, and how their UIDs are built.
 *
 * [Kind.uidFor] composes a property's UID from its vCard name and its value, and
 * [Kind.ofUid] reads the kind back from such a UID.
 */
internal object Property {

    /** The kinds offered for adding, in this order. */
    val ADDABLE: List<Kind> =
        listOf(Kind.PHONE, Kind.ADDRESS, Kind.URL, Kind.GEO, Kind.LANG)

    /** What a GEO value must match. */
    private val geo: Regex = Regex("""[-+]?\d{1,2}(\.\d+)?,[-+]?\d{1,3}(\.\d+)?""")

    /** What an e-mail address must match. */
    private val email: Regex = Regex("""[^\s<>@]+@[^\s<>@]+\.[^\s<>@]+""")

    /** Pulls the address out of the bracketed form ("Display <user@host>"). */
    private val bracketed: Regex = Regex("<(${email.pattern})>")

    /**
     * The properties a card carries. [property] is the field's name; [vcard] is the property's
     * name in the vCard spelling, which [uidFor] composes UIDs from and [ofUid] matches against.
     * [singular] means one line at most. [freeText] means values are escaped with
     * [VCard.escape] in the UID. [structural] is passed on to [VCard.escape] for such values.
     * [glyph] is the property's pictogram.
     */
    enum class Kind(
        val property: String,
        val vcard: String,
        val singular: Boolean,
        val freeText: Boolean,
        val structural: Boolean,
        val glyph: String,
    ) {
        NAME("name", "FN", singular = true, freeText = true, structural = false, Glyph.NAME),
        NOTE("note", "NOTE", singular = true, freeText = true, structural = false, Glyph.NOTE),
        PHONE("phone", "TEL", singular = false, freeText = false, structural = false, Glyph.PHONE),
        ADDRESS("address", "ADR", singular = false, freeText = true, structural = true, Glyph.ADDRESS),
        URL("url", "URL", singular = false, freeText = false, structural = false, Glyph.URL),
        LANG("lang", "LANG", singular = false, freeText = false, structural = false, Glyph.LANG),
        GEO("geo", "GEO", singular = false, freeText = false, structural = false, Glyph.GEO),
        ;

        /**
         * The UID for [value]: the vCard name, a colon, then the trimmed value, escaped with
         * [VCard.escape] when the kind is free text.
         */
        fun uidFor(value: String): String =
            "$vcard:" + if (freeText) VCard.escape(value.trim(), structural) else value.trim()

        companion object {
            fun of(property: String) = entries.firstOrNull { it.property == property }
            fun ofUid(uid: String): Kind? =
                VCard.propertyOf(uid)?.let { named -> entries.firstOrNull { it.vcard == named } }
        }
    }

    /**
     * Whether [value], once trimmed, is a sound value for [kind]. Empty values never are, and
     * only NOTE may span several lines.
     */
    fun sound(kind: Kind, value: String): Boolean {
        val v = value.trim()
        if (v.isEmpty() || v.contains('\n') && kind != Kind.NOTE) return false
        return when (kind) {
            Kind.PHONE -> v.any { it.isDigit() } && v.all { it.isDigit() || it in "+ ().-" }
            // Only http and https links are accepted.
            Kind.URL -> v.startsWith("http://") || v.startsWith("https://")
            Kind.GEO -> geo.matches(v.removePrefix("geo:"))
            // A language value carries no ';'.
            Kind.LANG -> ";" !in v
            else -> true
        }
    }

    /** The UID for [address]: its local part as display name, then the address in brackets. */
    fun emailUid(address: String): String =
        address.trim().let { "${it.substringBefore('@')} <$it>" }

    /** Whether [address], once trimmed, is a soundly written e-mail address. */
    fun soundEmail(address: String): Boolean = email.matches(address.trim())

    /** The bracketed address inside [uid] ("Display <user@host>"), or null when there is none. */
    fun addressOf(uid: String): String? = bracketed.find(uid)?.groupValues?.get(1)

    /**
     * The UIDs among [uids] that name the same address as [uid], or [uid] alone when it has no
     * address or none of them match.
     */
    fun sameAddress(uids: Collection<String>, uid: String): List<String> {
        val mine = addressOf(uid) ?: return listOf(uid)
        return uids.filter { addressOf(it) == mine }.ifEmpty { listOf(uid) }
    }
}
