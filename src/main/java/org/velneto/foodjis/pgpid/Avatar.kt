package org.velneto.foodjis.pgpid

import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPUserAttributeSubpacketVector

/**
 * A contact's avatar — the image in the primary key's user-attribute packets.
 *
 * Each image counts by its newest self-certification (0x10–0x13 or a 0x30 revocation) from the primary key.
 * Non-revoked images come first, then the newest, then the earliest on the key; if that image is revoked there is
 * no avatar.
 */
object Avatar {
	/** Image encoding of the image attribute: 1 = JPEG. */
	const val JPEG = 1

	private val CERTIFICATIONS = setOf(
		PGPSignature.DEFAULT_CERTIFICATION,
		PGPSignature.NO_CERTIFICATION,
		PGPSignature.CASUAL_CERTIFICATION,
		PGPSignature.POSITIVE_CERTIFICATION,
	)

	fun of(ring: PGPPublicKeyRing): ByteArray? {
		// Sort order: false sorts before true, so any non-revoked image beats every revoked one;
		// then the newer certification; then the lower position on the key. A revoked head
		// therefore happens only when every image is revoked.
		val images = walk(ring).sortedWith(
			compareBy({ it.revoked }, { -it.created }, { it.at })
		)
		val current = images.firstOrNull() ?: return null

		// A revoked head shows nothing.
		return if (current.revoked) null else current.bytes
	}

	private fun walk(ring: PGPPublicKeyRing): List<Image> {
		val key = ring.publicKey ?: return emptyList()
		val out = mutableListOf<Image>()

		key.userAttributes?.let { attributes ->
			var index = 0

			while (attributes.hasNext()) {
				val vector = attributes.next()
				val bytes = vector?.imageAttribute?.imageData?.takeIf { it.isNotEmpty() }

				if (bytes == null) {
					// Skipped attributes still advance the index, so the position matches the
					// attribute's place on the key.
					index++

					continue
				}

				val latest = latestSelfCertification(ring, vector)

				// An image with no self-certification gets time 0 and counts as not revoked, so it
				// sorts after every certified image.
				out += Image(index, bytes, latest?.creationTime?.time ?: 0L, latest?.signatureType == PGPSignature.CERTIFICATION_REVOCATION)
				index++
			}
		}

		return out
	}

	private fun latestSelfCertification(ring: PGPPublicKeyRing, vector: PGPUserAttributeSubpacketVector): PGPSignature? {
		val key = ring.publicKey ?: return null
		val signatures = key.getSignaturesForUserAttribute(vector) ?: return null
		var latest: PGPSignature? = null

		while (signatures.hasNext()) {
			val sig = signatures.next()

			// Because of !before, a later signature with the same creation time replaces the
			// earlier one.
			if (sig.keyID == key.keyID
				&& (sig.signatureType == PGPSignature.CERTIFICATION_REVOCATION || sig.signatureType in CERTIFICATIONS)
				&& (latest == null || !sig.creationTime.before(latest.creationTime))
			)
				latest = sig
		}

		return latest
	}

	/** JPEG magic bytes (FF D8). */
	fun isJpeg(bytes: ByteArray) = bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()

	private data class Image(val at: Int, val bytes: ByteArray, val created: Long, val revoked: Boolean)
}
