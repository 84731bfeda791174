// Stand-in for a phone's NFC reader with an OpenPGP card held to it, under Robolectric: NFC present
// and on, a Tag with the IsoDep technology, and an IsoDep (a Robolectric shadow) that talks to a
// SoftCard. Use it with @Config(shadows = [CardIsoDep::class]).
package org.velneto.foodjis.standin

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.os.Looper
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology
import org.robolectric.shadows.ShadowNfcAdapter

/** Presents [SoftCard]s the way reader mode hands cards to a screen. */
object CardReader {
    /** The cards in the field, by the id of the tag they came with. */
    private val inField = ConcurrentHashMap<String, SoftCard>()

    /** The phone has NFC, and it is on. */
    fun switchOn(context: Context = RuntimeEnvironment.getApplication()) {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true)
    }

    /** Holds [card] to [activity]: the callback it gave reader mode gets the tag. */
    fun present(card: SoftCard, activity: Activity): Presented {
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        check(adapter.isInReaderMode) { "${activity.javaClass.simpleName} is not reading cards" }
        return deliver(card) { adapter.dispatchTagDiscovered(it) }
    }

    /** Holds [card] to [callback] directly. */
    fun presentTo(callback: NfcAdapter.ReaderCallback, card: SoftCard): Presented = deliver(card, callback::onTagDiscovered)

    private fun deliver(card: SoftCard, deliver: (Tag) -> Unit): Presented {
        card.powerUp()
        val id = ByteArray(7).also(random::nextBytes)
        inField[hex(id)] = card
        val extras = Bundle().apply { putByteArray(IsoDep.EXTRA_HIST_BYTES, card.historical) }
        val tag = Tag.createMockTag(id, intArrayOf(ISO_DEP), arrayOf(extras), random.nextLong())
        // Reader mode calls back on a thread of its own, not on the main thread.
        val reader = Thread({ deliver(tag) }, "nfc reader").apply { isDaemon = true; start() }
        return Presented(tag, reader)
    }

    /** A card held to the phone, until [takeAway]. */
    class Presented internal constructor(val tag: Tag, private val reader: Thread) {
        /** The card leaves the field: the next exchange fails as a lost tag. */
        fun takeAway() {
            inField.remove(hex(tag.id))
        }

        /** Waits, running the main looper, until the screen is done with the tag; false on timeout. */
        fun await(millis: Long = 20_000): Boolean {
            val until = System.currentTimeMillis() + millis
            val main = shadowOf(Looper.getMainLooper())
            while (reader.isAlive && System.currentTimeMillis() < until) {
                main.idle()
                reader.join(10)
            }
            main.idle()
            return !reader.isAlive
        }
    }

    internal fun cardOn(tag: Tag): SoftCard? = inField[hex(tag.id)]

    private fun hex(id: ByteArray) = id.joinToString("") { "%02X".format(it) }

    private val random = SecureRandom()

    private const val ISO_DEP = 3
}

/** IsoDep whose exchanges reach the [SoftCard] presented with its tag. */
@Implements(IsoDep::class)
class CardIsoDep : ShadowBasicTagTechnology() {
    @RealObject
    private lateinit var iso: IsoDep
    private var timeout = 0

    @Implementation
    override fun connect() {
        CardReader.cardOn(iso.tag) ?: throw TagLostException("the card left")
        super.connect()
    }

    @Implementation
    protected fun transceive(data: ByteArray): ByteArray {
        check(isConnected) { "Call connect() first!" }
        val card = CardReader.cardOn(iso.tag) ?: throw TagLostException("the card left")
        return card.transceive(data)
    }

    @Implementation
    protected fun setTimeout(millis: Int) {
        timeout = millis
    }

    @Implementation
    protected fun getTimeout(): Int = timeout

    @Implementation
    protected fun getMaxTransceiveLength(): Int = 65279

    @Implementation
    protected fun isExtendedLengthApduSupported(): Boolean = true
}
