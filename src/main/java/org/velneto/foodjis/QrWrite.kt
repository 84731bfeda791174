package org.velneto.foodjis

import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

object QrWrite {
    const val QUIET = 4

    // `compact` sets the library's QR_COMPACT hint
    @Throws(WriterException::class)
    fun matrix(text: String, correction: Char, compact: Boolean = false): Array<BooleanArray> {
        val ec = if (correction == 'L') ErrorCorrectionLevel.L else ErrorCorrectionLevel.M
        // ISO-8859-1 keeps each char as a single byte
        val hints = mutableMapOf<EncodeHintType, Any>(
            EncodeHintType.CHARACTER_SET to "ISO-8859-1",
        )
        if (compact) hints[EncodeHintType.QR_COMPACT] = "true"
        val bits = Encoder.encode(text, ec, hints).matrix
        return Array(bits.height) { y -> BooleanArray(bits.width) { x -> bits[x, y].toInt() == 1 } }
    }

    // 4-module quiet zone framing a row-major dark-modules matrix, upscaled to
    // a grayscale image in which 0 is a dark pixel
    fun gray(matrix: Array<BooleanArray>, scale: Int): Triple<Int, Int, ByteArray> {
        val side = (matrix.size + 2 * QUIET) * scale
        val pixels = ByteArray(side * side) { 0xFF.toByte() }
        for (y in matrix.indices) for (x in matrix[y].indices) if (matrix[y][x]) {
            for (dy in 0 until scale) for (dx in 0 until scale) {
                pixels[((QUIET + y) * scale + dy) * side + (QUIET + x) * scale + dx] = 0
            }
        }
        return Triple(side, side, pixels)
    }
}
