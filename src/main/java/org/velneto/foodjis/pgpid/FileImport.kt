package org.velneto.foodjis.pgpid

import org.bouncycastle.bcpg.PacketTags
import org.bouncycastle.util.encoders.Base64

/**
 * What a file is, knowing only its bytes.
 *
 * This reads the *outer* shape of the bytes: a vCard, an armour header, or the tag of the first
 * binary packet. The value is in telling a certificate from a secret.
 */
object FileImport {

    sealed interface Found {
        /** Certificates, in any of their binary, armoured, or packet-level forms. */
        class Certificates(val bytes: ByteArray) : Found
        /** A private key. The bytes are never kept here — this is only ever *named*. */
        object Secret : Found
        /** An encrypted or signed message. */
        object Message : Found
        /** A vCard. Its `KEY` properties carry certificates or point at them. */
        class Card(val inline: List<ByteArray>, val links: List<String>) : Found
        /** None of the above. */
        object Neither : Found
    }

    /** Classifies [bytes] by their first [PEEK] bytes, falling back to their first packet. */
    fun of(bytes: ByteArray): Found {
        // Only the first PEEK bytes are decoded. A multibyte character cut at the end cannot hide
        // the ASCII markers searched for.
        val head = bytes.copyOfRange(0, minOf(bytes.size, PEEK)).toString(Charsets.UTF_8)
        // The vCard test comes first, so a card that embeds an armoured key is a Card, not
        // Certificates.
        if (head.contains("BEGIN:VCARD", ignoreCase = true)) return card(bytes)
        armour(head, bytes)?.let { return it }   // keys and messages carry their own names
        return packet(bytes)                     // and binary keys carry none at all
    }

    private const val PEEK = 2048

    private fun armour(head: String, bytes: ByteArray): Found? {
        return when {
            // The order matters: a head holding both public and private headers counts as
            // Certificates. The whole input is kept, not just the head.
            head.contains("BEGIN PGP PUBLIC KEY BLOCK") -> Found.Certificates(bytes)
            head.contains("BEGIN PGP PRIVATE KEY BLOCK") -> Found.Secret
            head.contains("BEGIN PGP SECRET KEY BLOCK") -> Found.Secret
            head.contains("BEGIN PGP MESSAGE") -> Found.Message
            head.contains("BEGIN PGP SIGNATURE") -> Found.Message
            head.contains("BEGIN PGP SIGNED MESSAGE") -> Found.Message
            else -> null
        }
    }

    /**
     * Binary forms. Bit 7 must be set, and then the tag of the first packet (new or old format) tells:
     *
     *  - 5 and 7: secret keys.
     *  - 6 and 14: public keys, i.e. certificates.
     *  - 1, 2, 3, 4, 8, 9, 11, 18, 20: messages.
     */
    private fun packet(bytes: ByteArray): Found {
        if (bytes.isEmpty()) return Found.Neither
        val b = bytes[0].toInt() and 0xFF
        // With bit 7 clear, the first byte is not a packet header.
        if (b and 0x80 == 0) return Found.Neither
        // Bit 6 selects the new format. For example, 0xC6 gives 0xC6 & 0x3F = 6. In the old
        // format, 0x99 gives (0x99 >> 2) & 0x0F = 6, and 0x95 gives 5.
        val tag = if (b and 0x40 != 0) b and 0x3F else (b shr 2) and 0x0F
        return when (tag) {
            PacketTags.SECRET_KEY, PacketTags.SECRET_SUBKEY -> Found.Secret
            PacketTags.PUBLIC_KEY, PacketTags.PUBLIC_SUBKEY -> Found.Certificates(bytes)
            PacketTags.PUBLIC_KEY_ENC_SESSION, PacketTags.SIGNATURE, PacketTags.SYMMETRIC_KEY_ENC_SESSION, PacketTags.ONE_PASS_SIGNATURE,
            PacketTags.SYM_ENC_INTEGRITY_PRO, PacketTags.AEAD_ENC_DATA, PacketTags.SYMMETRIC_KEY_ENC, PacketTags.COMPRESSED_DATA,
            PacketTags.LITERAL_DATA -> Found.Message
            else -> Found.Neither
        }
    }

    /**
     * A vCard keeps a public key in its KEY properties, or points at one.
     *
     * Lines are unfolded first, and the property name is the part before the first `;`. A KEY value
     * is either
     *
     *  - `data:…;base64,…` — the key bytes inline, or
     *  - a link starting with `http` or `hkp` to fetch it from.
     */
    private fun card(bytes: ByteArray): Found {
        val inline = ArrayList<ByteArray>()
        val links = ArrayList<String>()
        for (line in unfold(bytes.toString(Charsets.UTF_8))) {
            val colon = line.indexOf(':')
            if (colon <= 0) continue
            // Parameters are dropped, so "KEY;TYPE=PGP" counts as "KEY".
            val name = line.substring(0, colon).substringBefore(';').trim()
            if (!name.equals("KEY", ignoreCase = true)) continue
            val value = line.substring(colon + 1).trim()
            when {
                value.startsWith("data:", ignoreCase = true) -> {
                    // A data URI without "base64," yields an empty string and is skipped.
                    val data = value.substringAfter("base64,", "")
                    // Values that fail to decode as Base64 are dropped silently rather than
                    // failing the card.
                    if (data.isNotEmpty()) runCatching { Base64.decode(data) }.getOrNull()?.let(inline::add)
                }
                // http(s) and hkp(s) links to a key.
                value.startsWith("http", ignoreCase = true) || value.startsWith("hkp", ignoreCase = true) -> links.add(value)
            }
        }
        // A card without any usable KEY is reported as Neither, never as an empty Card.
        return if (inline.isEmpty() && links.isEmpty()) Found.Neither else Found.Card(inline, links)
    }

    /** vCard's line folding: a line that starts with a space or a tab continues the one above. */
    fun unfold(text: String): List<String> {
        val out = ArrayList<String>()
        for (raw in text.split("\n")) {
            // Removing the trailing '\r' lets CRLF and LF files unfold alike.
            val line = raw.removeSuffix("\r")
            // Only the first space or tab is removed. A continuation before any line starts a new
            // line.
            if ((line.startsWith(" ") || line.startsWith("\t")) && out.isNotEmpty())
                out[out.size - 1] = out.last() + line.substring(1)
            else out.add(line)
        }
        return out
    }
}
