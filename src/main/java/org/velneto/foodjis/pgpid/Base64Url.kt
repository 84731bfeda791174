package org.velneto.foodjis.pgpid

import java.io.ByteArrayOutputStream

/**
 * Base64url — the `-` and `_` alphabet, which survives a URL with no escaping, unlike standard base64's `+`/`/`.
 */
object Base64Url {
	private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

	/** Padded with `=` to a multiple of four characters. */
	fun encode(bytes: ByteArray): String {
		val out = StringBuilder((bytes.size + 2) / 3 * 4)

		for (i in bytes.indices step 3) {
			var v = (bytes[i].toInt() and 0xFF) shl 16

			if (i + 1 < bytes.size) v = v or ((bytes[i + 1].toInt() and 0xFF) shl 8)
			if (i + 2 < bytes.size) v = v or (bytes[i + 2].toInt() and 0xFF)

			out.append(ALPHABET[(v shr 18) and 0x3F])
			out.append(ALPHABET[(v shr 12) and 0x3F])
			out.append(if (i + 1 < bytes.size) ALPHABET[(v shr 6) and 0x3F] else '=')
			out.append(if (i + 2 < bytes.size) ALPHABET[v and 0x3F] else '=')
		}

		return out.toString()
	}

	/**
	 * `=` ends the stream and a dangling partial group is dropped. Null for a character outside [ALPHABET].
	 */
	fun decode(text: CharSequence): ByteArray? {
		val out = ByteArrayOutputStream(text.length * 3 / 4)
		var acc = 0
		var bits = 0

		loop@ for (i in 0 until text.length) {
			val c = text[i]

			// Anything after the first `=` is ignored, even characters outside the alphabet.
			if (c == '=') break@loop

			val value = ALPHABET.indexOf(c)

			if (value < 0) return null

			// At most 6 pending bits remain after each write, and only 8 bits above them are read.
			// Bits shifted past 32 are therefore never needed.
			acc = (acc shl 6) or value
			bits += 6

			if (bits >= 8) {
				bits -= 8

				// For example, "QUI" gives 18 bits: 0x41, 0x42 and two leftover bits, which are
				// dropped.
				out.write((acc shr bits) and 0xFF)
			}
		}
		return out.toByteArray()
	}
}
