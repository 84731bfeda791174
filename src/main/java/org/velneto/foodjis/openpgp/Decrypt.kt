package org.velneto.foodjis.openpgp

import java.security.MessageDigest

import org.bouncycastle.bcpg.ECDHPublicBCPGKey
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.engines.RFC3394WrapEngine
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.operator.PGPPad
import org.bouncycastle.openpgp.operator.RFC6637Utils
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.velneto.foodjis.pgpid.Signing
import org.pgpainless.PGPainless
import org.pgpainless.algorithm.EncryptionPurpose
import org.pgpainless.decryption_verification.CustomPublicKeyDataDecryptorFactory
import org.pgpainless.decryption_verification.HardwareSecurity
import org.pgpainless.key.SubkeyIdentifier

/**
 * Opening messages whose session key is locked to an ECDH key held on a card.
 */
object Decrypt {

    /**
     * The first encryption subkey of [ring], or null when there is none or the ring cannot be inspected.
     */
    fun encryptionKey(ring: PGPPublicKeyRing): PGPPublicKey? = runCatching {
        // Only the first of several encryption subkeys is used. A failed inspection gives null,
        // not an exception.
        PGPainless.inspectKeyRing(ring).getEncryptionSubkeys(EncryptionPurpose.ANY).firstOrNull()
    }.getOrNull()

    /**
     * The ephemeral point and the wrapped session key, as a message carries them.
     */
    class Locked(val ephemeral: ByteArray, val key: ByteArray)

    /**
     * Layout: two bytes with the point's length in bits, the point, one byte with the wrapped
     * key's length, then the wrapped key. Input shorter than it claims throws
     * IndexOutOfBoundsException.
     */
    fun unpick(sessionKeyData: ByteArray): Locked {
        val bits = ((sessionKeyData[0].toInt() and 0xff) shl 8) or (sessionKeyData[1].toInt() and 0xff)
        // For example, 263 bits give (263 + 7) / 8 = 33 bytes, so the wrapped key's length byte is
        // at index 35.
        val size = (bits + 7) / 8 // the point's length is given in bits
        return Locked(
            ephemeral = sessionKeyData.copyOfRange(2, 2 + size),
            key = sessionKeyData.copyOfRange(2 + size + 1, 2 + size + 1 + (sessionKeyData[2 + size].toInt() and 0xff)),
        )
    }

    /**
     * The session key itself, unwrapped with the key derived from the shared secret and the key's parameters.
     */
    fun sessionKey(key: PGPPublicKey, shared: ByteArray, locked: Locked): ByteArray {
        // Only an ECDH key carries the hash and wrapping cipher the derivation needs.
        val about = key.publicKeyPacket.key as? ECDHPublicBCPGKey
            ?: throw IllegalArgumentException("this key is not one a card opens messages with")
        // These parameters tie the derived key to this key's curve, algorithms and fingerprint.
        val material = RFC6637Utils.createUserKeyingMaterial(key.publicKeyPacket, BcKeyFingerprintCalculator())
        val wrapping = this.derive(shared, material, about.hashAlgorithm.toInt(), this.sizeOf(about.symmetricKeyAlgorithm.toInt()))

        // Unwrapping checks the RFC 3394 integrity value, so a wrong shared secret throws here
        // instead of giving a bad session key.
        val engine = RFC3394WrapEngine(AESEngine.newInstance())
        engine.init(false, KeyParameter(wrapping))
        // Strips the RFC 6637 padding around the session key.
        return PGPPad.unpadSessionData(engine.unwrap(locked.key, 0, locked.key.size))
    }

    /** A decryptor factory that hands the session key data of [key] to [unwrap]. */
    fun opener(certificate: PGPPublicKeyRing, key: PGPPublicKey, unwrap: (ByteArray) -> ByteArray): CustomPublicKeyDataDecryptorFactory =
        HardwareSecurity.HardwareDataDecryptorFactory(SubkeyIdentifier(certificate, key.keyID)) { _, _, sessionKeyData -> unwrap(sessionKeyData) }

    /**
     * A decryptor factory that keeps the session key data with [waiting] and passes its ticket to [named].
     *
     * The session key is taken from [waiting] once it is there; until then [NeedsTheCard] is thrown.
     */
    fun opener(
        certificate: PGPPublicKeyRing,
        key: PGPPublicKey,
        waiting: Waiting,
        named: (String) -> Unit = {},
    ): CustomPublicKeyDataDecryptorFactory {
        // Kept across calls: once the card's answer has been taken, later calls reuse it instead
        // of asking waiting again.
        var opened: ByteArray? = null
        return this.opener(certificate, key) { field ->
            val ticket = waiting.keep(field)
            named(ticket)
            // With no answer stored or waiting, decryption stops with NeedsTheCard, which carries
            // the key id and the wrapped data for the card.
            opened
                ?: waiting.take(ticket)?.also { opened = it }
                ?: throw NeedsTheCard(key.keyID, field)
        }
    }

    /** Thrown when a message can only be opened after the card has unwrapped its session key. */
    class NeedsTheCard(val keyId: Long, val wrapped: ByteArray) : RuntimeException("this message waits for the card")

    /**
     * The [NeedsTheCard] among [wrong] and its causes, if there is one.
     */
    fun needsTheCard(wrong: Throwable): NeedsTheCard? {
        /**
         * Follows the cause chain, so a NeedsTheCard wrapped in other exceptions is still found.
         */
        var path: Throwable? = wrong
        while (path != null) {
            if (path is NeedsTheCard) return path
            path = path.cause
        }
        return null
    }

    private fun derive(shared: ByteArray, material: ByteArray, hash: Int, size: Int): ByteArray {
        val digest = MessageDigest.getInstance(Signing.nameOf(hash))
        // RFC 6637 derivation in a single round: digest of the counter 1 as four big-endian bytes,
        // the shared secret, then the parameters.
        digest.update(byteArrayOf(0, 0, 0, 1))
        digest.update(shared)
        digest.update(material)
        // Cut to the key size; for example, SHA-256's 32 bytes become 16 for AES-128.
        return digest.digest().copyOf(size)
    }

    /** The key size of a wrapping cipher, which is what the derived digest is cut to. */
    private fun sizeOf(algorithm: Int): Int = when (algorithm) {
        SymmetricKeyAlgorithmTags.AES_128 -> 16
        SymmetricKeyAlgorithmTags.AES_192 -> 24
        SymmetricKeyAlgorithmTags.AES_256 -> 32
        else -> throw IllegalArgumentException("wrapping cipher $algorithm is not one of ours")
    }
}
