package org.velneto.foodjis.card

/** The two things we do to a card: send an APDU, and read back the answer. */
interface CardChannel {
    /**
     * Callers read the status word from the last two bytes of the reply.
     */
    fun transceive(apdu: ByteArray): ByteArray
}
