/*
 * Encodes text into a QR matrix with ZXing and copies it pixel by pixel into a bitmap, with any
 * encoding failure giving null.
 */
package org.velneto.foodjis

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object Qr {
    /** Square monochrome QR for [text], or null if it cannot be encoded. */
    fun bitmap(text: String, side: Int, ecc: ErrorCorrectionLevel = ErrorCorrectionLevel.L): Bitmap? =
        runCatching {
            val matrix = QRCodeWriter().encode(
                text,
                BarcodeFormat.QR_CODE,
                side,
                side,
                mapOf(
                    EncodeHintType.ERROR_CORRECTION to ecc,
                    EncodeHintType.CHARACTER_SET to "UTF-8",
                    EncodeHintType.MARGIN to 2,
                    EncodeHintType.QR_COMPACT to true,
                ),
            )
            // The matrix is flattened row by row: index i is column i % width, row i / width, so
            // with width 200 index 401 is column 1, row 2. Its size comes from the matrix, not
            // from side.
            val pixels = IntArray(matrix.width * matrix.height) { i ->
                if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
            }
            Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        }.getOrNull()
}
