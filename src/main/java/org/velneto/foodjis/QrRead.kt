package org.velneto.foodjis

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.ResultMetadataType
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader

/**
 * Reads QR codes out of a frame that already exists as gray bytes, handing on
 * their text and, where they carry any, their bytes.
 */
object QrRead {

    /**
     * Every distinct code in the frame. Local thresholding is tried first; the
     * whole-frame threshold only when that finds nothing.
     */
    fun decodeCodes(gray: ByteArray, width: Int, height: Int): List<Code> {
        // The whole frame is read from offset 0,0, not mirrored; gray must hold at least width
        // times height bytes.
        val source = PlanarYUVLuminanceSource(
            gray, width, height, 0, 0, width, height, false,
        )
        // Hybrid thresholding copes better with uneven light, so it goes first.
        val found = read(source, hybrid = true)
        if (found.isNotEmpty()) return found
        // Fall back to one threshold for the whole frame.
        return read(source, hybrid = false)
    }

    /** The text of every code in the frame. */
    fun decodeAll(gray: ByteArray, width: Int, height: Int): List<String> =
        decodeCodes(gray, width, height).map { it.text }

    /** The text of the first code, or null. */
    fun decode(gray: ByteArray, width: Int, height: Int): String? =
        decodeAll(gray, width, height).firstOrNull()

    /**
     * A fresh reader per call, so calls from different threads share no reader state.
     */
    private fun read(source: LuminanceSource, hybrid: Boolean): List<Code> {
        val bitmap = BinaryBitmap(
            if (hybrid) HybridBinarizer(source) else GlobalHistogramBinarizer(source),
        )
        val multi = QRCodeMultiReader()
        return try {
            // The same code found twice in one frame is kept once, by its text.
            multi.decodeMultiple(bitmap, hints)
                .distinctBy { it.text }
                .map { hit -> Code(hit.text, bytes(hit)) }
        } catch (e: ReaderException) {
            // A frame with no code is most frames. The exception is how zxing says so.
            emptyList()
        } finally {
            // Clears what the reader kept from this frame, even when decoding failed.
            multi.reset()
        }
    }

    /**
     * Only QR codes are looked for; TRY_HARDER spends more time per frame to find more.
     */
    private val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
    )

    /** The byte segments a code carries, joined, if it carries any. */
    private fun bytes(hit: Result): ByteArray? =
        hit.resultMetadata?.get(ResultMetadataType.BYTE_SEGMENTS)
            ?.let { segments -> (segments as? List<*>)?.filterIsInstance<ByteArray>() }
            ?.takeIf { it.isNotEmpty() }
            ?.reduce { all, more -> all + more }

    /** One code: its text, and its bytes only if it carried any. */
    class Code(val text: String, val bytes: ByteArray?)
}
