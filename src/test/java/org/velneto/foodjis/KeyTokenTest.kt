/*
 * End-to-end Robolectric tests that drive the app's screens by their visible labels, from making a
 * key and printing its secret sheets to reading them back with the camera and writing the key to a
 * card. Each test builds a fresh Stage in setUp and closes it when the test ends. Spool collects
 * the print adapters the app hands to PrintManager. Pdf draws each page on a bitmap and writes a
 * minimal image-only PDF, so the printed pages come back as bitmaps. Those pages are cut into
 * halves, turned by frame and luma into gray camera frames, and fed through the preview callback
 * that Lens remembers.
 */
package org.velneto.foodjis

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.pdf.PdfDocument
import android.hardware.Camera
import android.os.Bundle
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.pgpainless.PGPainless
import org.pgpainless.util.Passphrase
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import org.velneto.foodjis.card.OpenPgpCard
import org.velneto.foodjis.pgpid.GenKey
import org.velneto.foodjis.pgpid.Journal
import org.velneto.foodjis.pgpid.SecretSheets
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
// The JDK's TLS, which reaches the keyserver's https name, fails with Robolectric's Conscrypt first.
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = [CardIsoDep::class, KeyTokenTest.Spool::class, KeyTokenTest.Pdf::class, KeyTokenTest.Lens::class])
class KeyTokenTest {
    private lateinit var stage: Stage

    @Before
    fun setUp() {
        stage = Stage()
        // Spool.jobs and Lens.showing live in companion objects, so a print job or camera left
        // over from an earlier test would otherwise be seen by the next one.
        Spool.jobs.clear()
        Lens.showing = null
        // Registers a back-facing camera with id 0, so that the camera screen has a camera to
        // open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        // The permission is granted up front, so the camera screen goes straight to the preview
        // instead of asking.
        shadowOf(stage.app).grantPermissions(Manifest.permission.CAMERA)
    }

    @Test
    fun keyMadePrintedAndPutOnACard(): Unit = stage.use {
        val home = stage.open(HomeActivity::class.java)
        stage.tap(home, "Make a new key")
        val make = stage.next(home)!!
        shielded(make)
        press(make, "Continue")
        identity(make)
        type(make, EMAIL, "marie.dupont@example.org")
        press(make, "Continue")
        until(make, "Key made.")
        // The fingerprint is found as the first text with ten groups of four hex digits; its
        // spaces are removed so it can be compared with the card, settings, store and cache below.
        val fingerprint = stage.texts(make).first { FINGERPRINT.matches(it) }.replace(" ", "")
        press(make, "Print")
        answer(DialogInterface.BUTTON_POSITIVE)
        // Five sheets, two a page.
        val pages = print(Spool.jobs.single(), File("target/key-token/sheets.pdf"))
        // Five sheets at two a page give three pages: the first two are full, and the third holds
        // only the fifth sheet in its upper half.
        assertEquals(3, pages.size)
        until(make, "Are all the sheets printed and readable?")
        answer(DialogInterface.BUTTON_POSITIVE)
        says(make, "Your key is made.")
        press(make, "Put it on a card")

        val put = stage.next(make)!!
        shielded(put)
        press(put, "Continue")
        // Sheets 5, 2 and 4, each held before the camera.
        listOf(half(pages[2], 0), half(pages[0], 1), half(pages[1], 1)).forEach { sheet(put, it) }
        until(put, "Secret key")
        // The screen shows the same fingerprint in groups of four, which is how it was first read
        // at the key step.
        says(put, fingerprint.chunked(4).joinToString(" "))
        says(put, "marie.dupont@example.org")
        press(put, "Continue")
        val card = SoftCard()
        stage.present(card, put)
        says(put, "The card is blank.")
        press(put, "Continue")
        // write keeps the card present until the success text appears, then takes it away and
        // checks that the card session ended well.
        write(card, put, "Your key is on the card.")
        says(put, "Certificate published.")
        // The screen texts are joined with newlines so that the PIN regex can require a line break
        // right after the six digits.
        val pin = PIN.find(stage.texts(put).joinToString("\n"))!!.groupValues[1]
        press(put, "Confirm")
        codes(pin)
        // The Confirm button is gone once the confirmation dialog accepted the PIN.
        assertTrue(stage.texts(put).none { it == "Confirm" })

        // A fresh OpenPgpCard over the same SoftCard is selected first, then asked for the
        // fingerprint in its signature slot.
        assertEquals(fingerprint, OpenPgpCard(card).apply { select() }.fingerprints().signature)
        OpenPgpCard(card).apply { select() }.verify(pin)
        // The new key is recorded in every place the app keeps it: settings anchor, key store,
        // keyserver and token cache, each under the same fingerprint.
        assertEquals(fingerprint, stage.settings.anchor)
        assertNotNull(stage.store.get(fingerprint))
        assertNotNull(stage.keyserver.certificate(fingerprint))
        assertEquals(fingerprint, TokenCache(File(stage.app.filesDir, "tokens")).list().single().fingerprint)

        // The Card screen reads the card back, and its certificate from the address written on it.
        Journal.clear()
        stage.tap(put, "Card")
        val token = stage.next(put)!!
        stage.present(card, token)
        until(token, "marie.dupont@example.org")
        val url = ToToken.certificateUrl(fingerprint)
        // The Card screen must have logged that it asked for the URL built from the fingerprint,
        // and must never have logged a URL failure.
        assertTrue(Journal.lines().any { it.message == R.string.journal_ask_url && it.args == listOf(url) })
        assertTrue(Journal.lines().none { it.message == R.string.journal_url_failed })
    }

