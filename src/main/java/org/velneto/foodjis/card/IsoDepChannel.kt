package org.velneto.foodjis.card

import android.nfc.tech.IsoDep

/** A card channel over an NFC IsoDep tag. */
class IsoDepChannel(private val tag: IsoDep) : CardChannel, AutoCloseable {
    fun open() {
        tag.connect()
        // Set after connect; each transceive waits up to 5000 ms.
        tag.timeout = 5000
    }

    override fun transceive(apdu: ByteArray): ByteArray = tag.transceive(apdu)

    /**
     * Errors from closing are swallowed.
     */
    override fun close() = runCatching { tag.close() }.let { }
}
