package org.velneto.foodjis

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException

/**
 * A photo normalized before it is stored: center-cropped to a square, scaled to [SIDE] and encoded
 * as JPEG at quality [QUALITY].
 */
object Portrait {

    const val SIDE = 180
    private const val QUALITY = 85

    /** The source as a normalized JPEG, or null when it cannot be opened or decoded. */
    @Throws(FileNotFoundException::class)
    fun jpegFrom(context: Context, source: Uri): ByteArray? {
        val decoded = context.contentResolver.openInputStream(source)
            ?.use(BitmapFactory::decodeStream) ?: return null
        // The decoded bitmap is recycled even when encoding throws.
        try {
            return encode(square(decoded))
        } finally {
            decoded.recycle()
        }
    }

    /** Center-cropped then scaled to [SIDE]; the caller still owns [bitmap]. */
    fun square(bitmap: Bitmap): Bitmap {
        // A 4000×3000 photo gives side 3000 and a crop offset of (500, 0).
        val side = minOf(bitmap.width, bitmap.height)
        val cropped = Bitmap.createBitmap(
            bitmap,
            (bitmap.width - side) / 2,
            (bitmap.height - side) / 2,
            side,
            side,
        )
        val scaled = Bitmap.createScaledBitmap(cropped, SIDE, SIDE, true)
        // createScaledBitmap can return its input unchanged, which must not be recycled before
        // use.
        if (scaled != cropped) cropped.recycle()
        return scaled
    }

    private fun encode(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
        // encode consumes its input; the square from square() is not used afterwards.
        bitmap.recycle()
        return out.toByteArray()
    }
}
