// Stand-in for an NFC OpenPGP card (the OpenPGP application, version 3.4, with Ed25519 and X25519
// keys): a card in software that answers the APDUs the app sends, with real keys (BouncyCastle).
package org.velneto.foodjis.standin

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.velneto.foodjis.card.CardChannel
import org.velneto.foodjis.card.Tlv
import org.velneto.foodjis.pgpid.CardSecret

/**
 * A software OpenPGP card. It starts blank with the factory PINs (123456 and 12345678), or holding
 * the three keys of [holding] (signature, decryption, authentication), as [CardSecret.slots] gives
 * them. Every command does its work: PINs count down and block, signatures verify against the
 * key's certificate, deciphering gives the X25519 shared secret.
 */
class SoftCard(
    holding: CardSecret? = null,
    passphrase: CharArray? = null,
    serial: Int = SecureRandom().nextInt(),
) : CardChannel {

    /** One key slot: its algorithm attributes (C1..C3), secret, fingerprint (C7..C9) and time (CE..D0). */
    private class Slot(var attributes: ByteArray) {
        var secret: ByteArray? = null
        var fingerprint = ByteArray(20)
        var created = ByteArray(4)
    }

    /** Manufacturer FFFF (a test card), then the serial. */
    private val aid: ByteArray = byteArrayOf(0xD2.toByte(), 0x76, 0x00, 0x01, 0x24, 0x01, 0x03, 0x04, 0xFF.toByte(), 0xFF.toByte()) +
        byteArrayOf((serial shr 24).toByte(), (serial shr 16).toByte(), (serial shr 8).toByte(), serial.toByte(), 0x00, 0x00)

    /** Compact TLV: card service data, card capabilities (chaining, extended lengths), status 9000. */
    internal val historical: ByteArray = bytes(0x00, 0x31, 0xC5, 0x73, 0xC0, 0x01, 0xC0, 0x05, 0x90, 0x00)

    private var slots = List(3) { Slot(DEFAULT_ATTRIBUTES[it]) }
    private var pin = DEFAULT_PIN.toByteArray()
    private var admin = DEFAULT_ADMIN.toByteArray()
    private var pinLeft = TRIES
    private var adminLeft = TRIES
    private val verified = mutableSetOf<Int>()
    private val objects = mutableMapOf<Int, ByteArray>()
    private var signatures = 0
    private var terminated = false
    private var selected = false

    /** Command chaining: the head (INS P1 P2) and the data gathered so far. */
    private var chainHead = -1
    private val chain = ByteArrayOutputStream()

    /** What is left of a long answer, for GET RESPONSE. */
    private var rest: ByteArray? = null

    init {
        holding?.slots(passphrase)?.forEach { part ->
            val slot = slots[part.index]
            require(kindOf(part.attributes) != null) { "a key this card cannot hold" }
            slot.attributes = part.attributes
            slot.secret = part.secret.copyOf()
            slot.fingerprint = part.fingerprint.copyOf()
            slot.created = be(part.created.toInt(), 4)
            part.wipe()
        }
    }

    /** The card comes into the field: powered up, nothing selected, no PIN verified. */
    internal fun powerUp() = synchronized(this) {
        selected = false
        verified.clear()
        chainHead = -1
        rest = null
    }

    /** One APDU in, the answer with its status word out. */
    @Synchronized
    override fun transceive(apdu: ByteArray): ByteArray {
        val c = Command.parse(apdu) ?: return sw(WRONG_LENGTH)
        if (c.ins == GET_RESPONSE) return more(c)
        rest = null
        if (c.cla and 0xEF != 0) return sw(CLASS_NOT_SUPPORTED)
        val head = (c.ins shl 16) or (c.p1 shl 8) or c.p2
        if (chainHead != -1 && chainHead != head) {
            chainHead = -1
            chain.reset()
            return sw(LAST_OF_CHAIN_EXPECTED)
        }
        if (c.cla and 0x10 != 0) {
            chainHead = head
            chain.write(c.data)
            return sw(OK)
        }
        val whole = if (chainHead == -1) c else {
            chain.write(c.data)
            c.with(chain.toByteArray()).also { chainHead = -1; chain.reset() }
        }
        return run(whole)
    }

    private fun run(c: Command): ByteArray {
        if (c.ins == SELECT) return select(c)
        if (!selected) return sw(INS_NOT_SUPPORTED)
        if (terminated && c.ins != ACTIVATE_FILE) return sw(TERMINATED)
        return when (c.ins) {
            GET_DATA -> getData((c.p1 shl 8) or c.p2)?.let { answer(it, c) } ?: sw(NOT_FOUND)
            VERIFY -> verify(c)
            CHANGE_REFERENCE_DATA -> change(c)
            RESET_RETRY_COUNTER -> resetRetryCounter(c)
            PSO -> when ((c.p1 shl 8) or c.p2) {
                0x9E9A -> sign(c)
                0x8086 -> decipher(c)
                else -> sw(WRONG_P1P2)
            }
            INTERNAL_AUTHENTICATE -> authenticate(c)
            PUT_DATA -> putData((c.p1 shl 8) or c.p2, c.data)
            PUT_DATA_ODD -> if (c.p1 == 0x3F && c.p2 == 0xFF) importKey(c.data) else sw(WRONG_P1P2)
            TERMINATE_DF -> terminate()
            ACTIVATE_FILE -> activate()
            else -> sw(INS_NOT_SUPPORTED)
        }
    }

    /** Only the OpenPGP application is here; its AID may be given in part. */
    private fun select(c: Command): ByteArray {
        if (c.p1 != 0x04 || c.data.size < 6 || !aid.copyOf(c.data.size).contentEquals(c.data)) return sw(FILE_NOT_FOUND)
        selected = true
        return sw(if (terminated) TERMINATED else OK)
    }

    private fun getData(tag: Int): ByteArray? = when (tag) {
        0x4F -> aid
        0x5F52 -> historical
        0x5B, 0x5E, 0x5F50, 0x5F2D, 0x7F21 -> objects[tag] ?: ByteArray(0)
        0x65 -> tlv(0x5B, objects[0x5B] ?: ByteArray(0)) + tlv(0x5F2D, objects[0x5F2D] ?: ByteArray(0)) + tlv(0x5F35, bytes(0x39))
        0x6E -> tlv(0x6E, tlv(0x4F, aid) + tlv(0x5F52, historical) + tlv(0x73, discretionary()))
        0x7A -> tlv(0x7A, tlv(0x93, be(signatures, 3)))
        0xC4 -> pwStatus()
        else -> null
    }

    /** Extended capabilities, the algorithm attributes, the PW status, fingerprints and times. */
    private fun discretionary(): ByteArray =
        tlv(0xC0, bytes(0x34, 0x00, 0x00, 0x00, CERTIFICATE_ROOM shr 8, CERTIFICATE_ROOM and 0xFF, 0x00, 0xFF, 0x00, 0x00)) +
            tlv(0xC1, slots[0].attributes) + tlv(0xC2, slots[1].attributes) + tlv(0xC3, slots[2].attributes) +
            tlv(0xC4, pwStatus()) +
            tlv(0xC5, slots.fold(ByteArray(0)) { all, s -> all + s.fingerprint }) +
            tlv(0xC6, ByteArray(60)) +
            tlv(0xCD, slots.fold(ByteArray(0)) { all, s -> all + s.created })

    /** PW1 good for one signature only, 127-byte codes, the tries left (no resetting code). */
    private fun pwStatus() = bytes(0x00, 0x7F, 0x7F, 0x7F, pinLeft, 0, adminLeft)

    private fun verify(c: Command): ByteArray {
        val ref = c.p2
        if (c.p1 != 0 || ref !in PW1_SIGN..PW3) return sw(WRONG_P1P2)
        val isAdmin = ref == PW3
        val left = if (isAdmin) adminLeft else pinLeft
        if (c.data.isEmpty()) return sw(if (ref in verified) OK else if (left == 0) BLOCKED else 0x63C0 or left)
        if (left == 0) return sw(BLOCKED)
        if (!MessageDigest.isEqual(c.data, if (isAdmin) admin else pin)) {
            verified -= ref
            return sw(0x63C0 or missed(isAdmin))
        }
        if (isAdmin) adminLeft = TRIES else pinLeft = TRIES
        verified += ref
        return sw(OK)
    }

    /** A wrong code costs a try; the tries left. */
    private fun missed(isAdmin: Boolean): Int =
        if (isAdmin) --adminLeft else --pinLeft

    /** CHANGE REFERENCE DATA: the current code followed by the new one. */
    private fun change(c: Command): ByteArray {
        if (c.p1 != 0 || c.p2 !in setOf(PW1_SIGN, PW3)) return sw(WRONG_P1P2)
        val isAdmin = c.p2 == PW3
        if ((if (isAdmin) adminLeft else pinLeft) == 0) return sw(BLOCKED)
        val current = if (isAdmin) admin else pin
        if (c.data.size < current.size || !MessageDigest.isEqual(c.data.copyOf(current.size), current)) {
            return sw(0x63C0 or missed(isAdmin))
        }
        val new = c.data.copyOfRange(current.size, c.data.size)
        if (new.size < (if (isAdmin) 8 else 6) || new.size > 127) return sw(WRONG_DATA)
        if (isAdmin) { admin = new; adminLeft = TRIES } else { pin = new; pinLeft = TRIES }
        return sw(OK)
    }

    /** RESET RETRY COUNTER: with PW3 verified (P1 02) the new PIN; there is no resetting code (P1 00). */
    private fun resetRetryCounter(c: Command): ByteArray {
        if (c.p2 != PW1_SIGN) return sw(WRONG_P1P2)
        return when (c.p1) {
            0x00 -> sw(BLOCKED)
            0x02 -> when {
                PW3 !in verified -> sw(NOT_SATISFIED)
                c.data.size !in 6..127 -> sw(WRONG_DATA)
                else -> {
                    pin = c.data.copyOf()
                    pinLeft = TRIES
                    sw(OK)
                }
            }
            else -> sw(WRONG_P1P2)
        }
    }

    /** PSO:COMPUTE DIGITAL SIGNATURE: Ed25519 over the digest as given; the counter goes up. */
    private fun sign(c: Command): ByteArray {
        if (PW1_SIGN !in verified) return sw(NOT_SATISFIED)
        val seed = slots[0].secret ?: return sw(NOT_FOUND)
        val signature = ed25519(seed, c.data)
        signatures = (signatures + 1) and 0xFFFFFF
        // PW1 is good for one signature only (C4 byte 0 is 00).
        verified -= PW1_SIGN
        return answer(signature, c)
    }

    /** PSO:DECIPHER: the ephemeral point in A6 > 7F49 > 86, X25519 with the decryption key. */
    private fun decipher(c: Command): ByteArray {
        if (PW1_OTHER !in verified) return sw(NOT_SATISFIED)
        val scalar = slots[1].secret ?: return sw(NOT_FOUND)
        val point = Tlv.findNested(c.data, 0xA6, 0x7F49, 0x86)?.let { if (it.size == 33 && it[0] == 0x40.toByte()) it.copyOfRange(1, 33) else it }
        if (point == null || point.size != 32) return sw(WRONG_DATA)
        val shared = ByteArray(32)
        // OpenPGP keeps the Curve25519 scalar big-endian; X25519 takes it little-endian.
        val agreed = runCatching {
            X25519PrivateKeyParameters(scalar.reversedArray(), 0).generateSecret(X25519PublicKeyParameters(point, 0), shared, 0)
        }
        return if (agreed.isSuccess) answer(shared, c) else sw(WRONG_DATA)
    }

    /** INTERNAL AUTHENTICATE: Ed25519 over the challenge with the authentication key. */
    private fun authenticate(c: Command): ByteArray {
        if (PW1_OTHER !in verified) return sw(NOT_SATISFIED)
        val seed = slots[2].secret ?: return sw(NOT_FOUND)
        if (c.p1 != 0 || c.p2 != 0) return sw(WRONG_P1P2)
        return answer(ed25519(seed, c.data), c)
    }

    private fun putData(tag: Int, value: ByteArray): ByteArray {
        if (PW3 !in verified) return sw(NOT_SATISFIED)
        val room = when (tag) {
            0x5B -> 39
            0x5E, 0x5F50 -> 255
            0x5F2D -> 8
            0x7F21 -> CERTIFICATE_ROOM
            in 0xC1..0xC3 -> {
                if (kindOf(value) == null) return sw(WRONG_DATA)
                val slot = slots[tag - 0xC1]
                // New attributes drop the key held under the old ones.
                if (!slot.attributes.contentEquals(value)) slot.secret = null
                slot.attributes = value.copyOf()
                return sw(OK)
            }
            in 0xC7..0xC9 -> {
                if (value.size != 20) return sw(WRONG_LENGTH)
                slots[tag - 0xC7].fingerprint = value.copyOf()
                return sw(OK)
            }
            in 0xCE..0xD0 -> {
                if (value.size != 4) return sw(WRONG_LENGTH)
                slots[tag - 0xCE].created = value.copyOf()
                return sw(OK)
            }
            else -> return sw(NOT_FOUND)
        }
        if (value.size > room) return sw(WRONG_LENGTH)
        objects[tag] = value.copyOf()
        return sw(OK)
    }

    /**
     * The extended header list 4D: the slot's control reference template (B6, B8 or A4), the
     * list of parts 7F48 (tags and lengths only) and their values, one after the other, in 5F48.
     */
    private fun importKey(data: ByteArray): ByteArray {
        if (PW3 !in verified) return sw(NOT_SATISFIED)
        val header = Tlv.find(data, 0x4D) ?: return sw(WRONG_DATA)
        val crt = Tlv.records(header).firstOrNull() ?: return sw(WRONG_DATA)
        val index = when (crt.tag) {
            0xB6 -> 0
            0xB8 -> 1
            0xA4 -> 2
            else -> return sw(WRONG_DATA)
        }
        val parts = Tlv.find(header, 0x7F48) ?: return sw(WRONG_DATA)
        val values = Tlv.find(header, 0x5F48) ?: return sw(WRONG_DATA)
        var at = 0
        var secret: ByteArray? = null
        for ((tag, length) in partList(parts)) {
            if (at + length > values.size) return sw(WRONG_DATA)
            if (tag == 0x92) secret = values.copyOfRange(at, at + length)
            at += length
        }
        val slot = slots[index]
        if (secret == null || secret.size != 32 || kindOf(slot.attributes) == null) return sw(WRONG_DATA)
        slot.secret = secret
        if (index == 0) signatures = 0
        return sw(OK)
    }

    /** TERMINATE DF: with PW3 verified, or blocked. */
    private fun terminate(): ByteArray {
        if (PW3 !in verified && adminLeft != 0) return sw(NOT_SATISFIED)
        terminated = true
        verified.clear()
        return sw(OK)
    }

    /** ACTIVATE FILE: a terminated card comes back blank, with the factory PINs. */
    private fun activate(): ByteArray {
        if (!terminated) return sw(OK)
        slots = List(3) { Slot(DEFAULT_ATTRIBUTES[it]) }
        pin = DEFAULT_PIN.toByteArray()
        admin = DEFAULT_ADMIN.toByteArray()
        pinLeft = TRIES
        adminLeft = TRIES
        objects.clear()
        signatures = 0
        terminated = false
        return sw(OK)
    }

    /** A long answer goes in parts: each with 61XX, XX what is left (00: 256 or more). */
    private fun answer(body: ByteArray, c: Command): ByteArray {
        val room = if (c.extended) 65536 else 256
        if (body.size <= room) return body + sw(OK)
        rest = body.copyOfRange(room, body.size)
        return body.copyOf(room) + sw(0x6100 or minOf(body.size - room, 256) % 256)
    }

    private fun more(c: Command): ByteArray {
        val left = rest ?: return sw(CONDITIONS_NOT_SATISFIED)
        rest = null
        return answer(left, c)
    }

    private fun sw(word: Int) = byteArrayOf((word shr 8).toByte(), word.toByte())

    /** An APDU taken apart, short or extended. */
    private class Command(val cla: Int, val ins: Int, val p1: Int, val p2: Int, val data: ByteArray, val extended: Boolean) {
        fun with(all: ByteArray) = Command(cla, ins, p1, p2, all, extended)

        companion object {
            fun parse(a: ByteArray): Command? {
                if (a.size < 4) return null
                fun at(i: Int) = a[i].toInt() and 0xFF
                var data = ByteArray(0)
                var extended = false
                when {
                    a.size <= 5 -> {}
                    at(4) != 0 -> {
                        val lc = at(4)
                        if (a.size != 5 + lc && a.size != 6 + lc) return null
                        data = a.copyOfRange(5, 5 + lc)
                    }
                    else -> {
                        extended = true
                        if (a.size > 7) {
                            val lc = (at(5) shl 8) or at(6)
                            if (lc == 0 || (a.size != 7 + lc && a.size != 9 + lc)) return null
                            data = a.copyOfRange(7, 7 + lc)
                        } else if (a.size != 7) return null
                    }
                }
                return Command(at(0), at(1), at(2), at(3), data, extended)
            }
        }
    }

    companion object {
        const val DEFAULT_PIN = "123456"
        const val DEFAULT_ADMIN = "12345678"
        private const val TRIES = 3
        private const val CERTIFICATE_ROOM = 2048

        private const val PW1_SIGN = 0x81
        private const val PW1_OTHER = 0x82
        private const val PW3 = 0x83

        private const val SELECT = 0xA4
        private const val GET_DATA = 0xCA
        private const val GET_RESPONSE = 0xC0
        private const val VERIFY = 0x20
        private const val CHANGE_REFERENCE_DATA = 0x24
        private const val RESET_RETRY_COUNTER = 0x2C
        private const val PSO = 0x2A
        private const val INTERNAL_AUTHENTICATE = 0x88
        private const val PUT_DATA = 0xDA
        private const val PUT_DATA_ODD = 0xDB
        private const val TERMINATE_DF = 0xE6
        private const val ACTIVATE_FILE = 0x44

        private const val OK = 0x9000
        private const val TERMINATED = 0x6285
        private const val WRONG_LENGTH = 0x6700
        private const val LAST_OF_CHAIN_EXPECTED = 0x6883
        private const val NOT_SATISFIED = 0x6982
        private const val BLOCKED = 0x6983
        private const val CONDITIONS_NOT_SATISFIED = 0x6985
        private const val WRONG_DATA = 0x6A80
        private const val FILE_NOT_FOUND = 0x6A82
        private const val WRONG_P1P2 = 0x6A86
        private const val NOT_FOUND = 0x6A88
        private const val INS_NOT_SUPPORTED = 0x6D00
        private const val CLASS_NOT_SUPPORTED = 0x6E00

        /** EdDSA on Ed25519, and ECDH on Curve25519: algorithm id, then the curve's OID. */
        private val ED25519 = bytes(0x16, 0x2B, 0x06, 0x01, 0x04, 0x01, 0xDA, 0x47, 0x0F, 0x01)
        private val X25519 = bytes(0x12, 0x2B, 0x06, 0x01, 0x04, 0x01, 0x97, 0x55, 0x01, 0x05, 0x01)
        private val DEFAULT_ATTRIBUTES = listOf(ED25519, X25519, ED25519)

        /** The kinds of key this card holds, by their attributes. */
        private fun kindOf(attributes: ByteArray): ByteArray? =
            listOf(ED25519, X25519).firstOrNull { it.contentEquals(attributes) }

        private fun ed25519(seed: ByteArray, message: ByteArray): ByteArray = Ed25519Signer().run {
            init(true, Ed25519PrivateKeyParameters(seed, 0))
            update(message, 0, message.size)
            generateSignature()
        }

        /** The 7F48 list: tags and lengths, without values. */
        private fun partList(list: ByteArray): List<Pair<Int, Int>> {
            val out = mutableListOf<Pair<Int, Int>>()
            var i = 0
            while (i < list.size) {
                var tag = list[i++].toInt() and 0xFF
                if (tag and 0x1F == 0x1F && i < list.size) tag = (tag shl 8) or (list[i++].toInt() and 0xFF)
                if (i >= list.size) break
                var length = list[i++].toInt() and 0xFF
                if (length and 0x80 != 0) {
                    val n = length and 0x7F
                    length = 0
                    repeat(n) { if (i < list.size) length = (length shl 8) or (list[i++].toInt() and 0xFF) }
                }
                out += tag to length
            }
            return out
        }

        private fun tlv(tag: Int, value: ByteArray): ByteArray {
            val t = if (tag > 0xFF) byteArrayOf((tag shr 8).toByte(), tag.toByte()) else byteArrayOf(tag.toByte())
            val n = value.size
            val l = when {
                n < 0x80 -> byteArrayOf(n.toByte())
                n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
                else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
            }
            return t + l + value
        }

        private fun be(n: Int, size: Int) = ByteArray(size) { (n shr (8 * (size - 1 - it))).toByte() }

        private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    }
}
