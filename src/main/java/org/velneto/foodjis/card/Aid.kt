/*
 * Wraps a card's application ID bytes and, once at construction, works out their uppercase hex
 * form and the fields read from fixed byte positions. Each field is null when the array is too
 * short to hold it. The companion maps the two-byte manufacturer number to a name.
 */
package org.velneto.foodjis.card

/**
 * The 16-byte application ID of a card: RID + registered-application byte + version + manufacturer
 * + the card's own serial.
 */
class Aid(val bytes: ByteArray) {
    val hex: String = bytes.joinToString("") { "%02X".format(it) }

    /**
     * True only for exactly 16 bytes that start with this hex prefix and have byte 5 equal to 1.
     */
    val isOpenPgp: Boolean =
        bytes.size == LENGTH && hex.startsWith("D276000124") && bytes[5] == 0x01.toByte()

    /**
     * Bytes 6 and 7 each lose a leading zero digit, so 03 04 gives "3.4", but 0A 10 gives "A.10".
     */
    val version: String? =
        if (bytes.size < 8) null else "${trimZero(hex.substring(12, 14))}.${trimZero(hex.substring(14, 16))}"

    /**
     * Bytes 8 and 9 are read as one big-endian number, so 00 0F gives 15.
     */
    val manufacturer: String? =
        if (bytes.size < 10) null else manufacturer(hex.substring(16, 20).toInt(16))

    /**
     * The serial is bytes 10 to 13 as eight hex digits.
     */
    val serial: String? = if (bytes.size < 14) null else hex.substring(20, 28)

    private fun trimZero(pair: String): String = if (pair[0] == '0') pair.substring(1) else pair

    companion object {
        const val LENGTH = 16

        /** Name of the manufacturer registered under this number. */
        fun manufacturer(no: Int): String = when (no) {
            // Numbers that are not listed but have a high byte of FF fall to the unmanaged-range
            // label in the else branch.
            0x0000, 0xFFFF -> "test card"
            0x0001 -> "PPC Card Systems"
            0x0002 -> "Prism"
            0x0003 -> "OpenFortress"
            0x0004 -> "Wewid"
            0x0005 -> "ZeitControl"
            0x0006 -> "Yubico"
            0x0007 -> "OpenKMS"
            0x0008 -> "LogoEmail"
            0x0009 -> "Fidesmo"
            0x000A -> "VivoKey"
            0x000B -> "Feitian Technologies"
            0x000D -> "Dangerous Things"
            0x000E -> "Excelsecu"
            0x000F -> "Nitrokey"
            0x0010 -> "NeoPGP"
            0x0011 -> "Token2"
            0x002A -> "Magrathea"
            0x0042 -> "GnuPG e.V."
            0x1337 -> "Warsaw Hackerspace"
            0x2342 -> "warpzone"
            0x4354 -> "Confidential Technologies"
            0x5343 -> "SSE Carte à puce"
            0x5443 -> "TIF-IT e.V."
            0x63AF -> "Trustica"
            0xBA53 -> "c-base e.V."
            0xBD0E -> "Paranoidlabs"
            0xCA05 -> "Atos CardOS"
            0xF1D0 -> "CanoKeys"
            0xF517 -> "FSIJ"
            0xF5EC -> "F-Secure"
            else -> if (no and 0xFF00 == 0xFF00) "unmanaged S/N range" else "unknown"
        }
    }
}
