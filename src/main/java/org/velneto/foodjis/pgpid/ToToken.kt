package org.velneto.foodjis.pgpid

import java.security.SecureRandom
import org.velneto.foodjis.card.Aid
import org.velneto.foodjis.card.OpenPgpCard

/**
 * Turns an OpenPGP card into a token.
 *
 * Two operations: [inspect] reads what an inserted card says about itself, and [write] lays down a
 * finished device's credentials onto the card.
 *
 * The caller hands in an already-bound [OpenPgpCard]. [ToToken] never locates a reader and never
 * binds a session — it `select`s the applet and drives it.
 *
 * [write] runs in named stages, so a failure says *which* step stopped.
 */
class ToToken(private val card: OpenPgpCard) {

    /**
     * What an inserted card reports. [blank] is true when the card carries no holder name, login,
     * URL or key fingerprint.
     */
    class Found(
        val id: String?,
        val label: String?,
        val holder: String?,
        val login: String?,
        val blank: Boolean,
    )

    /**
     * Inspect an inserted card. Selects the applet first; anything unreadable is reported as absent.
     */
    fun inspect(): Found {
        card.select()
        // An unreadable DO just yields no holder/login/url.
        val holder = inspectText(card, OpenPgpCard.CARDHOLDER_NAME)
        val login = inspectText(card, OpenPgpCard.LOGIN_DATA)
        val url = inspectText(card, OpenPgpCard.CERTIFICATE_URL)
        /**
         * An unreadable fingerprint DO counts as no fingerprint, so it can leave the card reported
         * blank.
         */
        val fingerprints = runCatching { card.fingerprints() }.getOrNull()
        val anyFingerprint = fingerprints?.let {
            it.signature != null || it.encryption != null || it.authentication != null
        } ?: false
        val aid = runCatching { card.applicationIdentifier() }.getOrNull()
        /**
         * Null parts are dropped, so a card reporting neither gives an empty label, not null.
         */
        val label = aid?.let { listOfNotNull(it.manufacturer, it.serial).joinToString(" ") }
        return Found(
            id = aid?.hex,
            label = label,
            holder = holder,
            login = login,
            blank = holder == null && login == null && url == null && !anyFingerprint,
        )
    }

    /** A finished card's new user PIN and Admin PIN. */
    class Codes(val pin: String, val admin: String)

    /**
     * Which [write] step failed, so the failure says what actually stopped.
     */
    enum class Stage { RESET, CONFIGURE, ATTRIBUTES, KEYS, CODES }

    /** A [write] step that did not complete, naming the step and carrying the device's error. */
    class Failed(val stage: Stage, cause: Throwable) : Exception(cause.message, cause)

    /**
     * Write a finished device's credentials onto the card [card] was bound to.
     *
     * Resets the card, writes login, URL and optional language and cardholder name, sets the
     * algorithm attributes, imports the keys with their fingerprints and creation times, then
     * replaces the default PINs with freshly drawn codes and verifies them. The first failing step
     * throws [Failed] naming it.
     *
     * [slots] must be exactly signature, encryption, authentication (indices 0, 1, 2), in that order.
     */
    fun write(
        slots: List<CardSecret.Slot>,
        login: String,
        url: String,
        lang: String?,
        name: String?,
        random: SecureRandom = SecureRandom(),
    ): Codes {
        /**
         * Each index sets the 0xC1, 0xC7 and 0xCE offsets below, so a missing, repeated or
         * reordered slot is rejected before the card is reset.
         */
        require(slots.map { it.index } == listOf(0, 1, 2)) { "slots" }
        var stage = Stage.RESET
        /**
         * Reset comes first because the factory PINs used by the later stages hold only after it.
         */
        stage(stage) { card.factoryReset() }
        stage = Stage.CONFIGURE
        stage(stage) {
            // The factory Admin PIN follows the reset.
            card.verifyAdmin(OpenPgpCard.DEFAULT_ADMIN)
            card.putData(OpenPgpCard.LOGIN_DATA, login.toByteArray(Charsets.UTF_8))
            card.putData(OpenPgpCard.CERTIFICATE_URL, url.toByteArray(Charsets.UTF_8))
            // The US_ASCII encoding matches what cardholderName and language admit. Login and URL
            // are written as UTF-8.
            if (lang != null) card.putData(OpenPgpCard.LANGUAGE, lang.toByteArray(Charsets.US_ASCII))
            if (name != null) card.putData(OpenPgpCard.CARDHOLDER_NAME, name.toByteArray(Charsets.US_ASCII))
        }
        stage = Stage.ATTRIBUTES
        // Algorithm attributes live at 0xC1 + slot index.
        stage(stage) { for (s in slots) card.putData(OpenPgpCard.KEY_ATTRIBUTES + s.index, s.attributes) }
        stage = Stage.KEYS
        stage(stage) {
            card.verifyAdmin(OpenPgpCard.DEFAULT_ADMIN)
            for (s in slots) {
                card.importEccKey(s.index, s.secret)
                // Fingerprints at 0xC7 + index, creation times at 0xCE + index.
                card.putData(OpenPgpCard.KEY_FINGERPRINT + s.index, s.fingerprint)
                card.putData(OpenPgpCard.KEY_CREATED + s.index, seconds(s.created))
            }
        }
        // Fresh codes: a 6-digit PIN and an 8-digit Admin PIN.
        val codes = Codes(pin = drawCode(6, random), admin = drawCode(8, random))
        stage = Stage.CODES
        stage(stage) {
            // Both old values are the factory defaults left by the reset. If this stage fails
            // partway, the drawn codes go with the exception and are not returned.
            card.changePin(OpenPgpCard.DEFAULT_PIN, codes.pin)
            card.changeAdminPin(OpenPgpCard.DEFAULT_ADMIN, codes.admin)
            // Prove the new codes before the token is treated as provisioned.
            card.verify(codes.pin)
            card.verifyAdmin(codes.admin)
        }
        return codes
    }