    @Test
    fun malformedAddressRefusedAndBadPrintDoneAgain(): Unit = stage.use {
        // QrKeyActivity is opened directly here, so this test starts at its first Continue without
        // going through Home.
        val make = stage.open(QrKeyActivity::class.java)
        press(make, "Continue")
        identity(make)
        type(make, EMAIL, "marie.dupont@")
        press(make, "Continue")
        says(make, "This is not an email address.")
        type(make, EMAIL, "marie.dupont@example.org")
        // Choosing to put the name in the identity and then leaving the name field empty must be
        // refused before the key is made.
        stage.tap(make, "Put my name in the identity")
        type(make, NAME, "")
        press(make, "Continue")
        says(make, "A name is required for this address.")
        type(make, NAME, "Marie Dupont")
        press(make, "Continue")
        until(make, "Key made.")
        press(make, "Print")
        answer(DialogInterface.BUTTON_POSITIVE)
        // The first print is read from job 0; the second print after Try again becomes job 1.
        val first = print(Spool.jobs[0], File("target/key-token/first.pdf"))
        until(make, "Are all the sheets printed and readable?")
        // Answering no to the readability question leads to the failure text and a Try again
        // button.
        answer(DialogInterface.BUTTON_NEGATIVE)
        says(make, "Printing failed.")
        press(make, "Try again")
        answer(DialogInterface.BUTTON_POSITIVE)
        // New sheets, which do not mix with the old ones.
        val again = print(Spool.jobs[1], File("target/key-token/again.pdf"))
        // Comparing the first page of each print shows that new sheets were made rather than the
        // same ones drawn again.
        assertFalse(first[0].sameAs(again[0]))
        until(make, "Are all the sheets printed and readable?")
        answer(DialogInterface.BUTTON_POSITIVE)
        press(make, "Home")
        assertEquals(HomeActivity::class.java, stage.next(make)!!.javaClass)
    }

