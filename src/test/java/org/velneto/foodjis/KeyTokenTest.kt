package org.velneto.foodjis

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.pdf.PdfDocument
import android.hardware.Camera
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import android.text.InputType
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import org.velneto.foodjis.pgpid.CardSecret
import org.velneto.foodjis.pgpid.Journal
import org.velneto.foodjis.pgpid.ToToken
import org.velneto.foodjis.pgpid.TokenCache
import org.velneto.foodjis.standin.CardIsoDep
import org.velneto.foodjis.standin.CardReader
import org.velneto.foodjis.standin.SoftCard

/**
 * Home's two first steps: a key made and printed as secret sheets (QrKeyActivity), then read back
 * from the sheets with the camera and written to a card (ToTokenActivity).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CardIsoDep::class, KeyTokenTest.Spool::class, KeyTokenTest.Pdf::class, KeyTokenTest.Lens::class])
class KeyTokenTest {
    private lateinit var stage: Stage

    @Before
    fun setUp() {
        stage = Stage()
        Spool.jobs.clear()
        Lens.showing = null
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        shadowOf(stage.app).grantPermissions(Manifest.permission.CAMERA)
    }

    @Test
    fun keyMadePrintedAndPutOnACard(): Unit = stage.use {
        val home = stage.open(HomeActivity::class.java)
        stage.tap(home, "Make a new key")
        val make = stage.next(home)!!
        assertTrue(make.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        press(make, "Continue")
        stage.tap(make, "Identity by name and birth")
        type(make, "Surname", "Dupont"); type(make, "First given name", "Marie"); type(make, "Second given name", "Claire")
        type(make, "Day", "17"); type(make, "Month", "05"); type(make, "Year", "1990"); type(make, "Type a country name or code", "FRA")
        press(make, "Continue")
        type(make, null, "marie.dupont@example.org")
        press(make, "Continue")
        val t0 = System.currentTimeMillis()
        until(make, "Key made.")
        println("made in ${System.currentTimeMillis() - t0} ms")
        press(make, "Print")
        answer(DialogInterface.BUTTON_POSITIVE)
        val pages = print(Spool.jobs.single(), File("target/key-token/sheets.pdf"))
        assertEquals(3, pages.size)
        until(make, "Are all the sheets printed and readable?")
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(stage.texts(make).contains("Your key is made."))
        press(make, "Put it on a card")
        val put = stage.next(make)!!
        println(stage.texts(put))
        press(put, "Continue")
        // Sheets 5, 2 and 4: the lower half of the last page, both halves of the second.
        listOf(half(pages[2], 0), half(pages[0], 1), half(pages[1], 1)).forEach { hold(put, it) }
        until(put, "Secret key")
        println(stage.texts(put))
    }

    // --- the screens, as a person works them ---------------------------------------------------

    /** Presses the button that says [label]. */
    private fun press(activity: Activity, label: String) {
        Stage.views(activity.window.decorView).filterIsInstance<Button>().first { it.isShown && it.text.toString() == label }
            .performClick()
        stage.idle()
    }

    /** Types [text] in the field named or hinted [label]; null: the e-mail field. */
    private fun type(activity: Activity, label: String?, text: String) {
        Stage.views(activity.window.decorView).filterIsInstance<EditText>().first {
            it.isShown && if (label == null) it.inputType and InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            else it.contentDescription == label || it.hint == label
        }.setText(text)
        stage.idle()
    }

    /** Waits, running the screen, until it says [text]. */
    private fun until(activity: Activity, text: String) {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            stage.idle()
            if (stage.texts(activity).any { text in it } || ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).message?.toString()?.contains(text) == true } == true) return
            Thread.sleep(20)
        }
        error("\"$text\" never came on ${activity.javaClass.simpleName}: ${stage.texts(activity)}")
    }

    /** Presses the [button] of the dialog shown last. */
    private fun answer(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        stage.idle()
    }

    // --- the printer ---------------------------------------------------------------------------

    /** Lays out and writes the document as the print system does, to [file]; its pages as drawn. */
    private fun print(adapter: PrintDocumentAdapter, file: File): List<Bitmap> {
        val a4 = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("600", "600 dpi", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build()
        var pages = -1
        var written = false
        adapter.onStart()
        adapter.onLayout(null, a4, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) { pages = info.pageCount }
        }, Bundle())
        file.parentFile.mkdirs()
        // The adapter closes the file it writes; the descriptor is left to the garbage collector.
        val to = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE or ParcelFileDescriptor.MODE_WRITE_ONLY)
        adapter.onWrite(arrayOf(PageRange.ALL_PAGES), to, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
            override fun onWriteFinished(pages: Array<out PageRange>) { written = true }
            override fun onWriteFailed(error: CharSequence?) = error("not printed: $error")
        })
        adapter.onFinish()
        assertTrue(written)
        assertEquals(pages, Pdf.printed.size)
        return Pdf.printed
    }

    /** The upper (0) or lower (1) half of a printed page, where one sheet is. */
    private fun half(page: Bitmap, which: Int): Bitmap =
        Bitmap.createBitmap(page, 0, which * page.height / 2, page.width, page.height / 2)

    /** Stand-in for the print system: keeps what the app gives it to print. */
    @Implements(PrintManager::class)
    class Spool {
        @Implementation
        protected fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
            jobs += adapter
            return null
        }

        companion object {
            val jobs = mutableListOf<PrintDocumentAdapter>()
        }
    }

    /**
     * Stand-in for Android's PDF writer, whose native half Robolectric lacks: each page is drawn on
     * a bitmap (at [DOTS] dots a point), and written as an image in a plain PDF.
     */
    @Implements(PdfDocument::class)
    class Pdf {
        private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()

        @Implementation
        protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
            val bitmap = Bitmap.createBitmap(info.pageWidth * DOTS, info.pageHeight * DOTS, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.WHITE)
            pages += info to bitmap
            val canvas = Canvas(bitmap).apply { scale(DOTS.toFloat(), DOTS.toFloat()) }
            return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
                from(Canvas::class.java, canvas), from(PdfDocument.PageInfo::class.java, info))
        }

        @Implementation protected fun finishPage(page: PdfDocument.Page) = Unit

        @Implementation protected fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

        @Implementation protected fun close() = Unit

        @Implementation
        protected fun writeTo(out: OutputStream) {
            printed = pages.map { it.second }
            val pdf = ByteArrayOutputStream()
            val at = mutableListOf<Int>()
            fun obj(head: String, stream: ByteArray? = null) {
                at += pdf.size()
                pdf.write("${at.size} 0 obj\n$head\n".toByteArray())
                stream?.let { pdf.write("stream\n".toByteArray()); pdf.write(it); pdf.write("\nendstream\n".toByteArray()) }
                pdf.write("endobj\n".toByteArray())
            }
            pdf.write("%PDF-1.4\n".toByteArray())
            obj("<</Type/Catalog/Pages 2 0 R>>")
            obj("<</Type/Pages/Count ${pages.size}/Kids[${pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}]>>")
            pages.forEach { (info, bitmap) ->
                val n = at.size + 1
                obj("<</Type/Page/Parent 2 0 R/MediaBox[0 0 ${info.pageWidth} ${info.pageHeight}]/Resources<</XObject<</P ${n + 1} 0 R>>>>/Contents ${n + 2} 0 R>>")
                val gray = ByteArrayOutputStream().also { z -> DeflaterOutputStream(z).use { it.write(luma(bitmap)) } }.toByteArray()
                obj("<</Type/XObject/Subtype/Image/Width ${bitmap.width}/Height ${bitmap.height}/ColorSpace/DeviceGray/BitsPerComponent 8/Filter/FlateDecode/Length ${gray.size}>>", gray)
                val draw = "q ${info.pageWidth} 0 0 ${info.pageHeight} 0 0 cm /P Do Q".toByteArray()
                obj("<</Length ${draw.size}>>", draw)
            }
            val xref = pdf.size()
            pdf.write(("xref\n0 ${at.size + 1}\n0000000000 65535 f \n" + at.joinToString("") { "%010d 00000 n \n".format(it) } +
                "trailer\n<</Size ${at.size + 1}/Root 1 0 R>>\nstartxref\n$xref\n%%EOF\n").toByteArray())
            out.write(pdf.toByteArray())
        }

        companion object {
            const val DOTS = 2
            var printed: List<Bitmap> = emptyList()
        }
    }

    // --- the camera ----------------------------------------------------------------------------

    /** Holds [picture] before the camera of [activity], and waits until the frame is read. */
    private fun hold(activity: Activity, picture: Bitmap) {
        val view = Stage.views(activity.window.decorView).filterIsInstance<QrCamera>().single()
        // The preview's surface, which a real TextureView gets once drawn.
        if (Lens.showing == null) view.onSurfaceTextureAvailable(SurfaceTexture(0), 480, 480)
        Lens.showing!!.invokePreviewCallback(frame(picture))
        ShadowLooper.getAllLoopers().filter { it.thread.name == "qr-decode" && it.thread.isAlive }.forEach { shadowOf(it).idle() }
        stage.idle()
    }

    /** Robolectric's camera with a phone's full-HD preview, remembering the one that shows it. */
    @Implements(Camera::class)
    class Lens : ShadowCamera() {
        @Implementation
        public override fun getParameters(): Camera.Parameters = super.getParameters().also { p ->
            if (p.supportedPreviewSizes.none { it.width == WIDTH }) shadowOf(p).addSupportedPreviewSize(WIDTH, HEIGHT)
        }

        @Implementation
        public override fun setPreviewCallback(callback: Camera.PreviewCallback?) {
            super.setPreviewCallback(callback)
            showing = if (callback != null) this else null
        }

        companion object {
            const val WIDTH = 1920
            const val HEIGHT = 1080
            @Volatile var showing: Lens? = null
        }
    }

    companion object {
        /** [picture] as the camera's gray frame, scaled to fit, white around. */
        fun frame(picture: Bitmap): ByteArray {
            val (width, height) = Lens.WIDTH to Lens.HEIGHT
            val scale = minOf(width.toFloat() / picture.width, height.toFloat() / picture.height)
            val fit = Bitmap.createScaledBitmap(picture, (picture.width * scale).toInt(), (picture.height * scale).toInt(), true)
            val (left, top) = (width - fit.width) / 2 to (height - fit.height) / 2
            val gray = luma(fit)
            return ByteArray(width * height) { i ->
                val (x, y) = i % width - left to i / width - top
                if (x in 0 until fit.width && y in 0 until fit.height) gray[y * fit.width + x] else -1
            }
        }

        fun luma(bitmap: Bitmap): ByteArray {
            val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            return ByteArray(pixels.size) { (Color.red(pixels[it]) * 299 + Color.green(pixels[it]) * 587 + Color.blue(pixels[it]) * 114).div(1000).toByte() }
        }
    }
}
