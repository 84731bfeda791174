package org.velneto.foodjis.openpgp

import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import java.util.Date

import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.BCPGOutputStream
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator
import org.bouncycastle.openpgp.PGPLiteralData
import org.bouncycastle.openpgp.PGPLiteralDataGenerator
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator

/**
 * Sealing a message for one or more recipients.
 */
object Encrypt {

    /** The size of the buffers the packet streams write through. */
    private const val BUFFER = 64 * 1024
    /**
     * Every message is sealed with AES-256, with an integrity packet set below.
     */
    private const val CIPHER = SymmetricKeyAlgorithmTags.AES_256

    /**
     * Seals [data], handing the envelope to [into] as it is written, so that it is never whole in memory.
     *
     * Every recipient must have a key that encrypts; with a [signature] the message is signed inside the envelope.
     */
    fun sealed(data: InputStream, into: OutputStream, to: List<PGPPublicKeyRing>, armored: Boolean, signature: ByteArray? = null, at: Date = Date()) {
        // An empty list throws IllegalArgumentException before anything is written.
        require(to.isNotEmpty()) { "a message must be locked for somebody" }
        // Read before any output, so a failure here leaves into untouched.
        val signed = signature?.let { Sign.read(it) }

        val builder = PGPEncryptedDataGenerator(
            BcPGPDataEncryptorBuilder(CIPHER).setWithIntegrityPacket(true).setSecureRandom(SecureRandom()),
        )
        // All recipients are resolved before the envelope opens, so one without an encryption key
        // stops everything with nothing written.
        to.forEach { certificate ->
            val recipient = Decrypt.encryptionKey(certificate)
                ?: throw IllegalArgumentException("a recipient has no key that locks")
            builder.addMethod(BcPublicKeyKeyEncryptionMethodGenerator(recipient))
        }

        val armour = if (armored) ArmoredOutputStream(into) else into
        // With a buffer the generator writes partial-length packets, so the message size need not
        // be known first.
        builder.open(armour, ByteArray(BUFFER)).use { lock ->
            val writer = BCPGOutputStream(lock)
            if (signed != null) {
                Sign.within(writer, data, signed, at)
            } else {
                // Unsigned data goes in as one binary literal packet with an empty file name,
                // dated at.
                PGPLiteralDataGenerator().open(writer, PGPLiteralData.BINARY, "", at, ByteArray(BUFFER)).use { file ->
                    data.copyTo(file)
                }
            }
            // the packets are flushed before the envelope is closed
            writer.flush()
        }
        // Closing the armour writes its closing line. Unarmoured output is left open for the
        // caller, because closing lock does not close the stream beneath it.
        if (armored) armour.close()
    }
}
