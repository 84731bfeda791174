package org.velneto.foodjis.card

/**
 * Says who the key on the card is, and what it can do.
 */
object CardIdentity {
    /**
     * Selected once during the listing and again before the configuration is read.
     */
    private val MANAGEMENT_AID = "A000000527471117".bytes()

    private val READ_CONFIG = "001D000000".bytes()

    /** Applications that are selected in turn to see which ones the key answers for. */
    private val APPS = listOf(
        "OpenPGP" to OpenPgpCard.AID,
        "management" to MANAGEMENT_AID,
        "OTP" to "A000000527200101".bytes(),
        "OATH" to "A000000527210101".bytes(),
        "PIV" to "A000000308000010 00".bytes(),
        "FIDO" to "A0000006472F0001".bytes(),
    )

    /** Configuration tag numbers and their names. */
    private val FIELDS = linkedMapOf(
        0x01 to "usb could",
        0x02 to "serial",
        0x03 to "usb opens",
        0x04 to "form factor",
        0x05 to "firmware",
        0x06 to "auto eject",
        0x07 to "chal-resp timeout",
        0x08 to "device flags",
        0x09 to "app versions",
        0x0A to "config locked",
        0x0D to "nfc could",
        0x0E to "nfc opens",
        0x17 to "nfc restricted",
    )

    /** Never throws; the configuration is read only if the management application answered 9000. */
    fun of(channel: CardChannel, historical: ByteArray? = null): String = buildString {
        appendLine("card says:")
        if (historical != null) appendLine(row("historical", historical.hex()))
        var yubico = false
        // Order matters: once an exchange throws, later applications are not listed.
        for ((name, aid) in APPS) {
            // A failed exchange ends the listing.
            val sw = runCatching { select(channel, aid) }.getOrNull() ?: break
            // A reply under two bytes gives 0, shown as 0000.
            appendLine(row(name, "%04X".format(sw)))
            // Only a 9000 from the management application allows the configuration read.
            if (name == "management" && sw == OpenPgpCard.OK) yubico = true
        }
        if (yubico) append(configuration(channel))
    }

    /**
     * Any failure, CardRefused included, becomes one "configuration" row, so of() never throws.
     */
    private fun configuration(channel: CardChannel): String = runCatching {
        // Selected again because the listing left the last application in APPS selected.
        select(channel, MANAGEMENT_AID)
        val page = page(channel)

        buildString {
            for (record in Tlv.records(page)) {
                // Tlv.records only yields records whose value fits inside page.
                val value = page.copyOfRange(record.offset, record.offset + record.length)
                // An unnamed tag shows as its number, e.g. "tag 0B".
                val name = FIELDS[record.tag] ?: "tag %02X".format(record.tag)
                appendLine(row(name, say(record.tag, value)))
            }
        }
    }.getOrElse { row("configuration", it.message ?: it.toString()) + "\n" }

    /** Anything that isn't 9000 is the card refusing. */
    private fun page(channel: CardChannel): ByteArray {
        val answer = channel.transceive(READ_CONFIG)

        // A reply under two bytes is refused with status 0.
        val status = if (answer.size < 2) throw OpenPgpCard.CardRefused(0, "an answer too short for a status word")
        else ((answer[answer.size - 2].toInt() and 0xFF) shl 8) or (answer[answer.size - 1].toInt() and 0xFF)
        if (status != OpenPgpCard.OK) throw OpenPgpCard.CardRefused(status, "this key would not talk about itself: %04X".format(status))

        val body = answer.copyOfRange(0, answer.size - 2)
        // The first byte of the body precedes the TLVs and is skipped.
        return if (body.isNotEmpty()) body.copyOfRange(1, body.size) else body
    }

    /** Firmware as dotted numbers, the serial as a number, short values as hex and number, the rest as hex. */
    private fun say(tag: Int, value: ByteArray): String = when {
        // E.g. 05 04 03 gives "5.4.3".
        tag == 0x05 && value.size == 3 -> value.joinToString(".") { "${it.toInt() and 0xFF}" }
        // Big-endian and unsigned, e.g. 00 01 E2 40 gives 123456.
        tag == 0x02 && value.size == 4 -> "%d".format(value.number())
        // E.g. 01 02 gives "0102 (258)".
        value.size in 1..4 -> "%s (%d)".format(value.hex(), value.number())
        else -> value.hex()
    }

    /**
     * Big-endian and unsigned; the callers here pass at most four bytes, so it cannot overflow.
     */
    private fun ByteArray.number(): Long = fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }

    private fun row(name: String, value: String) = "  %-18s %s".format(name, value)

    private fun select(channel: CardChannel, aid: ByteArray): Int {
        // SELECT by name (CLA 00, INS A4, P1 04, P2 00), Lc set to the AID length, no Le byte.
        val answer = channel.transceive(byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, aid.size.toByte()) + aid)
        return if (answer.size < 2) 0
        else ((answer[answer.size - 2].toInt() and 0xFF) shl 8) or (answer[answer.size - 1].toInt() and 0xFF)
    }

    private fun ByteArray.hex() = joinToString("") { "%02X".format(it) }

    /**
     * Spaces are ignored, and a lone trailing digit is dropped because windowed skips partial
     * windows.
     */
    private fun String.bytes(): ByteArray = filterNot { it == ' ' }.windowed(2, 2).map { it.toInt(16).toByte() }.toByteArray()
}
