/*
 * Decrypts and/or verifies a message with PGPainless, copying the plaintext into the output and
 * then reducing the signature results to a Verdict. Candidate rings, an optional detached
 * signature, decryptor factories and passphrases all feed one ConsumerOptions, and the metadata is
 * read only after the stream has been drained and closed.
 */
package org.velneto.foodjis.openpgp

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Date
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.velneto.foodjis.pgpid.Cert
import org.pgpainless.PGPainless
import org.pgpainless.decryption_verification.ConsumerOptions
import org.pgpainless.decryption_verification.CustomPublicKeyDataDecryptorFactory
import org.pgpainless.util.Passphrase

object Verify {

    sealed interface Verdict {
        object Unsigned : Verdict
        data class SignerUnknown(val keyId: Long) : Verdict

        data class Signed(
            val keyId: Long,
            val primaryUserId: String?,
            val userIds: List<String>,
            val confirmed: Boolean,
            val fingerprint: String? = null,
            val at: Date? = null,
        ) : Verdict
        object Broken : Verdict
    }

    fun read(
        from: InputStream,
        into: OutputStream,
        candidates: List<PGPPublicKeyRing>,
        detached: ByteArray? = null,
        confirmed: (PGPPublicKeyRing) -> Boolean = { false },
        openers: List<CustomPublicKeyDataDecryptorFactory> = emptyList(),
        passphrases: List<String> = emptyList(),
    ): Verdict {
        val consumer = ConsumerOptions().apply {
            candidates.forEach { addVerificationCert(it) }
            if (detached != null) addVerificationOfDetachedSignatures(ByteArrayInputStream(detached))
            openers.forEach { addCustomDecryptorFactory(it) }
            passphrases.forEach { addDecryptionPassphrase(Passphrase.fromPassword(it)) }
        }

        val stream = PGPainless.decryptAndOrVerify()
            .onInputStream(from)
            .withOptions(consumer)
        // The stream must be fully copied and closed here, before its metadata is read below, so
        // that the signature results cover the whole message.
        stream.use { it.copyTo(into) }

        val metadata = stream.metadata
        val good = metadata.verifiedSignatures.firstOrNull { it.signingKey != null }
        if (good != null) {
            val key = good.signingKey!!
            val keyId = key.primaryKeyId
            val ring = candidates.firstOrNull { it.publicKey.keyID == keyId }
            // If no candidate's primary key ID matches, or Cert.of throws, the verdict is still
            // Signed but carries no user IDs and no fingerprint.
            val cert = ring?.let { runCatching { Cert.of(it) }.getOrNull() }
            return Verdict.Signed(
                keyId = keyId,
                primaryUserId = cert?.userIds?.firstOrNull(),
                userIds = cert?.standingUserIds ?: emptyList(),
                confirmed = ring != null && confirmed(ring),
                fingerprint = cert?.fingerprint,
                at = good.signature.creationTime,
            )
        }

        val rejected = metadata.rejectedInlineSignatures + metadata.rejectedDetachedSignatures
        val failedKeyId = rejected.firstOrNull()
            ?.signatureVerification?.signature?.keyID
        return when {
            failedKeyId == null -> Verdict.Unsigned
            // Only the first rejected signature counts here. getPublicKey matches subkeys as well
            // as primary keys, so a failed signature whose key sits in any candidate ring gives
            // Broken, and one from no candidate gives SignerUnknown.
            candidates.any { it.getPublicKey(failedKeyId) != null } -> Verdict.Broken
            else -> Verdict.SignerUnknown(failedKeyId)
        }
    }
}
