package org.velneto.foodjis.openpgp

import java.io.InputStream
import java.io.OutputStream
import java.util.Date
import kotlin.text.Charsets
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.BCPGOutputStream
import org.bouncycastle.bcpg.OnePassSignaturePacket
import org.bouncycastle.openpgp.PGPLiteralDataGenerator
import org.bouncycastle.openpgp.PGPObjectFactory
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.PGPSignatureList
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.velneto.foodjis.pgpid.Signing
import org.pgpainless.PGPainless
import org.pgpainless.util.ArmorUtils

/**
 * Making OpenPGP signatures through a [Signing.Signer].
 *
 * Everything here is bytes in, bytes out.
 */
object Sign {

    /** The first signing subkey of [ring], or its primary key when that can sign. Null when none sign. */
    fun signingKey(ring: PGPPublicKeyRing): PGPPublicKey? {
        val about = runCatching { PGPainless.inspectKeyRing(ring) }.getOrNull() ?: return null
        // A signing subkey is preferred. The primary key is taken only when no subkey signs but
        // the ring can still sign.
        return about.signingSubkeys.firstOrNull() ?: ring.publicKey.takeIf { about.isSigningCapable }
    }

    /**
     * A binary detached signature over [data], as OpenPGP bytes. A detached signature does not carry
     * the bytes it signs, you keep it next to them.
     */
    fun detached(
        data: InputStream,
        ring: PGPPublicKeyRing,
        signer: Signing.Signer,
        at: Date = Date(),
        type: Int = PGPSignature.BINARY_DOCUMENT,
    ): ByteArray {
        val key = signingKey(ring) ?: throw IllegalStateException("this certificate carries no key that signs")

        val generator = PGPSignatureGenerator(Signing.Builder(key.keyID, key.algorithm, signer))
        // No private key is given here. The signing is done through the builder wrapped around
        // signer.
        generator.init(type, null)

        val hashed = PGPSignatureSubpacketGenerator()
        // The creation time goes in the hashed area, so the signature covers it. The false flag
        // marks it not critical.
        hashed.setSignatureCreationTime(false, at)
        generator.setHashedSubpackets(hashed.generate())

        // Who made this is said in the unhashed area, so a checker need not try every key.
        val unhashed = PGPSignatureSubpacketGenerator()
        unhashed.setIssuerKeyID(false, key.keyID)
        generator.setUnhashedSubpackets(unhashed.generate())

        val buffer = ByteArray(8192)
        while (true) {
            val read = data.read(buffer)
            // Both end of stream (-1) and a zero-byte read stop the loop.
            if (read <= 0) break
            generator.update(buffer, 0, read)
        }
        return generator.generate().encoded
    }

    /** A raw signature as an ASCII armor block. */
    fun armored(raw: ByteArray): ByteArray {
        val signature = PGPObjectFactory(raw, BcKeyFingerprintCalculator()).nextObject() as? PGPSignatureList
            ?: throw IllegalArgumentException("these bytes are not a signature")
        // Only the first signature in the list is armored. Any others are dropped.
        return ArmorUtils.toAsciiArmoredString(signature[0]).toByteArray(Charsets.UTF_8)
    }

    fun read(raw: ByteArray): PGPSignature =
        (PGPObjectFactory(raw, BcKeyFingerprintCalculator()).nextObject() as? PGPSignatureList)?.get(0)
            ?: throw IllegalArgumentException("these bytes are not a signature")

    /**
     * The text that is signed in a cleartext signature: line endings made CRLF and trailing spaces
     * and tabs dropped from every line.
     */
    fun canonical(data: InputStream): ByteArray =
        String(data.readBytes(), Charsets.UTF_8).split("\r\n", "\n", "\r")
            .joinToString("\r\n") { it.trimEnd(' ', '\t') }
            .toByteArray(Charsets.UTF_8)

    /**
     * The contents and their signature in one message: a one-pass signature, the literal data, then
     * the signature.
     */
    fun inline(data: InputStream, into: OutputStream, signature: ByteArray, armored: Boolean, at: Date = Date()) {
        // Closing the armored stream writes its closing line. A plain stream is left open for the
        // caller.
        val out = if (armored) ArmoredOutputStream(into) else into
        val packets = BCPGOutputStream(out)
        within(packets, data, read(signature), at)
        packets.flush()
        if (armored) out.close()
    }

    /**
     * A cleartext signed message. The text stays in the open and the signature trails it. A
     * cleartext signature never covers a literal data packet, so there is no date to take.
     */
    fun cleartext(text: ByteArray, into: OutputStream, signature: ByteArray) {
        val made = read(signature)
        val out = ArmoredOutputStream(into)
        // The armor header names the hash algorithm taken from the signature, so the two agree.
        out.beginClearText(made.hashAlgorithm)
        out.write(text)
        // A line break between the text and the signature block.
        out.write('\n'.code)
        out.endClearText()
        BCPGOutputStream(out).use { made.encode(it) }
        out.close()
    }

    internal fun within(packets: BCPGOutputStream, data: InputStream, signature: PGPSignature, at: Date) {
        OnePassSignaturePacket(
            signature.getSignatureType(), signature.hashAlgorithm,
            signature.keyAlgorithm, signature.keyID, false,
        ).encode(packets)
        // Opening with a buffer writes the data in partial-length chunks, so its size need not be
        // known in advance.
        PGPLiteralDataGenerator().open(
            packets, PGPLiteralDataGenerator.BINARY, "", at, ByteArray(8192),
        ).use { data.copyTo(it) }
        // The signature must have been made over these same bytes for a checker to accept it.
        signature.encode(packets)
    }
}
