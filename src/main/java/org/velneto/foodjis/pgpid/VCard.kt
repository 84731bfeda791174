package org.velneto.foodjis.pgpid

import org.bouncycastle.util.encoders.Base64

/**
 * vCard 4.0 (RFC 6350) as the certificates carry it: user ids shaped as vCard content lines
 * (`FN:Ann`, `TEL:+33 1 23`, `UID:urn:eid:u4…`), their text escaping, and the `.vcf` card
 * a certificate is shared as.
 */
object VCard {

    // A property name, any parameters, then the colon that opens the value.
    private val contentLine = Regex("^([A-Z][A-Z0-9-]*)(;[^:]*)?:")

    /** Lines of a card are folded at this many octets (RFC 6350 §3.2). */
    private const val FOLD = 75

    /**
     * The vCard property name of a vCard-shaped user id (`TEL`, `FN`, `UID`…), or null for any
     * other user id. Upper case only, so `mailto:` or `http:` ids are not taken for properties.
     */
    fun propertyOf(uid: String): String? = contentLine.find(uid)?.groupValues?.get(1)

    /**
     * The display name from the first standing user id carrying `FN`: its value after any
     * parameters, one leading space dropped, unescaped. Empty values are skipped.
     */
    fun fullName(cert: Cert): String? {
        for (uid in cert.standingUserIds) {
            if (propertyOf(uid) != "FN") continue
            val v = unescape(uid.substringAfter(':').removePrefix(" "))
            if (v.isNotEmpty()) return v
        }
        return null
    }

    /**
     * A text value escaped for a content line: `\` as `\\`, line ends as `\n`, `,` as `\,`.
     * When [structural] the property is compound (ADR), and a `;` the user typed is escaped
     * too, so it stays inside one component.
     */
    fun escape(value: String, structural: Boolean): String {
        val out = StringBuilder()
        var i = 0
        while (i < value.length) {
            when (val c = value[i]) {
                '\\' -> out.append("\\\\")
                ',' -> out.append("\\,")
                ';' -> out.append(if (structural) "\\;" else ";")
                '\r' -> {
                    // CRLF is one line end.
                    if (value.getOrNull(i + 1) == '\n') i++
                    out.append("\\n")
                }
                '\n' -> out.append("\\n")
                else -> out.append(c)
            }
            i++
        }
        return out.toString()
    }

    /**
     * The inverse of [escape]: `\n` and `\N` give a line end, `\,` `\;` `\\` the character
     * itself. Any other escape, and a lone trailing `\`, stay as they are.
     */
    fun unescape(text: String): String {
        if ('\\' !in text) return text
        val out = StringBuilder()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            val next = text.getOrNull(i + 1)
            if (c == '\\' && next != null && next in "nN,;\\") {
                out.append(if (next == 'n' || next == 'N') '\n' else next)
                i += 2
            } else {
                out.append(c)
                i++
            }
        }
        return out.toString()
    }

    /** Standard base64 (RFC 4648): `+/`, `=` padding, no line breaks. */
    fun base64(bytes: ByteArray): String = Base64.toBase64String(bytes)

    /**
     * The `.vcf` text of [cert]: its name, addresses, other vCard user ids and the key, inline
     * and as a link to [keyserver] (an endpoint URL). Null when the certificate has no name.
     */
    fun of(cert: Cert, keyserver: String): String? {
        val name = fullName(cert) ?: return null
        val lines = mutableListOf("BEGIN:VCARD", "VERSION:4.0", "FN:" + escape(name, false))
        val primary = cert.primaryEmail
        if (primary != null) lines += "EMAIL;PREF=1:$primary"
        cert.emails.filter { it != primary }.forEach { lines += "EMAIL:$it" }
        // The other vCard user ids already are content lines with escaped values.
        cert.standingUserIds.filter { propertyOf(it).let { p -> p != null && p != "FN" } }
            .forEach { lines += it }
        lines += "KEY:data:application/pgp-keys;base64," + base64(cert.ring.encoded)
        lines += "KEY:${keyserver.trimEnd('/')}/pks/lookup?op=get&options=mr&search=0x${cert.fingerprint.uppercase()}"
        lines += "END:VCARD"
        return lines.joinToString("") { fold(it) + "\r\n" }
    }

    /** One content line folded at [FOLD] octets, never inside a UTF-8 sequence. */
    private fun fold(line: String): String {
        val out = StringBuilder()
        var octets = 0
        var i = 0
        while (i < line.length) {
            val cp = line.codePointAt(i)
            val n = String(Character.toChars(cp)).toByteArray(Charsets.UTF_8).size
            // A continuation line starts with a space, which counts against its length.
            if (octets + n > FOLD) {
                out.append("\r\n ")
                octets = 1
            }
            out.appendCodePoint(cp)
            octets += n
            i += Character.charCount(cp)
        }
        return out.toString()
    }
}
