package org.velneto.foodjis.pgpid

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.util.Date

import kotlin.text.Charsets

import org.bouncycastle.bcpg.ECPublicBCPGKey
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.util.BigIntegers
import org.pgpainless.PGPainless
import org.pgpainless.algorithm.KeyFlag
import org.pgpainless.key.info.KeyRingInfo

/**
 * The SSH agent's wire logic: the Ed25519 keys a cert offers, and the replies to the requests the
 * agent protocol has.
 *
 * Frames in, replies out, no sockets: the caller moves the bytes, this decides them.
 */
object SshAgent {

    /**
     * A key we'd sign with: its public half as the agent wire blob (`"ssh-ed25519"` + the 32-byte point),
     * the comment the client shows for it, and the fingerprint tying it to one OpenPGP cert.
     */
    class Key(val blob: ByteArray, val comment: String, val fingerprint: String = "")

    /** A key the cert lets the agent authenticate as: its 32-byte Ed25519 point, and its fingerprint. */
    class Offered(val point: ByteArray, val fingerprint: String)

    /** A key a cert serves: its 32-byte Ed25519 point, its fingerprint, and the comment clients show for it. */
    class Served(val point: ByteArray, val fingerprint: String, val comment: String) {

        /** This entry as the agent signs with and names it: wire blob, comment and fingerprint. */
        val key: Key get() = Key(keyBlob(point), comment, fingerprint)

        /** The `.pub` line of its key, comment included. */
        val line: String get() = publicLine(point, comment)
    }

    /** `ssh-ed25519`: the algorithm name in the key blob, the `.pub` line, and the signature blob. */
    const val ED25519 = "ssh-ed25519"

    /**
     * Every Ed25519 authentication key on [rings], each fingerprint once. Each is commented with its
     * cert's eid, else its primary e-mail, when the cert can be read.
     */
    fun served(rings: List<PGPPublicKeyRing>, now: Date = Date()): List<Served> =
        rings.flatMap { ring ->
            val cached = runCatching { Cert.of(ring, now) }.getOrNull()
            // Keys without an Ed25519 point are dropped. When a fingerprint repeats across rings,
            // the first ring's entry stays, comment included.
            authenticatingAll(ring, now).mapNotNull { key ->
                val point = pointIn(key) ?: return@mapNotNull null
                val fingerprint = hex(key)
                // If the cert couldn't be read, the comment is only the openpgp:0x fingerprint.
                Served(point, fingerprint, commentFor(cached?.eid ?: cached?.primaryEmail, fingerprint))
            }
        }.distinctBy { it.fingerprint }

    /**
     * What to call a served key: [origin] when it isn't blank, then `openpgp:0x` and the fingerprint,
     * so the comment is never empty.
     */
    fun commentFor(origin: String?, fingerprint: String): String =
        listOfNotNull(origin?.takeIf { it.isNotBlank() }, "openpgp:0x$fingerprint").joinToString(" ")

    /** The agent wire blob of an Ed25519 point: the algorithm name and the point, each as an SSH string. */
    fun keyBlob(point: ByteArray): ByteArray {
        // The blob is 4 + 11 + 4 + 32 = 51 bytes.
        require(point.size == POINT) { "an Ed25519 point is $POINT bytes, not ${point.size}" }
        val out = ByteArrayOutputStream()
        out.string(ED25519.toByteArray(Charsets.US_ASCII))
        out.string(point)
        return out.toByteArray()
    }

    /** The `.pub` line of a point: algorithm, base64 blob, and the comment when it isn't empty. */
    fun publicLine(point: ByteArray, comment: String): String =
        "$ED25519 ${VCard.base64(keyBlob(point))}" + if (comment.isEmpty()) "" else " $comment"

    /**
     * The newest authentication key of [ring] as its Ed25519 point and fingerprint; `null` when the
     * ring offers none.
     */
    fun offeredBy(ring: PGPPublicKeyRing, now: Date = Date()): Offered? {
        val key = authenticating(ring, now) ?: return null
        return Offered(pointIn(key) ?: return null, hex(key))
    }

    /**
     * Two uppercase hex digits per fingerprint byte, with no separators.
     */
    private fun hex(key: PGPPublicKey) = key.fingerprint.joinToString("") { "%02X".format(it) }

    /** The authentication key's 32-byte point ([offeredBy]'s point, alone). */
    fun pointOf(ring: PGPPublicKeyRing, now: Date = Date()): ByteArray? =
        authenticating(ring, now)?.let(::pointIn)

