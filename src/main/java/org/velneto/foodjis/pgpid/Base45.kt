package org.velneto.foodjis.pgpid

import java.io.ByteArrayOutputStream

/**
 * Base45: every two bytes are encoded in three characters, least significant first; a trailing single byte is
 * encoded in two.
 */
object Base45 {
	private const val ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:"

	fun encode(bytes: ByteArray): String {
		val out = StringBuilder((bytes.size + 1) / 2 * 3)

		for (i in bytes.indices step 2)
			if (i + 1 < bytes.size) {
				// Big-endian pair value, written least significant digit first. For example, bytes
				// 0x41 0x42 give 16706 = 11 + 11·45 + 8·2025, which is "BB8".
				val v = ((bytes[i].toInt() and 0xFF) shl 8) or (bytes[i + 1].toInt() and 0xFF)

				out.append(ALPHABET[v % 45]).append(ALPHABET[v / 45 % 45]).append(ALPHABET[v / (45 * 45)])
			} else {
				val v = bytes[i].toInt() and 0xFF

				out.append(ALPHABET[v % 45]).append(ALPHABET[v / 45])
			}

		return out.toString()
	}

	/** Null for a trailing single character (3n+1), characters outside the alphabet or an out-of-range group. */
	fun decode(text: CharSequence): ByteArray? {
		// After this check the tail is 0 or 2 characters, so reading text[i + 1] stays in range.
		if (text.length % 3 == 1) return null

		val out = ByteArrayOutputStream(text.length / 3 * 2 + 1)

		for (i in 0 until text.length step 3) {
			val a = ALPHABET.indexOf(text[i])
			val b = ALPHABET.indexOf(text[i + 1])

			if (a < 0 || b < 0) return null

			if (i + 2 < text.length) {
				val c = ALPHABET.indexOf(text[i + 2])

				if (c < 0) return null

				val v = a + b * 45 + c * (45 * 45)

				// Three characters can reach 44 + 44·45 + 44·2025 = 91124, which is more than two
				// bytes can hold.
				if (v > 0xFFFF) return null

				out.write(v shr 8)
				out.write(v and 0xFF)
			} else {
				val v = a + b * 45

				if (v > 0xFF) return null

				out.write(v)
			}
		}

		return out.toByteArray()
	}
}