    @Test
    fun strayMalformedAndMixedCodesRefusedThenWrongPassphrase(): Unit = stage.use {
        // A secret key for anne is generated with an empty passphrase, then re-encrypted under the
        // passphrase "right", so that reading the sheets ends at a passphrase prompt.
        val locked = PGPainless.modifyKeyRing(GenKey.generate(Stage.EID, "anne@example.org", "anne"))
            .changePassphraseFromOldPassphrase(Passphrase.emptyPassphrase()).withSecureDefaultSettings()
            .toNewPassphrase(Passphrase.fromPassword("right")).done().encoded
        val sheets = SecretSheets.fragments(locked)
        // Cutting the same locked key into sheets twice gives a second set that the screen treats
        // as another key's, as the refusal below shows.
        val other = SecretSheets.fragments(locked)
        val put = stage.open(ToTokenActivity::class.java)
        press(put, "Continue")
        // A QR code that is only a web address is refused as not being a sheet.
        hold(put, qr("https://example.org/"))
        says(put, "This code is not one of your sheets.")
        hold(put, qr("~6Z0"))
        says(put, "This code could not be read.")
        hold(put, qr(sheets[0]))
        // The same sheet held twice still counts once, so the screen says one of three.
        hold(put, qr(sheets[0]))
        says(put, "1 of 3 sheets read")
        hold(put, qr(other[1]))
        hold(put, qr(sheets[2]))
        says(put, "This sheet belongs to another key.")
        // Once the foreign sheet is refused, the first three sheets of the right set lead on to
        // the passphrase prompt.
        sheets.take(3).forEach { hold(put, qr(it)) }
        until(put, "Enter the passphrase printed with your sheets.")
        // codes types into the passphrase dialog; a wrong passphrase is reported, and the dialog
        // can then be answered again.
        codes("wrong")
        until(put, "Wrong passphrase.")
        codes("right")
        until(put, "Secret key")
    }

    @Test
    fun usedCardWipedOnceConfirmedOtherOrLeavingCardRefusedPinChecked(): Unit = stage.use {
        val ring = GenKey.generate(Stage.EID, "anne@example.org", "anne")
        val put = stage.open(ToTokenActivity::class.java)
        press(put, "Continue")
        // The key is exported without a passphrase, so three of its sheets lead straight to the
        // key summary with no prompt.
        SecretSheets.fragments(GenKey.export(ring)).take(3).forEach { hold(put, qr(it)) }
        until(put, "Secret key")
        press(put, "Continue")
        // A card that already holds bob's secret key, so the screen must treat it as used.
        val used = SoftCard(stage.person("bob@example.org").secret)
        stage.present(used, put)
        says(put, "This card is not blank.")
        press(put, "Continue")
        // Declining the wipe keeps the not-blank message; only the positive answer lets the
        // writing go on.
        answer(DialogInterface.BUTTON_NEGATIVE)
        says(put, "This card is not blank.")
        press(put, "Continue")
        answer(DialogInterface.BUTTON_POSITIVE)
        says(put, "Present the card to write your key.")
        // A different blank card presented during the write must be refused, because the screen
        // stays bound to the first card.
        stage.present(SoftCard(), put)
        says(put, "This is not the card you started with.")
        // The card leaves before the writing is through.
        synchronized(used) { CardReader.present(used, put).also { it.takeAway() } }.await()
        says(put, "The card moved away. Present it again.")
        write(used, put, "Your key is on the card.")
        val pin = PIN.find(stage.texts(put).joinToString("\n"))!!.groupValues[1]
        press(put, "Confirm")
        // The confirmation code is chosen to differ from the shown PIN in every case: "111111"
        // when the PIN is "000000", and "000000" otherwise.
        codes(if (pin == "000000") "111111" else "000000")
        says(put, "The PINs differ.")
        press(put, "Change the PIN")
        // The PIN change dialog has two fields, the new PIN and its repetition, filled in that
        // order.
        codes("246810", "246810")
        // The card must be presented again for the new PIN to be written to it.
        stage.present(used, put)
        says(put, "PIN changed.")
        OpenPgpCard(used).apply { select() }.verify("246810")
        // The ring's fingerprint bytes are formatted as uppercase hex pairs with no separator, the
        // same form the card reports.
        assertEquals(ring.publicKey.fingerprint.joinToString("") { "%02X".format(it) }, OpenPgpCard(used).apply { select() }.fingerprints().signature)
    }