    /** The newest of [authenticatingAll]. */
    private fun authenticating(ring: PGPPublicKeyRing, now: Date): PGPPublicKey? = authenticatingAll(ring, now).firstOrNull()

    /** Every subkey validly bound to the ring and flagged for authentication, newest first. */
    private fun authenticatingAll(ring: PGPPublicKeyRing, now: Date): List<PGPPublicKey> {
        val info = PGPainless.inspectKeyRing(ring, now)
        return ring.publicKeys.asSequence()
            .filter { !it.isMasterKey && info.isKeyValidlyBound(it.keyID) }
            .filter { key -> info.flagsOf(key).contains(KeyFlag.AUTHENTICATION) }
            .sortedByDescending { it.creationTime }
            .toList()
    }

    /**
     * When the flags can't be read, the key counts as having none and is skipped.
     */
    private fun KeyRingInfo.flagsOf(key: PGPPublicKey): List<KeyFlag> =
        runCatching { getKeyFlagsOf(key.keyID) }.getOrDefault(emptyList())

    /** Its Ed25519 point: the `0x40`-prefixed 33-byte form without the prefix; anything else is not ours to serve. */
    private fun pointIn(key: PGPPublicKey): ByteArray? {
        val ec = key.publicKeyPacket.key as? ECPublicBCPGKey ?: return null
        val mpi = BigIntegers.asUnsignedByteArray(ec.encodedPoint)
        // The native Ed25519 encoding is 0x40 then the 32-byte point. The nonzero prefix means
        // stripping leading zeros never shortens it below 33.
        return if (mpi.size == 33 && mpi[0] == 0x40.toByte()) mpi.copyOfRange(1, mpi.size) else null
    }

    /**
     * One reply per request: the identities, a signature, or `SSH_AGENT_FAILURE` for anything else
     * or anything malformed.
     */
    fun answer(request: ByteArray, keys: List<Key>, sign: (Key, ByteArray) -> ByteArray?): ByteArray {
        // An empty frame has no message type to dispatch on.
        if (request.isEmpty()) return byteArrayOf(FAILURE)
        return when (request[0]) {
            REQUEST_IDENTITIES -> identities(keys)
            SIGN_REQUEST -> signed(request, keys, sign)
            else -> byteArrayOf(FAILURE)
        }
    }

    private fun identities(keys: List<Key>): ByteArray {
        val out = ByteArrayOutputStream()
        // The reply is the type byte, then the key count, then blob and comment pairs. With no
        // keys it is just the type and a zero count.
        out.write(IDENTITIES_ANSWER.toInt())
        out.number(keys.size)
        for (key in keys) {
            out.string(key.blob)
            out.string(key.comment.toByteArray(Charsets.UTF_8))
        }
        return out.toByteArray()
    }

    /** `SSH_AGENTC_SIGN_REQUEST` and its answer; the request's flags are not read. */
    private fun signed(request: ByteArray, keys: List<Key>, sign: (Key, ByteArray) -> ByteArray?): ByteArray {
        // Reading starts at 1 to skip the message type byte.
        val walk = Walk(request, at = 1)
        val blob = walk.string() ?: return byteArrayOf(FAILURE)
        val data = walk.string() ?: return byteArrayOf(FAILURE)
        // When two keys share a blob, the first one in the list signs.
        val key = keys.firstOrNull { it.blob.contentEquals(blob) } ?: return byteArrayOf(FAILURE)
        val raw = sign(key, data) ?: return byteArrayOf(FAILURE)
        // Anything but a 64-byte R ‖ S gets FAILURE, so the signature blob is never malformed.
        if (raw.size != SIGNATURE) return byteArrayOf(FAILURE)
        return ByteArrayOutputStream().also { out ->
            out.write(SIGN_RESPONSE.toInt())
            // The signature is an SSH string holding two strings. That makes 4 + 11 + 4 + 64 = 83
            // bytes, and the reply is 1 + 4 + 83 = 88 bytes.
            out.string(ByteArrayOutputStream().also {
                it.string(ED25519.toByteArray(Charsets.US_ASCII))
                it.string(raw)
            }.toByteArray())
        }.toByteArray()
    }

