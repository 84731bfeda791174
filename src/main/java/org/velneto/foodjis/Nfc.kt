package org.velneto.foodjis

import android.app.Activity
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.widget.Toast
import java.io.IOException
import org.velneto.foodjis.card.IsoDepChannel
import org.velneto.foodjis.card.OpenPgpCard

/**
 * The card <-> phone conversation for the NFC flows, through reader mode.
 */
object Nfc {
    /** What came of trying to enable reader mode. */
    sealed interface Reader {
        data object Ready : Reader

        /** Reader mode was refused; [others] are the other apps that handle NFC tags. */
        data class Refused(val others: List<String>) : Reader

        data object Off : Reader

        data object Absent : Reader
    }

    /** Turns on reader mode for [activity]. */
    fun reader(activity: Activity, callback: NfcAdapter.ReaderCallback): Reader {
        val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return Reader.Absent
        if (!adapter.isEnabled) return Reader.Off
        return try {
            adapter.enableReaderMode(activity, callback, FLAGS, null)
            Reader.Ready
        } catch (t: Throwable) {
            // Any failure to enable counts as a refusal, and the other tag-handling apps are
            // listed alongside it.
            Reader.Refused(tagApps(activity))
        }
    }

    /** Labels of the other apps that handle NFC tags; empty if they cannot be listed. */
    fun tagApps(activity: Activity): List<String> {
        val pm = activity.packageManager
        return runCatching {
            pm.queryIntentActivities(Intent(NfcAdapter.ACTION_TECH_DISCOVERED), 0)
                .filter { it.activityInfo?.packageName != activity.packageName }
                .map { it.loadLabel(pm).toString() }
                .filter { it.isNotBlank() }
                .distinct()
        }.getOrDefault(emptyList())
    }

    /** Turns reader mode on again. */
    fun listen(activity: Activity, callback: NfcAdapter.ReaderCallback) {
        // The result is dropped, so a refusal or a disabled adapter goes unreported here.
        reader(activity, callback)
    }

    fun stop(activity: Activity) {
        NfcAdapter.getDefaultAdapter(activity)?.disableReaderMode(activity)
    }

    sealed interface Seen {
        /** It answered to the OpenPGP Card profile. */
        data class Card(val aid: String?) : Seen
        data object Other : Seen
        /** The tag stopped answering. */
        data object Silent : Seen
    }

    /**
     * Which card is on the other end of [tag].
     */
    fun look(tag: Tag): Seen {
        val iso = IsoDep.get(tag) ?: return Seen.Other
        return try {
            IsoDepChannel(iso).use { channel ->
                channel.open()
                val card = OpenPgpCard(channel)
                card.select()
                // A card whose identifier cannot be read still counts as a card, with a null aid.
                Seen.Card(runCatching { card.applicationIdentifier()?.hex }.getOrNull())
            }
        } catch (t: IOException) {
            Seen.Silent
        } catch (t: Throwable) {
            Seen.Other
        }
    }

    /**
     * Remembers the last card handed over, so the same card is not handed over again within
     * [WINDOW] milliseconds.
     */
    object Recently {
        private const val WINDOW = 10_000L

        private var uid: String? = null
        private var card: String? = null
        private var at: Long = 0L

        @Synchronized
        fun mark(tag: Tag?, aid: String?, now: Long = System.currentTimeMillis()) {
            uid = tag?.id?.hex()
            card = aid
            at = now
        }

        @Synchronized
        fun saw(tag: Tag?, aid: String?, now: Long = System.currentTimeMillis()): Boolean =
            now - at <= WINDOW && (
                (aid != null && aid == card) ||
                    (tag?.id?.hex()?.let { it == uid } == true)
                )

        @Synchronized
        fun forget() {
            uid = null
            card = null
            at = 0L
        }

        private fun ByteArray.hex(): String = joinToString("") { "%02X".format(it) }
    }

    /** Hands [tag] to the token screen unless it has already done that. */
    fun handOver(activity: Activity, tag: Tag) {
        val seen = look(tag)
        if (seen !is Seen.Card) {
            val says =
                if (seen is Seen.Silent) R.string.nfc_no_answer else R.string.nfc_not_a_card
            activity.runOnUiThread {
                Toast.makeText(activity, says, Toast.LENGTH_LONG).show()
            }
            return
        }
        // Checked before mark(), so a repeat within the window is dropped without restarting the
        // window.
        if (Recently.saw(tag, seen.aid)) return
        // Marked even when already on TokenActivity, so a card held in place is not handled again
        // for WINDOW.
        Recently.mark(tag, seen.aid)
        activity.runOnUiThread {
            // Already on the token screen: nothing to open.
            if (activity is TokenActivity) return@runOnUiThread
            activity.startActivity(
                Intent(activity, TokenActivity::class.java)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                    )
                    .putExtra(EXTRA_TAG, tag),
                android.app.ActivityOptions.makeCustomAnimation(
                    activity,
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                ).toBundle(),
            )
        }
    }

    const val EXTRA_TAG = "nfc-tag"

    private const val FLAGS =
        NfcAdapter.FLAG_READER_NFC_A or
            NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_NFC_F or
            NfcAdapter.FLAG_READER_NFC_V or
            NfcAdapter.FLAG_READER_NFC_BARCODE or
            /**
             * Skipping the NDEF check means the tag is handed over without Android first reading
             * NDEF from it.
             */
            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK

    /**
     * Keeps the link to [iso] held until the card has read as gone for [GONE_MS], polling every
     * [POLL_MS], then lets go.
     */
    fun holdUntilGone(iso: IsoDep) {
        // Bounded: gives up after [LEAVE_MS] even if the tag is still there.
        val until = System.currentTimeMillis() + LEAVE_MS
        var goneSince = 0L
        // A failed connect is not fatal: the polls then fail and count toward GONE_MS.
        runCatching { if (!iso.isConnected) iso.connect() }
        while (System.currentTimeMillis() < until) {
            val here = runCatching {
                iso.transceive(SELECT_OPENPGP)
                // One failed exchange does not end the hold: a success resets goneSince to 0, so
                // the card must stay silent for GONE_MS without a break. With 100 ms polls, that
                // is three failures in a row.
                true
            }.getOrDefault(false)
            val now = System.currentTimeMillis()
            if (here) {
                goneSince = 0
            } else {
                if (goneSince == 0L) goneSince = now
                if (now - goneSince >= GONE_MS) break
            }
            Thread.sleep(POLL_MS)
        }
        // The connection is closed on every exit path, including a timeout with the card still
        // present.
        runCatching { iso.close() }
    }

    // SELECT APDU for the OpenPGP application (AID D2 76 00 01 24 01).
    private val SELECT_OPENPGP = byteArrayOf(
        0x00, 0xA4.toByte(), 0x04, 0x00, 0x06,
        0xD2.toByte(), 0x76, 0x00, 0x01, 0x24, 0x01,
        0x00,
    )

    private const val POLL_MS = 100L
    private const val GONE_MS = 200L
    private const val LEAVE_MS = 60_000L
}