    // --- the screens, as a person works them ---------------------------------------------------

    /** Presses the button that says [label]. */
    private fun press(activity: Activity, label: String) {
        // Only a shown Button whose text matches exactly is clicked; if there is none, first
        // throws, and the test fails there.
        Stage.views(activity.window.decorView).filterIsInstance<Button>().first { it.isShown && it.text.toString() == label }.performClick()
        stage.idle()
    }

    /** Types [text] in the field named or hinted [label], or of that input [label] ([EMAIL], [NAME]). */
    private fun type(activity: Activity, label: String, text: String) {
        Stage.views(activity.window.decorView).filterIsInstance<EditText>().first {
            // A field matches by content description, by hint, or by its input type variation as a
            // decimal string; TYPE_MASK_VARIATION removes the class and flag bits, so an email
            // field gives "32", which equals EMAIL.
            it.isShown && (it.contentDescription == label || it.hint == label || "${it.inputType and InputType.TYPE_MASK_VARIATION}" == label)
        }.setText(text)
        stage.idle()
    }

    /** Chooses the u4 identity and fills it in, then goes on. */
    private fun identity(make: Activity) {
        // u4 is chosen by tapping its label; each part of the name, birth date and country is then
        // typed into the field with that hint or description.
        stage.tap(make, "Identity by name and birth")
        type(make, "Surname", "Dupont"); type(make, "First given name", "Marie"); type(make, "Second given name", "Claire")
        type(make, "Day", "17"); type(make, "Month", "05"); type(make, "Year", "1990")
        type(make, "Type a country name or code", "FRA")
        press(make, "Continue")
    }

    /**
     * The check is a substring match, and the failure message lists every text on the screen.
     */
    private fun says(activity: Activity, text: String) =
        assertTrue("\"$text\" not on ${activity.javaClass.simpleName}: ${stage.texts(activity)}", stage.texts(activity).any { text in it })

    /**
     * FLAG_SECURE keeps the window out of screenshots and non-secure displays, which the key
     * screens are required to set.
     */
    private fun shielded(activity: Activity) = assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