    /**
     * The user name in SSH user-auth data signed with [blob] (the `publickey` method, or OpenSSH's
     * hostbound variant); `null` when the data isn't exactly that to its end, or the name is empty or
     * holds control characters.
     */
    fun loginOf(data: ByteArray, blob: ByteArray): String? {
        val walk = Walk(data, at = 0)
        val session = walk.string() ?: return null                             // session identifier
        // Session identifiers shorter than 16 or longer than 64 bytes are refused.
        if (session.size !in 16..64) return null
        if (walk.nextByte() != USERAUTH_REQUEST) return null
        val user = walk.string() ?: return null
        // A missing string is null, and the nullable contentEquals returns false for it, so
        // truncated data is refused here too.
        if (!walk.string().contentEquals(CONNECTION)) return null              // service-name
        val method = walk.string() ?: return null
        val bound = when {
            method.contentEquals(PUBLICKEY) -> false
            method.contentEquals(PUBLICKEY_HOSTBOUND) -> true
            else -> return null
        }
        // Only 1 is accepted: a request without a signature is not a login.
        if (walk.nextByte() != 1.toByte()) return null                         // TRUE: signed, a real attempt
        if (!walk.string().contentEquals(ED25519.toByteArray(Charsets.US_ASCII))) return null
        if (!walk.string().contentEquals(blob)) return null                    // the key SSH is authenticating as
        // publickey-hostbound-v00 carries the host's key after the public key.
        if (bound && walk.string() == null) return null
        // Trailing bytes after the expected fields reject the whole request.
        if (!walk.done()) return null
        return String(user, Charsets.UTF_8).takeIf { it.isNotEmpty() && it.none(Char::isISOControl) }
    }

    /**
     * The agent wire frame: one big-endian uint32 length in front; `null` when the stream ends or the
     * length is outside 1..[LIMIT].
     */
    fun read(from: InputStream): ByteArray? {
        val head = ByteArray(4)
        if (!from.fill(head)) return null
        // The four bytes fold big-endian: 00 00 01 00 gives 256. A length of 2^31 or more comes
        // out negative, so the range check below also rejects it.
        val size = head.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xff) }
        if (size !in 1..LIMIT) return null
        // This return leaves read itself, so a body cut short yields null, not a partial frame.
        return ByteArray(size).also { body -> if (!from.fill(body)) return null }
    }

    /** [payload] with its length in front, the frame [read] expects. */
    fun framed(payload: ByteArray): ByteArray =
        ByteArrayOutputStream().also { it.number(payload.size); it.write(payload) }.toByteArray()

    /** Fills [into] fully; `false` when the stream ends first. */
    private fun InputStream.fill(into: ByteArray): Boolean {
        var at = 0
        while (at < into.size) {
            // Any failure of the read counts as the end of the connection.
            val read = runCatching { read(into, at, into.size - at) }.getOrElse { throw EOFException() }
            if (read < 0) return false
            at += read
        }
        return true
    }

    private fun ByteArrayOutputStream.string(what: ByteArray) { number(what.size); write(what) }

    private fun ByteArrayOutputStream.number(value: Int) {
        // write(Int) keeps only the low 8 bits, so each shift emits one byte, most significant
        // first: 256 becomes 00 00 01 00.
        write(value ushr 24); write(value ushr 16); write(value ushr 8); write(value)
    }

    // Agent message numbers.
    private const val FAILURE: Byte = 5
    private const val REQUEST_IDENTITIES: Byte = 11
    private const val IDENTITIES_ANSWER: Byte = 12
    private const val SIGN_REQUEST: Byte = 13
    private const val SIGN_RESPONSE: Byte = 14
    private const val USERAUTH_REQUEST: Byte = 50        // SSH_MSG_USERAUTH_REQUEST

    private const val POINT = 32                         // Ed25519 public point
    private const val SIGNATURE = 64                     // Ed25519 signature: R ‖ S
    private val CONNECTION = "ssh-connection".toByteArray(Charsets.US_ASCII)
    private val PUBLICKEY = "publickey".toByteArray(Charsets.US_ASCII)
    private val PUBLICKEY_HOSTBOUND = "publickey-hostbound-v00@openssh.com".toByteArray(Charsets.US_ASCII)

    /** 256 KiB: the largest frame accepted. */
    private const val LIMIT = 256 * 1024

    /** Reads the agent's string/byte encoding back out of a frame; every get fails soft with `null`. */
    private class Walk(private val raw: ByteArray, private var at: Int) {
        fun string(): ByteArray? {
            if (at + 4 > raw.size) return null
            // A length with its top bit set folds to a negative Int, which the next check refuses.
            // Comparing against the bytes left, rather than computing at + size, keeps large
            // lengths from overflowing.
            val size = (0 until 4).fold(0) { acc, _ -> (acc shl 8) or (raw[at++].toInt() and 0xff) }
            if (size < 0 || size > raw.size - at) return null
            return raw.copyOfRange(at, at + size).also { at += size }
        }

        fun nextByte(): Byte? = if (at < raw.size) raw[at++] else null

        fun done() = at == raw.size
    }
}
