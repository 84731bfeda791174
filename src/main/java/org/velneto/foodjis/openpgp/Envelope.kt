package org.velneto.foodjis.openpgp

import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets
import org.bouncycastle.openpgp.PGPCompressedData
import org.bouncycastle.openpgp.PGPEncryptedDataList
import org.bouncycastle.openpgp.PGPMarker
import org.bouncycastle.openpgp.PGPObjectFactory
import org.bouncycastle.openpgp.PGPPBEEncryptedData
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData
import org.bouncycastle.openpgp.PGPOnePassSignatureList
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator

object Envelope {

    /** The first line of a cleartext signed message. */
    const val SIGNED_BEGIN = "-----BEGIN PGP SIGNED MESSAGE-----"

    const val BEGIN = "-----BEGIN PGP MESSAGE-----"
    const val END = "-----END PGP MESSAGE-----"

    /** The line that closes the signature block of a cleartext signed message. */
    const val SIGNATURE_END = "-----END PGP SIGNATURE-----"

    /** The slice of armored text that a cleartext signed message occupies, lines, signature and all. */
    fun clearSignedIn(text: String): String? {
        val begin = text.indexOf(SIGNED_BEGIN)
        if (begin < 0) return null
        // The end marker is searched for only after the start, so a closing line that comes
        // earlier in the text is never paired with this message.
        val end = text.indexOf(SIGNATURE_END, begin)
        if (end < 0) return null
        // The end index points at the start of the closing line, so its length is added to keep
        // that line. With end at 40, the slice stops at 67.
        return text.substring(begin, end + SIGNATURE_END.length)
    }

    /** Whether a message is a signed one rather than an encrypted one. Not knowing what it is, it says no. */
    fun isSigned(message: ByteArray): Boolean =
        runCatching {
            val factory = PGPObjectFactory(PGPUtil.getDecoderStream(ByteArrayInputStream(message)), BcKeyFingerprintCalculator())
            var thing = factory.nextObject()
            // Marker packets carry nothing, so they are skipped to reach the first real packet.
            while (thing is PGPMarker) thing = factory.nextObject()
            // A compressed message is looked into for its first packet.
            if (thing is PGPCompressedData) {
                // Only the first packet inside the compression is looked at. Compression nested
                // within it is not opened.
                thing = PGPObjectFactory(thing.dataStream, BcKeyFingerprintCalculator()).nextObject()
            }
            // Any parse failure lands in getOrDefault, so unreadable bytes count as not signed.
            thing is PGPOnePassSignatureList
        }.getOrDefault(false)

    /** What a ciphertext shows before it is opened: who it is for, and which locks it offers. */
    class Outside(val keyIds: List<Long>, val byPassword: Boolean)

    /** Everything a ciphertext shows before it is opened. Null when these bytes are not a ciphertext at all. */
    fun outside(message: ByteArray): Outside? =
        runCatching {
            val factory = PGPObjectFactory(PGPUtil.getDecoderStream(ByteArrayInputStream(message)), BcKeyFingerprintCalculator())
            var thing = factory.nextObject()
            while (thing is PGPMarker) thing = factory.nextObject()
            // The first packet after any markers must be the list of encrypted session keys.
            // Anything else gives null.
            val list = thing as? PGPEncryptedDataList ?: return@runCatching null
            // The objects are collected once so both the key ID filter and the password check see
            // every entry.
            val locks = list.encryptedDataObjects.asSequence().toList()
            Outside(locks.filterIsInstance<PGPPublicKeyEncryptedData>().map { it.keyID },
                byPassword = locks.any { it is PGPPBEEncryptedData })
        }.getOrNull()

    /** Who a ciphertext is for, read from the packet headers without opening it. Empty for symmetric messages. */
    fun recipients(message: ByteArray): List<Long>? = outside(message)?.keyIds

    /** Just the armored message, with anything around it (lines typed before the banner, say) cut away. */
    fun armorIn(text: String): String? {
        val begin = text.indexOf(BEGIN)
        if (begin < 0) return null
        val end = text.indexOf(END, begin)
        if (end < 0) return null
        return text.substring(begin, end + END.length)
    }

    /**
     * The contents as text, or null when they are not text. A reader shows what it is given; a block
     * that is not it has nothing to show.
     */
    fun asText(bytes: ByteArray): String? {
        val text = runCatching {
            // Bad bytes are reported rather than replaced, so invalid UTF-8 makes the decode throw
            // and the result null.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        }.getOrNull() ?: return null
        // Text may keep line feeds, returns, tabs and form feeds. Any other control character
        // marks the bytes as not text.
        if (text.any { it.isISOControl() && it != '\n' && it != '\r' && it != '\t' && it != '\u000C' }) return null
        return text
    }
}