    /** Types [codes] in the fields of the dialog shown last, and answers OK. */
    private fun codes(vararg codes: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // zip pairs the dialog's fields with the codes in order; extra fields are left as they
        // are, and extra codes are dropped.
        Stage.views(dialog.window!!.decorView).filterIsInstance<EditText>().zip(codes).forEach { (field, code) -> field.setText(code) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        stage.idle()
    }

    /** Presents [card] to [activity] for writing, and takes it away once the screen says [text]. */
    private fun write(card: SoftCard, activity: Activity, text: String) {
        // present returns a handle that keeps the card in the field while until runs the screen up
        // to the expected text.
        val held = CardReader.present(card, activity).also { until(activity, text) }
        held.takeAway()
        assertTrue(held.await())
    }

    /** Waits, running the screen, until it says [text]. */
    private fun until(activity: Activity, text: String) {
        // The wait has a deadline of 30 seconds and polls every 20 milliseconds, running the
        // loopers before each look.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            stage.idle()
            // A dialog's message counts too, but only while that dialog is showing, so old dialogs
            // that were closed do not satisfy the wait.
            val asked = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { shadowOf(it).message?.toString() }
            if (stage.texts(activity).any { text in it } || asked?.contains(text) == true) return
            Thread.sleep(20)
        }
        // error throws IllegalStateException, and the texts the screen did show are listed in its
        // message.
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
        // The attributes are those of an A4 monochrome job at 600 dpi with no margins, as a user's
        // printer dialog might give them.
        val a4 = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .setResolution(PrintAttributes.Resolution("600", "600 dpi", 600, 600)).setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build()
        // pages stays at -1 until the layout callback runs; the code reads it right after onLayout
        // returns, so the adapter has to report its layout at once.
        var pages = -1
        adapter.onStart()
        adapter.onLayout(null, a4, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) { pages = info.pageCount }
        }, Bundle())
        file.parentFile.mkdirs()
        // The adapter closes the file it writes; the descriptor is left to the garbage collector.
        fun to() = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE or ParcelFileDescriptor.MODE_WRITE_ONLY)
        // The last page alone, as when the user asks for it: only it is written, and only it said to be.
        val last = arrayOf(PageRange(pages - 1, pages - 1))
        var written: List<PageRange> = emptyList()
        adapter.onWrite(last, to(), null, object : PrintDocumentAdapter.WriteResultCallback() {
            override fun onWriteFinished(pages: Array<out PageRange>) { written = pages.toList() }
        })
        // Pairing the written ranges with the count of drawn pages checks both in one assertion:
        // the only range reported is the one asked for, and exactly one page was drawn.
        assertEquals(last.toList() to 1, written to Pdf.printed.size)
        // The second write asks for every page; a failure callback ends the test with the
        // adapter's message.
        adapter.onWrite(arrayOf(PageRange.ALL_PAGES), to(), null, object : PrintDocumentAdapter.WriteResultCallback() {
            override fun onWriteFailed(error: CharSequence?) = error("not printed: $error")
        })
        adapter.onFinish()
        // The page count given at layout must equal the number of pages drawn by the full write.
        assertEquals(pages, Pdf.printed.size)
        // Pdf.printed is replaced by each writeTo, so the returned list is the pages of this job
        // only.
        return Pdf.printed
    }

    /** The upper (0) or lower (1) half of a printed page, where one sheet is. */
    private fun half(page: Bitmap, which: Int): Bitmap =
        Bitmap.createBitmap(page, 0, which * page.height / 2, page.width, page.height / 2)

    /** The QR code of [text], as the app's QrWrite draws it. */
    private fun qr(text: String): Bitmap {
        // The correction level is the one SecretSheets picks for the text, or 'M' when it throws
        // for text that is not a sheet, such as the stray and malformed codes; each module is
        // drawn 6 pixels wide.
        val (width, height, gray) = QrWrite.gray(
            QrWrite.matrix(text, runCatching { SecretSheets.correction(text) }.getOrDefault('M'), SecretSheets.compact(text)), 6)
        // Each gray byte, taken as 0 to 255, is copied into red, green and blue by multiplying by
        // 0x010101, and OR with 0xFF shl 24 makes the pixel opaque: gray 0x80 gives 0xFF808080.
        return Bitmap.createBitmap(IntArray(gray.size) { (gray[it].toInt() and 0xFF) * 0x010101 or (0xFF shl 24) }, width, height, Bitmap.Config.ARGB_8888)
    }

    /** Stand-in for the print system: keeps what the app gives it to print. */
    @Implements(PrintManager::class)
    class Spool {
        @Implementation
        protected fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? = null.also { jobs += adapter }

        companion object { val jobs = mutableListOf<PrintDocumentAdapter>() }
    }

    /**
     * Stand-in for Android's PDF writer, whose native half Robolectric lacks: each page is drawn on
     * a bitmap (at [DOTS] dots a point), and written as an image in a plain PDF.
     */
    @Implements(PdfDocument::class)
    class Pdf {
        /**
         * Robolectric makes one shadow per PdfDocument, so each document collects its own pages.
         */
        private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()

        @Implementation
        protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
            // The bitmap has DOTS pixels per point of the page, and starts white like paper.
            val bitmap = Bitmap.createBitmap(info.pageWidth * DOTS, info.pageHeight * DOTS, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            pages += info to bitmap
            // The canvas is scaled by DOTS, so the app draws in page points and the bitmap keeps
            // the higher resolution.
            val canvas = Canvas(bitmap).apply { scale(DOTS.toFloat(), DOTS.toFloat()) }
            // Page has no public constructor, so it is built by reflection around the canvas and
            // page info.
            return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java, from(Canvas::class.java, canvas), from(PdfDocument.PageInfo::class.java, info))
        }

        @Implementation protected fun finishPage(page: PdfDocument.Page) = Unit

        @Implementation protected fun close() = Unit

        @Implementation
        protected fun writeTo(out: OutputStream) {
            // printed becomes this document's pages at write time, so it describes the document
            // written last.
            printed = pages.map { it.second }
            val pdf = ByteArrayOutputStream()
            val at = mutableListOf<Int>()
            fun obj(head: String, stream: ByteArray? = null) {
                // Each object's byte offset is recorded before it is written, and its number is
                // its position in at, counting from 1, which is what the xref table needs.
                at += pdf.size()
                pdf.write("${at.size} 0 obj\n$head\n".toByteArray())
                stream?.let { pdf.write("stream\n".toByteArray()); pdf.write(it); pdf.write("\nendstream\n".toByteArray()) }
                pdf.write("endobj\n".toByteArray())
            }
            pdf.write("%PDF-1.4\n".toByteArray())
            obj("<</Type/Catalog/Pages 2 0 R>>")
            // Each page takes three objects (page, image, content) after the catalog and page
            // tree, so page i is object 3 + 3i.
            obj("<</Type/Pages/Count ${pages.size}/Kids[${pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}]>>")
            pages.forEach { (info, bitmap) ->
                val n = at.size + 1
                obj("<</Type/Page/Parent 2 0 R/MediaBox[0 0 ${info.pageWidth} ${info.pageHeight}]/Resources<</XObject<</P ${n + 1} 0 R>>>>/Contents ${n + 2} 0 R>>")
                // The page is stored as one 8-bit gray sample per pixel, compressed with zlib,
                // which matches the FlateDecode filter declared for the image.
                val gray = ByteArrayOutputStream().also { z -> DeflaterOutputStream(z).use { it.write(luma(bitmap)) } }.toByteArray()
                obj("<</Type/XObject/Subtype/Image/Width ${bitmap.width}/Height ${bitmap.height}/ColorSpace/DeviceGray/BitsPerComponent 8/Filter/FlateDecode/Length ${gray.size}>>", gray)
                // The content stream stretches the unit image to the page size in points and
                // paints it, so the PDF page shows exactly the drawn bitmap.
                val draw = "q ${info.pageWidth} 0 0 ${info.pageHeight} 0 0 cm /P Do Q".toByteArray()
                obj("<</Length ${draw.size}>>", draw)
            }
            val xref = pdf.size()
            // Every xref line is 20 bytes as the PDF format requires: entry 0 is the free head,
            // then one 10-digit offset per object; Size counts that free entry too.
            pdf.write(("xref\n0 ${at.size + 1}\n0000000000 65535 f \n" + at.joinToString("") { "%010d 00000 n \n".format(it) } +
                "trailer\n<</Size ${at.size + 1}/Root 1 0 R>>\nstartxref\n$xref\n%%EOF\n").toByteArray())
            out.write(pdf.toByteArray())
        }

        companion object {
            /**
             * Two bitmap pixels per PDF point.
             */
            const val DOTS = 2
            /** The pages of the document written last. */
            var printed: List<Bitmap> = emptyList()
        }
    }

    // --- the camera ----------------------------------------------------------------------------

    /** Holds [picture], filling [fill] of the frame, before the camera of [activity], and waits until the frame is read. */
    private fun hold(activity: Activity, picture: Bitmap, fill: Float = 1f) {
        // The screen must hold exactly one QrCamera, or single throws.
        val view = Stage.views(activity.window.decorView).filterIsInstance<QrCamera>().single()
        // The preview's surface, which a real TextureView gets once drawn.
        if (Lens.showing == null) view.onSurfaceTextureAvailable(SurfaceTexture(0), 480, 480)
        // Lens.showing is set only once the app installs a preview callback, so the non-null
        // assertion requires that the preview has started.
        Lens.showing!!.invokePreviewCallback(frame(picture, fill))
        // Frames are decoded on a looper thread named qr-decode; idling it makes the decode finish
        // before the screen is checked.
        ShadowLooper.getAllLoopers().filter { it.thread.name == "qr-decode" && it.thread.isAlive }.forEach { shadowOf(it).idle() }
        stage.idle()
    }

    /**
     * Holds a printed [sheet] before the camera as a person does, with room around it, and again
     * from other distances while the screen shows no change.
     */
    private fun sheet(activity: Activity, sheet: Bitmap) {
        val before = stage.texts(activity)
        // Three distances are tried in turn, stopping at the first one that changes the screen; if
        // none does, the function returns without failing.
        for (fill in listOf(0.9f, 0.8f, 0.7f)) {
            hold(activity, sheet, fill)
            if (stage.texts(activity) != before) return
        }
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
            // showing follows the last shadow given a non-null callback, and clearing the callback
            // clears it, so hold never feeds a camera that stopped its preview.
            showing = if (callback != null) this else null
        }

        companion object {
            const val WIDTH = 1920
            const val HEIGHT = 1080
            /**
             * Volatile, so a write made on another thread is seen by the test thread that reads it
             * in hold.
             */
            @Volatile var showing: Lens? = null
        }
    }

    companion object {
        /**
         * Input variations as decimal strings, matched by type against a field's inputType.
         */
        val EMAIL = "${InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS}"
        val NAME = "${InputType.TYPE_TEXT_VARIATION_PERSON_NAME}"
        /**
         * Ten groups of four uppercase hex digits with single spaces, 40 digits in all.
         */
        val FINGERPRINT = Regex("([0-9A-F]{4} ){9}[0-9A-F]{4}")
        /**
         * Six digits after "PIN" and one or more spaces, which must end a line.
         */
        val PIN = Regex("PIN +(\\d{6})\n")

        /** [picture] as the camera's gray frame, scaled to fill [fill] of it, white around. */
        fun frame(picture: Bitmap, fill: Float = 1f): ByteArray {
            val (width, height) = Lens.WIDTH to Lens.HEIGHT
            // The picture is scaled to fit the frame, then shrunk by fill: a 1000 by 800 sheet at
            // fill 0.9 gives min(1.92, 1.35) times 0.9, which is 1.215, so 1215 by 972 pixels.
            val scale = fill * minOf(width.toFloat() / picture.width, height.toFloat() / picture.height)
            val fit = Bitmap.createScaledBitmap(picture, (picture.width * scale).toInt(), (picture.height * scale).toInt(), true)
            // The scaled picture is centred: for 1215 by 972 the offsets are (1920 - 1215) / 2 =
            // 352 and (1080 - 972) / 2 = 54.
            val (left, top) = (width - fit.width) / 2 to (height - fit.height) / 2
            val gray = luma(fit)
            // The frame is one gray byte per pixel, row by row; pixels outside the picture get -1,
            // that is 0xFF, white.
            return ByteArray(width * height) { i ->
                val (x, y) = i % width - left to i / width - top
                if (x in 0 until fit.width && y in 0 until fit.height) gray[y * fit.width + x] else -1
            }
        }

        fun luma(bitmap: Bitmap): ByteArray {
            val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            // Luma uses the 299, 587 and 114 weights in thousandths with integer division: pure
            // red 255 gives 76; a full 255 becomes the byte -1 after toByte.
            return ByteArray(pixels.size) { (Color.red(pixels[it]) * 299 + Color.green(pixels[it]) * 587 + Color.blue(pixels[it]) * 114).div(1000).toByte() }
        }
    }
}
