/*
 * Lays out secret fragments as PDF print pages, pairing consecutive sheets so each A4 page carries
 * up to two halves. onLayout stores the print attributes and reports one page per pair, and
 * onWrite reuses those stored attributes to draw only the requested pages, so a layout must come
 * first. Every half is drawn in millimetres, scaled by page width over 210: user IDs at the top,
 * the QR code bottom right sized to the room left, then the title, tool details and fingerprint.
 * The companion's cut and wrap helpers keep each text line within a character budget.
 */
package org.velneto.foodjis

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.pdf.PrintedPdfDocument
import org.velneto.foodjis.pgpid.SecretSheets
import java.io.FileOutputStream
import java.util.Locale

/**
 * Prints secret fragments, two per A4 sheet, one on each half.
 */
class SecretPrint(
    private val context: Context,
    private val sheets: List<Sheet>,
    private val onDone: () -> Unit
) : PrintDocumentAdapter() {

    /** Everything printed for one fragment. */
    class Sheet(
        val number: Int,
        val splits: Int,
        val threshold: Int,
        val tool: String,
        val version: String,
        val host: String?,
        val date: String,
        val uids: List<String>,
        val fingerprint: String,
        val code: String,
        val correction: Char
    )

    /** Attributes of the last layout. */
    private var attributes: PrintAttributes? = null
    /**
     * Pairs sheets in order: five sheets give [[1,2],[3,4],[5]], so three pages, and the last has
     * only a top half and no cut line.
     */
    private val pages = sheets.chunked(2)

    override fun onLayout(
        old: PrintAttributes?,
        attributes: PrintAttributes,
        cancel: CancellationSignal?,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        // Cancellation is checked before the attributes are stored, so a cancelled layout leaves
        // the previous attributes in place.
        if (cancel?.isCanceled == true) return callback.onLayoutCancelled()
        this.attributes = attributes
        val info = PrintDocumentInfo.Builder("pgpid-secret.pdf")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(pages.size)
            .build()
        // The layout counts as changed whenever the new attributes differ from the old ones, which
        // includes the first layout, when old is null.
        callback.onLayoutFinished(info, attributes != old)
    }

    override fun onWrite(
        pageRanges: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancel: CancellationSignal?,
        callback: WriteResultCallback
    ) {
        // Without attributes from an earlier onLayout there is no page size, so the write fails.
        val sheetAttrs = attributes ?: return callback.onWriteFailed(null)
        val doc = PrintedPdfDocument(context, sheetAttrs)
        try {
            for ((index, two) in pages.withIndex()) {
                if (cancel?.isCanceled == true) return callback.onWriteCancelled()
                // Skip pages outside the requested ranges.
                val wanted = pageRanges.any { it.start <= index && index <= it.end } ||
                    pageRanges.any { it == PageRange.ALL_PAGES }
                if (!wanted) continue
                // The pair's index is both the PDF page number and the value matched against
                // pageRanges above.
                val page = doc.startPage(index)
                val canvas = page.canvas
                // PDF pages are measured in points (1/72 inch), so an A4 width of about 595 gives
                // roughly 2.83 units per millimetre.
                val mm = page.info.pageWidth / 210f  // drawing in mm, whatever points are
                // The second sheet of a pair starts HALF (148.5 mm) lower, on the bottom half.
                two.forEachIndexed { i, sheet -> drawHalf(canvas, mm, i * HALF, sheet) }
                if (two.size == 2) drawCutLine(canvas, mm)
                doc.finishPage(page)
            }
            FileOutputStream(destination.fileDescriptor).use { doc.writeTo(it) }
            callback.onWriteFinished(pageRanges)
        } catch (e: Exception) {
            callback.onWriteFailed(e.message)
        } finally {
            // Runs on every exit, including the early return on cancellation inside the loop.
            doc.close()
        }
    }

    override fun onFinish() = onDone()

    private fun drawHalf(canvas: Canvas, mm: Float, y0: Float, sheet: Sheet) {
        // y is the current text baseline in millimetres from the page top, advanced after each
        // line.
        var y = y0 + 9f

        val mono = Typeface.MONOSPACE
        val serif = Typeface.SERIF
        val serifItalic = Typeface.create(serif, Typeface.ITALIC)
        val serifBold = Typeface.create(serif, Typeface.BOLD)

        fun text(x: Float, size: Float, font: Typeface, s: String) {
            canvas.drawText(s, x * mm, y * mm, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK; typeface = font; textSize = size * mm
            })
        }

        // Top: every user ID, wrapped.
        sheet.uids.forEach { uid ->
            wrap(uid, 104).forEach { line -> text(LEFT, 2.8f, mono, line); y += 3.8f }
        }

        // QR code in the lower right corner of the half, as large as the space left allows.
        val qrSize = 120f.coerceAtMost(y0 + 138f - (y - 3.8f + 1.4f))
        // qrSize is capped at 120 mm, else fills from 1.4 mm below the last ID baseline down to
        // 138 mm; with two one-line IDs on the top half, y ends at 16.6, giving 138 − 14.2 =
        // 123.8, so 120 mm, and the square's right edge lands at 200 mm.
        val x0 = (200f - qrSize) * mm
        // The code's bottom edge sits at y0 + 138 mm, leaving 10.5 mm above the half's lower edge.
        val qrY = (y0 + 138f - qrSize) * mm
        drawCode(canvas, sheet, x0, qrY, qrSize * mm)

        // Title in bold on two lines, then what made the fragment.
        y += 11.2f
        text(LEFT, 5f, serifBold, "PGPID SECRET (/${sheet.threshold})")
        y += 6f
        text(LEFT, 5f, serifBold, "FRAGMENT ${sheet.number}/${sheet.splits}")
        y += 11f
        // The null host is dropped, the tool line is shortened to COLUMN characters, and every
        // entry is then wrapped to COLUMN; the second character of code is printed as the QR
        // version, so code needs at least two characters.
        val minted = listOfNotNull(
            cut("${sheet.tool} ${sheet.version}".trim(), COLUMN),
            "QR version: ${sheet.code[1]}",
            sheet.host,
            sheet.date
        ).flatMap { wrap(it, COLUMN) }
        minted.forEach { line -> text(LEFT, 3f, serifItalic, line); y += 4.6f }

        // The full fingerprint on two lines.
        y += 5.8f
        // A 40-character fingerprint gives ten groups of four: five after "0x " on the first line
        // and five on the second, indented three spaces to line up.
        val groups = sheet.fingerprint.chunked(4)
        text(LEFT, 3.4f, mono, "0x " + groups.take(5).joinToString(" "))
        y += 4.6f
        text(LEFT, 3.4f, mono, "   " + groups.drop(5).joinToString(" "))
    }

    private fun drawCutLine(canvas: Canvas, mm: Float) {
        // Dashed line across the middle of the page, from 6 to 204 mm, with 2 mm dashes and 1.5 mm
        // gaps.
        canvas.drawLine(6f * mm, HALF * mm, 204f * mm, HALF * mm, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK; strokeWidth = 0.3f * mm
            pathEffect = DashPathEffect(floatArrayOf(2f * mm, 1.5f * mm), 0f)
        })
        // "Cut here" on a white band across the line.
        canvas.drawRect(62f * mm, (HALF - 2.2f) * mm, 148f * mm, (HALF + 2.2f) * mm,
            Paint().apply { color = Color.WHITE })
        // The white band from 62 to 148 mm has already covered the dashes, so this text, centred
        // at 105 mm, reads cleanly across the line.
        canvas.drawText("cut here, and keep each half in a different place", 105f * mm,
            (HALF + 0.9f) * mm, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK; typeface = Typeface.create(Typeface.SERIF, Typeface.ITALIC)
                textSize = 2.6f * mm; textAlign = Paint.Align.CENTER
            })
    }

    /** Draws the QR matrix with a quiet zone of four modules on each side. */
    private fun drawCode(canvas: Canvas, sheet: Sheet, x0: Float, y0: Float, size: Float) {
        val code = QrWrite.matrix(sheet.code, sheet.correction, SecretSheets.compact(sheet.code))
        // The matrix plus four quiet modules on each side fills size exactly, so a larger matrix
        // yields smaller modules.
        val module = size / (code.size + 2 * QrWrite.QUIET)
        val ink = Paint().apply { color = Color.BLACK; style = Paint.Style.FILL; isAntiAlias = false }
        for (r in code.indices) for (c in code[r].indices) if (code[r][c]) {
            val left = x0 + (c + QrWrite.QUIET) * module
            val top = y0 + (r + QrWrite.QUIET) * module
            // Each square is drawn 0.05 page units larger so adjoining dark modules overlap rather
            // than leave seams between them.
            canvas.drawRect(left, top, left + module + 0.05f, top + module + 0.05f, ink)
        }
    }

    companion object {
        /** Half the height of an A4 sheet, in millimetres. */
        const val HALF = 148.5f

        /** Left margin, in millimetres. */
        private const val LEFT = 14f

        /** Characters per line for the details beside the QR code. */
        private const val COLUMN = 30

        /** Device name: maker and model, without repeating the maker. */
        fun phone(): String {
            var maker = (Build.MANUFACTURER ?: "").trim()
            val model = (Build.MODEL ?: "").trim()
            // The maker is left out when empty or already at the start of the model: "foo" with
            // "Foo X1" gives "Foo X1", and "foo" with "X1" gives "Foo X1".
            return if (maker.isEmpty() || model.startsWith(maker, ignoreCase = true)) model
            else "${maker.replaceFirstChar { it.titlecase(Locale.ROOT) }} $model"
        }

        /**
         * The ellipsis counts toward the budget: a 35-character string with budget 30 becomes 29
         * characters plus "…".
         */
        fun cut(what: String, budget: Int): String =
            if (what.length <= budget) what else what.take(budget - 1) + "…"

        fun wrap(what: String, budget: Int): List<String> {
            val lines = mutableListOf<String>(); var rest = what
            while (rest.length > budget) {
                // Uses the last space at or before budget only when it lies past half the budget;
                // the space itself is dropped, so with budget 30 and spaces at 10 and 25, the
                // first line is the first 25 characters.
                val at = rest.lastIndexOf(' ', budget).takeIf { it > budget / 2 }
                if (at != null) { lines.add(rest.substring(0, at)); rest = rest.substring(at + 1); continue }
                // No good space: break after the last '-', '.' or '_', else at the limit.
                val hyphen = "-._".maxOf { rest.lastIndexOf(it, budget - 1) }
                val breakAt = if (hyphen > budget / 2) hyphen + 1 else budget
                lines.add(rest.substring(0, breakAt)); rest = rest.substring(breakAt)
            }
            // An empty input yields an empty list, so it adds no printed line.
            if (rest.isNotEmpty()) lines.add(rest)
            return lines
        }

        /** User IDs to show: the first eID URN, the first ID that is neither URN nor FN, the first FN. */
        fun shown(uids: List<String>): List<String> = listOfNotNull(
            uids.firstOrNull { it.startsWith("UID:urn:eid:") },
            uids.firstOrNull { !it.startsWith("UID:urn:eid:") && !it.startsWith("FN:") },
            uids.firstOrNull { it.startsWith("FN:") }
        )
    }
}
