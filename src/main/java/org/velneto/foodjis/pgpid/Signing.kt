package org.velneto.foodjis.pgpid

import java.io.OutputStream
import java.security.MessageDigest

import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.openpgp.PGPPrivateKey
import org.bouncycastle.openpgp.operator.PGPContentSigner
import org.bouncycastle.openpgp.operator.PGPContentSignerBuilder

object Signing {
    /**
     * Maps OpenPGP hash tags to Java digest names and rejects any other tag.
     */
    fun nameOf(hashAlgorithm: Int): String = when (hashAlgorithm) {
        HashAlgorithmTags.SHA256 -> "SHA-256"
        HashAlgorithmTags.SHA384 -> "SHA-384"
        HashAlgorithmTags.SHA512 -> "SHA-512"
        HashAlgorithmTags.SHA224 -> "SHA-224"
        else -> throw IllegalArgumentException("hash algorithm $hashAlgorithm is not one of ours")
    }

    /**
     * A [PGPContentSignerBuilder] for the signers below: the signed material is
     * streamed into it, it hashes under the chosen algorithm and asks the
     * signer to sign the digest. The private key argument is not used.
     */
    class Builder(
        private val keyId: Long,
        private val keyAlgorithm: Int,
        private val signer: Signer,
        private val hashAlgorithm: Int = HashAlgorithmTags.SHA256,
    ) : PGPContentSignerBuilder {
        /**
         * The key may be null because it is ignored. Each build gets its own digester, so signers
         * never share hashing state.
         */
        override fun build(signatureType: Int, key: PGPPrivateKey?): PGPContentSigner =
            object : PGPContentSigner {
                // An unsupported tag throws here, when build is called, before any content is
                // written.
                private val digester = MessageDigest.getInstance(Signing.nameOf(this@Builder.hashAlgorithm))
                private var digest: ByteArray? = null
                private val sink = object : OutputStream() {
                    override fun write(b: Int) = digester.update(b.toByte())
                    override fun write(b: ByteArray, off: Int, len: Int) = digester.update(b, off, len)
                }

                /**
                 * The digest is taken once and then kept, so the digest and the
                 * signature are always made from the same value.
                 */
                private fun digested(): ByteArray =
                    digest ?: digester.digest().also { digest = it }

                // Everything the caller writes to this stream goes straight into the digest.
                override fun getOutputStream() = sink
                override fun getSignature() = signer.sign(digested())
                override fun getDigest() = digested()
                override fun getType() = signatureType
                override fun getHashAlgorithm(): Int = this@Builder.hashAlgorithm
                override fun getKeyAlgorithm(): Int = this@Builder.keyAlgorithm
                override fun getKeyID() = keyId
            }
    }

    /**
     * Produces the signature for a digest handed over by the content signer.
     */
    fun interface Signer {
        /**
         * Receives only the finished digest, never the signed material itself.
         */
        fun sign(digest: ByteArray): ByteArray
    }
}