    /** What [writeCertificate] concluded. */
    sealed interface Stored {
        /** Wrote [bytes] to the card in [millis]. */
        class Written(val bytes: Int, val millis: Long) : Stored

        /**
         * Refused before anything was written: the card has [room] bytes for a certificate (null if
         * it never said) and the certificate is [bytes] long.
         */
        class NoRoom(val room: Int?, val bytes: Int) : Stored

        /** The card refused the write. */
        class Refused(val because: Throwable) : Stored
    }

    /** Store [certificate] in the card's certificate DO, if the card has room for it. */
    fun writeCertificate(certificate: ByteArray): Stored {
        // A card that states no limit is refused without any write.
        val room = card.maxCertificateLength ?: return Stored.NoRoom(null, certificate.size)
        // A certificate exactly as long as room is allowed.
        if (certificate.size > room) return Stored.NoRoom(room, certificate.size)
        val began = System.currentTimeMillis()
        // Any throwable from the write becomes Refused instead of propagating. The measured time
        // covers only the write.
        return runCatching {
            card.putDataLong(OpenPgpCard.CARDHOLDER_CERTIFICATE, certificate)
            Stored.Written(certificate.size, System.currentTimeMillis() - began)
        }.getOrElse { Stored.Refused(it) }
    }

    /** Runs one [write] step, wrapping any failure in [Failed] naming [stage]. */
    private inline fun stage(stage: Stage, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            throw Failed(stage, e)
        }
    }

    companion object {
        /** The keyserver [certificateUrl] points at. */
        const val KEYSERVER_HOST = "keyserver.example"

        /**
         * Trimming first makes a whitespace-only DO count as absent, like an unreadable one.
         */
        private fun inspectText(card: OpenPgpCard, tag: Int): String? =
            runCatching { card.readDataObject(tag).toString(Charsets.UTF_8).trim() }
                .getOrNull()?.takeIf { it.isNotEmpty() }

        /**
         * The certificate's lookup URL at the keyserver, keyed by the whole fingerprint.
         */
        fun certificateUrl(fingerprint: String): String =
            "https://$KEYSERVER_HOST/pks/lookup?op=get&search=0x$fingerprint"

        /**
         * The email as the cardholder name, `email<<`. Returned only when the email is printable
         * ASCII without spaces or '<' and the result fits in 39 characters; otherwise null.
         */
        fun cardholderName(email: String): String? {
            val candidate = email + "<<"
            // Excluding '<' keeps the appended "<<" as the only '<' in the name.
            val ascii = email.all { it.code in 0x21..0x7E } && '<' !in email
            // A 37-character email gives 39 characters and passes. A 38-character one gives 40 and
            // yields null.
            return candidate.takeIf { ascii && it.length <= 39 }
        }

        /**
         * The language a card will carry, from a tag: present only when it is two lowercase ASCII
         * letters after lowercasing, otherwise null.
         */
        fun language(tag: String?): String? =
            tag?.lowercase()?.takeIf { it.length == 2 && it.all { c -> c in 'a'..'z' } }

        /**
         * A fresh numeric code of [digits] from [random]. Bytes of 250 and above are redrawn, so
         * every digit is equally likely.
         */
        fun drawCode(digits: Int, random: SecureRandom = SecureRandom()): String =
            buildString {
                val bs = ByteArray(1)
                repeat(digits) {
                    var b: Int
                    do {
                        random.nextBytes(bs)
                        b = bs[0].toInt() and 0xFF
                    } while (b >= 250)
                    // Only bytes 0 to 249 reach here, 25 per digit. Letting 250 to 255 through
                    // would make digits 0 to 5 slightly more likely.
                    append('0' + (b % 10))
                }
            }

        /** Unix seconds, big-endian, as the creation-time DO expects. */
        private fun seconds(epoch: Long): ByteArray = byteArrayOf(
            (epoch shr 24).toByte(),
            (epoch shr 16).toByte(),
            (epoch shr 8).toByte(),
            epoch.toByte(),
        )
    }
}
