/*
 * Serves the OpenPGP API to other apps through an AIDL binder backed by a local certificate store.
 * A client first calls createOutputPipe, which keeps the write end of a fresh pipe under the
 * client's pipeId and returns the read end. Then execute turns the request Intent into an Api.Ask
 * and lets Api.answer decide, given the caller's consent and the keyring adapter. Verify, sign and
 * encrypt replies go to handlers that read the input, write into the kept pipe and take it out of
 * the shared map. Any other reply becomes a result Intent in said. When the hardware card is
 * needed, the input waits in Waiting under a ticket, and a PendingIntent carries that ticket to an
 * activity.
 */
package org.velneto.foodjis.openpgp

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.ParcelFileDescriptor
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.velneto.foodjis.CertsActivity
import org.velneto.foodjis.ConsentActivity
import org.velneto.foodjis.DecryptActivity
import org.velneto.foodjis.R
import org.velneto.foodjis.Settings
import org.velneto.foodjis.SignActivity
import org.velneto.foodjis.ToTokenActivity
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.CertStore
import org.velneto.foodjis.pgpid.Journal
import org.velneto.foodjis.pgpid.Validity
import org.openintents.openpgp.IOpenPgpService2
import org.openintents.openpgp.OpenPgpDecryptionResult
import org.openintents.openpgp.OpenPgpError
import org.openintents.openpgp.OpenPgpSignatureResult
import org.pgpainless.PGPainless
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Answers the OpenPGP API for other apps; what a calling package may do is decided by [Api].
 */
class OpenPgpService : Service() {
    /**
     * These are lazy so that filesDir is read only once the service is attached to its context; a
     * property initialised at construction would run before that.
     */
    private val store by lazy { CertStore(File(filesDir, "certs")) }
    private val consent by lazy { Consent(File(filesDir, "openpgp-consent")) }
    /**
     * Inputs kept here are named by tickets, and those names travel in PendingIntent extras to the
     * sign and decrypt screens.
     */
    private val waiting by lazy { Waiting(File(cacheDir, "openpgp-waiting")) }
    /**
     * Holds the write ends of pipes, keyed by the client's pipeId. Binder calls can arrive on
     * several threads, so the map is concurrent. Each execute removes its entry, so a pipe serves
     * one request.
     */
    private val outputs = ConcurrentHashMap<Int, ParcelFileDescriptor>()
    /**
     * This adapter is the only view of the store that Api.answer gets.
     */
    private val keyring = object : Api.Keyring {
        override fun keyIdsFor(addresses: List<String>): List<Long> {
            // Addresses are trimmed and lower-cased, and blanks are dropped, so a list of only
            // blanks returns at once without scanning the store.
            val wanted = addresses.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
            if (wanted.isEmpty()) return emptyList()
            // Rings that Cert.of cannot parse are skipped. A match yields the ring's primary key
            // id, and distinct removes repeats when several rings share one primary key.
            return store.list().mapNotNull { ring ->
                val cert = runCatching { Cert.of(ring) }.getOrNull() ?: return@mapNotNull null
                if (cert.emails.any { it.lowercase() in wanted }) ring.publicKey.keyID else null
            }.distinct()
        }

        override fun holds(keyId: Long) = store.findByKeyId(keyId) != null

        // Null when no anchor is set or the anchor is not in the store; otherwise the anchor's
        // primary key id.
        override fun signingKeyId() = Settings(this@OpenPgpService).anchor?.let { store.get(it) }?.publicKey?.keyID

        // Only a Validity of CERTIFIED under the web of trust from Settings gives CERTIFIED. A
        // parse failure or any other validity still gives HELD, because a certificate for the
        // address exists.
        override fun standingOf(address: String): Api.Standing {
            val ring = certificateFor(address) ?: return Api.Standing.NOTHING
            val trust = Settings(this@OpenPgpService).wot(store).asTrust()
            val validity = runCatching { Cert.of(ring, trust = trust).validity }.getOrNull()
            return if (validity == Validity.CERTIFIED) Api.Standing.CERTIFIED else Api.Standing.HELD
        }
    }
    private val door = object : IOpenPgpService2.Stub() {
        // createPipe returns the read end first and the write end second. The write end stays here
        // and the read end goes to the client; any failure answers null.
        override fun createOutputPipe(pipeId: Int): ParcelFileDescriptor? = runCatching {
            val pipe = ParcelFileDescriptor.createPipe()
            outputs[pipeId] = pipe[1]
            pipe[0]
        }.getOrNull()

        override fun execute(data: Intent, input: ParcelFileDescriptor?, pipeId: Int): Intent {
            // This takes the first package registered for the binder caller's uid, or null when
            // the uid has none.
            val caller = callingPackage()
            // Key ids are null when their extra is absent, so a missing id stays distinct from an
            // id of 0.
            val ask = Api.Ask(
                data.action.orEmpty(), data.getIntExtra("api_version", 0),
                data.getStringArrayExtra("user_ids")?.toList().orEmpty(),
                if (data.hasExtra("key_id")) data.getLongExtra("key_id", 0L) else null,
                if (data.hasExtra("sign_key_id")) data.getLongExtra("sign_key_id", 0L) else null,
                data.getBooleanExtra("ascii_armor", false),
                data.getLongArrayExtra("key_ids")?.toList().orEmpty())
            Journal.asked(R.string.journal_openpgp_ask, caller ?: "?", ask.action)
            // An unknown caller never counts as consented.
            val reply = Api.answer(ask, caller != null && consent.allows(caller), keyring)
            // Each handler takes the pipe out of outputs itself. The remove after it only closes a
            // write end the handler left behind, for example on an early failure, so the client's
            // read ends.
            if (reply is Api.Reply.Verify) {
                val answer = verified(data, input, pipeId, caller)
                outputs.remove(pipeId)?.let { runCatching { it.close() } }
                return answer
            }
            if (reply is Api.Reply.Signs) {
                val answer = signed(reply, data, input, pipeId, caller)
                outputs.remove(pipeId)?.let { runCatching { it.close() } }
                return answer
            }
            if (reply is Api.Reply.Seals) {
                val answer = sealed(reply, ask, data, input, pipeId, caller)
                outputs.remove(pipeId)?.let { runCatching { it.close() } }
                return answer
            }
            // a key lookup writes the certificate to the output handed over
            if (reply is Api.Reply.Ok && ask.action == "org.openintents.openpgp.action.GET_KEY") ask.keyId?.let { writeCertificate(it, pipeId) }
            // Closing the write end lets the client's read see end of stream even when nothing was
            // written.
            outputs.remove(pipeId)?.let { runCatching { it.close() } }
            return said(reply, caller, ask)
        }
    }

    private fun callingPackage() = packageManager.getPackagesForUid(Binder.getCallingUid())?.firstOrNull()

    /**
     * Returns the first stored ring whose parsed certificate lists the address, compared
     * case-insensitively; a blank address gives null.
     */
    private fun certificateFor(address: String): PGPPublicKeyRing? {
        val wanted = address.trim().lowercase()
        if (wanted.isEmpty()) return null
        return store.list().firstOrNull { ring ->
            runCatching { Cert.of(ring) }.getOrNull()?.emails?.any { it.lowercase() == wanted } == true
        }
    }

    /**
     * Writes the ring ASCII-armored. An unknown key or an absent pipe leaves nothing written, and
     * write errors are swallowed. The AutoCloseOutputStream closes the write end, and the entry is
     * removed so execute does not close it again.
     */
    private fun writeCertificate(keyId: Long, pipeId: Int) {
        val ring = store.findByKeyId(keyId) ?: return
        val pipe = outputs[pipeId] ?: return
        runCatching {
            ParcelFileDescriptor.AutoCloseOutputStream(pipe).use {
                it.write(PGPainless.asciiArmor(ring).toByteArray())
            }
        }
        outputs.remove(pipeId)
    }

    /** A read that only needs the card asks for it instead of failing. */
    private fun verified(data: Intent, input: ParcelFileDescriptor?, pipeId: Int, caller: String?): Intent {
        val answer = Intent()
        if (input == null) return failing(answer, "decrypt_verify", "nothing was sent to read")
        waiting.sweep()
        val settings = Settings(this)
        val trust = settings.wot(store).asTrust()
        // A message can be opened only when an anchor certificate exists and Decrypt finds an
        // encryption key in it; otherwise no opener is passed and only signatures are checked.
        val mine = settings.anchor?.let { store.get(it) }
        val key = mine?.let { Decrypt.encryptionKey(it) }
        // the opener notes that the message was locked and the ticket it waits under
        var locked = false
        var ticket: String? = null
        val openers = if (mine != null && key != null) listOf(Decrypt.opener(
                mine, key, waiting) { name -> locked = true; ticket = name }) else emptyList()
        // With no pipe from the client, output goes to nowhere(), so the signature is still
        // checked.
        val sink = outputs.remove(pipeId)
        // Verify.read gets every stored ring, the optional detached signature and a test that
        // counts a signer as confirmed only when its certificate is CERTIFIED.
        val read = runCatching {
            ParcelFileDescriptor.AutoCloseInputStream(input).use { from ->
                (sink?.let { ParcelFileDescriptor.AutoCloseOutputStream(it) } ?: nowhere()).use { out ->
                    Verify.read(from, out, store.list(), data.getByteArrayExtra("detached_signature"),
                        { ring -> runCatching { Cert.of(ring, trust = trust).validity }
                            .getOrNull() == Validity.CERTIFIED }, openers)
                }
            }
        }
        val wrong = read.exceptionOrNull()
        if (wrong == null) {
            val verdict = read.getOrThrow()
            Journal.done(R.string.journal_openpgp_said, "decrypt_verify", said(verdict))
            answer.putExtra("result_code", ApiWords.RESULT_CODE_SUCCESS)
            answer.putExtra("signature", signature(verdict))
            // locked is set only by the opener's callback, so a message nobody had to open is
            // reported as not encrypted.
            answer.putExtra("decryption", OpenPgpDecryptionResult(if (locked) OpenPgpDecryptionResult.RESULT_ENCRYPTED else OpenPgpDecryptionResult.RESULT_NOT_ENCRYPTED))
            return answer
        }
        // ticket is a var captured by the opener lambda, so Kotlin cannot smart-cast it; this
        // local copy makes the null check stick.
        val t = ticket
        // The card is asked for only when Decrypt.needsTheCard recognises the failure and the
        // opener has recorded a ticket; every other failure becomes an error carrying its message.
        if (Decrypt.needsTheCard(wrong) != null && t != null) return theCard(answer, t, caller, mine != null, data)
        return failing(answer, "decrypt_verify", reason(wrong))
    }

    private fun theCard(answer: Intent, ticket: String, caller: String?, hasIdentity: Boolean, request: Intent): Intent {
        // A consent or identity problem takes precedence over the card: the PendingIntent then
        // opens that screen through ask() instead of DecryptActivity.
        val stops = Api.whatStopsOpening(caller != null && consent.allows(caller), hasIdentity)
        Journal.warned(R.string.journal_openpgp_said, "decrypt_verify", stops?.name?.lowercase() ?: "the card is needed")
        answer.putExtra("result_code", ApiWords.RESULT_CODE_USER_INTERACTION_REQUIRED)
        answer.putExtra("intent", if (stops != null) ask(stops, caller)
            else cardFor(DecryptActivity::class.java, ticket, caller, request))
        return answer
    }

    /** Signing asks for the card while the signature is not made yet. */
    private fun signed(reply: Api.Reply.Signs, data: Intent, input: ParcelFileDescriptor?, pipeId: Int, caller: String?): Intent {
        val answer = Intent()
        // The lower-cased shape name is the label used in the journal and in errors.
        val what = reply.shape.name.lowercase()
        if (input == null) return failing(answer, what, "nothing was sent to sign")
        waiting.sweep()
        val text = reply.shape == Api.Shape.CLEARTEXT
        // A cleartext signature signs a text, so its line endings are made canonical here
        val kept = runCatching {
            ParcelFileDescriptor.AutoCloseInputStream(input).use { from ->
                if (text) waiting.keep(Sign.canonical(from)) else waiting.keep(from)
            }
        }.getOrElse { return failing(answer, what, reason(it)) }

        fun theCard(): Intent {
            Journal.warned(R.string.journal_openpgp_said, what, "the card is needed")
            answer.putExtra("result_code", ApiWords.RESULT_CODE_USER_INTERACTION_REQUIRED)
            answer.putExtra("intent",
                cardFor(SignActivity::class.java, kept, caller, data, text))
            return answer
        }

        // A detached signature is taken, which consumes it, since nothing more is written. The
        // other shapes only peek, because the kept input is still needed to write the signed
        // message. No signature yet means the card is asked for.
        val signature = (if (reply.shape == Api.Shape.DETACHED) waiting.take(kept) else waiting.peek(kept))
            ?: return theCard()
        if (reply.shape == Api.Shape.DETACHED) {
            val bytes = runCatching {
                // Armoring is done only on request; otherwise the raw signature bytes are
                // returned.
                if (reply.armored) Sign.armored(signature) else signature
            }.getOrElse { return failing(answer, what, reason(it)) }
            Journal.done(R.string.journal_openpgp_said, what, "signature handed over")
            answer.putExtra("result_code", ApiWords.RESULT_CODE_SUCCESS)
            answer.putExtra("detached_signature", bytes)
            answer.putExtra("signature_micalg", "pgp-sha256")
            return answer
        }

        // Inline and cleartext results go into the pipe, so they need one; a detached signature
        // travels in the result Intent instead.
        val sink = outputs.remove(pipeId)
            ?: return failing(answer, what, "the client opened nowhere to write to")
        val written = runCatching {
            ParcelFileDescriptor.AutoCloseOutputStream(sink).use { out ->
                if (text) Sign.cleartext(waiting.asked(kept).readBytes(), out, signature)
                else FileInputStream(waiting.asked(kept)).use { Sign.inline(it, out, signature, reply.armored) }
            }
            // The kept input is dropped only after writing succeeds; on failure it stays under its
            // ticket.
            waiting.drop(kept)
        }
        written.exceptionOrNull()?.let { return failing(answer, what, reason(it)) }
        Journal.done(R.string.journal_openpgp_said, what, "signed message written")
        answer.putExtra("result_code", ApiWords.RESULT_CODE_SUCCESS)
        return answer
    }

    /**
     * The ticket's hash is the request code, so different tickets get separate PendingIntents.
     * Extras are not part of PendingIntent identity, and FLAG_UPDATE_CURRENT replaces them when
     * the same ticket comes again. The client's request is copied into the extras.
     */
    private fun cardFor(screen: Class<*>, ticket: String, caller: String?, request: Intent, text: Boolean = false) = PendingIntent.getActivity(
        this, ticket.hashCode(),
        Intent(this, screen).putExtra("ticket", ticket).putExtra("asker", caller)
            .putExtra("text", text).putExtra("request", Intent(request)),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** Recipients are taken by address or by key id, and one not held here stops the locking. */
    private fun sealed(reply: Api.Reply.Seals, ask: Api.Ask, data: Intent, input: ParcelFileDescriptor?, pipeId: Int, caller: String?): Intent {
        val answer = Intent()
        // A reply with a signing key means sign-and-encrypt; without one it is plain encryption.
        val what = if (reply.signWith == null) "encrypt" else "sign_and_encrypt"
        if (input == null) return failing(answer, what, "nothing was sent to lock")
        val sink = outputs.remove(pipeId) ?: return failing(answer, what, "the client opened nowhere to write to")
        // The sink, taken already, is closed so the client's read ends.
        val to = recipients(ask)
            ?: return failing(answer, what, "a recipient is not held here").also { runCatching { sink.close() } }
        waiting.sweep()

        // Closing this stream closes the pipe, which is why every path below closes it.
        val locked = ParcelFileDescriptor.AutoCloseOutputStream(sink)

        // yields the ticket to sign under when the card is still needed, or null once locked
        val outcome = runCatching {
            // Plain encryption streams straight from the input to the pipe and keeps nothing.
            if (reply.signWith == null) {
                ParcelFileDescriptor.AutoCloseInputStream(input).use { from -> locked.use { Encrypt.sealed(from, it, to, reply.armored) } }
                null
            } else {
                // The input is kept before the signature is looked up, so the same ticket can be
                // signed by the card and the request repeated.
                val name = ParcelFileDescriptor.AutoCloseInputStream(input).use { waiting.keep(it) }
                val signature = waiting.peek(name) ?: return@runCatching name
                FileInputStream(waiting.asked(name)).use { from ->
                    locked.use { Encrypt.sealed(from, it, to, reply.armored, signature) }
                }
                waiting.drop(name)
                null
            }
        }
        // use may already have closed the stream; closing again is wrapped in runCatching, so a
        // second close cannot mask the reported reason.
        outcome.exceptionOrNull()?.let {
            runCatching { locked.close() }
            return failing(answer, what, reason(it))
        }
        val needing = outcome.getOrNull()
        // The pipe is closed empty, so the client's read ends while the user is sent to
        // SignActivity under the ticket.
        if (needing != null) {
            runCatching { locked.close() }
            Journal.warned(R.string.journal_openpgp_said, what, "the card is needed")
            answer.putExtra("result_code", ApiWords.RESULT_CODE_USER_INTERACTION_REQUIRED)
            answer.putExtra("intent",
                cardFor(SignActivity::class.java, needing, caller, data))
            return answer
        }
        Journal.done(R.string.journal_openpgp_said, what, "${to.size} recipient(s)")
        answer.putExtra("result_code", ApiWords.RESULT_CODE_SUCCESS)
        return answer
    }

    /** Null when a recipient is not held here or none is named. */
    private fun recipients(ask: Api.Ask): List<PGPPublicKeyRing>? {
        // The return inside map leaves recipients itself, because map is inline. One unknown
        // address or key id therefore voids the whole list.
        val named = ask.userIds.map { certificateFor(it) ?: return null }
        val byId = ask.keyIds.map { store.findByKeyId(it) ?: return null }
        // Recipients are deduplicated by primary key id, so a certificate named both by address
        // and by key id counts once. No recipients at all gives null.
        return (named + byId).distinctBy { it.publicKey.keyID }.ifEmpty { null }
    }

    /**
     * Every failure here uses GENERIC_ERROR, with the message as its text and in the journal.
     */
    private fun failing(answer: Intent, what: String, says: String): Intent {
        Journal.failed(R.string.journal_openpgp_said, what, says)
        answer.putExtra("result_code", ApiWords.RESULT_CODE_ERROR)
        answer.putExtra("error", OpenPgpError(OpenPgpError.GENERIC_ERROR, says))
        return answer
    }

    /**
     * Falls back to the throwable's toString when it has no message, so the error text is never
     * null.
     */
    private fun reason(wrong: Throwable) = wrong.message ?: wrong.toString()

    // discards whatever is written to it
    private fun nowhere(): OutputStream = object : OutputStream() {
        override fun write(b: Int) {}
    }

    /**
     * Maps a verdict to the API's signature result. A Signed verdict reports its user ids in every
     * case but lists them as confirmed only when the signer is confirmed.
     */
    private fun signature(verdict: Verify.Verdict): OpenPgpSignatureResult = when (verdict) {
        is Verify.Verdict.Unsigned -> OpenPgpSignatureResult.createWithNoSignature()
        is Verify.Verdict.Broken -> OpenPgpSignatureResult.createWithInvalidSignature()
        is Verify.Verdict.SignerUnknown -> OpenPgpSignatureResult.createWithKeyMissing(verdict.keyId)
        is Verify.Verdict.Signed -> OpenPgpSignatureResult.createWithValidSignature(
            // 1: key confirmed, 3: key unconfirmed
            if (verdict.confirmed) OpenPgpSignatureResult.RESULT_VALID_KEY_CONFIRMED else OpenPgpSignatureResult.RESULT_VALID_KEY_UNCONFIRMED,
            // only a certified signer has its user ids confirmed
            verdict.primaryUserId, verdict.keyId, ArrayList(verdict.userIds),
            if (verdict.confirmed) ArrayList(verdict.userIds) else ArrayList(), OpenPgpSignatureResult.SenderStatusResult.UNKNOWN)
    }

    /**
     * Short text for the journal only; the client receives the result from signature().
     */
    private fun said(verdict: Verify.Verdict) = when (verdict) {
        is Verify.Verdict.Signed -> if (verdict.confirmed) "signed, certified" else "signed, not certified"
        is Verify.Verdict.Broken -> "signature does not hold"
        is Verify.Verdict.SignerUnknown -> "signer not held here"
        is Verify.Verdict.Unsigned -> "no signature"
    }

    /**
     * execute returns before reaching here for Seals, Signs and Verify, so their branches only
     * keep the when exhaustive.
     */
    private fun said(reply: Api.Reply, caller: String?, ask: Api.Ask): Intent {
        val answer = Intent()
        when (reply) {
            is Api.Reply.Ok -> {
                Journal.done(R.string.journal_openpgp_said, ask.action, "success")
                answer.putExtra("result_code", ApiWords.RESULT_CODE_SUCCESS)
            }
            is Api.Reply.Keys -> {
                Journal.done(R.string.journal_openpgp_said, ask.action, "${reply.keyIds.size} key(s)")
                answer.putExtra("result_code", ApiWords.RESULT_CODE_SUCCESS)
                answer.putExtra("key_ids", reply.keyIds.toLongArray())
            }
            is Api.Reply.NeedsUser -> {
                Journal.warned(R.string.journal_openpgp_said, ask.action, reply.why.name.lowercase())
                answer.putExtra("result_code", ApiWords.RESULT_CODE_USER_INTERACTION_REQUIRED)
                answer.putExtra("intent", ask(reply.why, caller))
            }
            is Api.Reply.Refused -> {
                Journal.failed(R.string.journal_openpgp_said, ask.action, reply.says)
                answer.putExtra("result_code", ApiWords.RESULT_CODE_ERROR)
                answer.putExtra("error", OpenPgpError(reply.code, reply.says))
            }
            is Api.Reply.SignKey -> {
                // The key id is logged as 16 upper-case hex digits after 0x; for example 0x1A4
                // becomes 0x00000000000001A4.
                Journal.done(R.string.journal_openpgp_said, ask.action, "0x%016X".format(reply.keyId))
                answer.putExtra("result_code", ApiWords.RESULT_CODE_SUCCESS)
                answer.putExtra("sign_key_id", reply.keyId)
            }
            is Api.Reply.Autocrypt -> {
                Journal.done(R.string.journal_openpgp_said, ask.action,
                    "status ${reply.status}" + if (reply.confirmed) ", certified" else "")
                answer.putExtra("result_code", ApiWords.RESULT_CODE_SUCCESS)
                answer.putExtra("autocrypt_status", reply.status)
                answer.putExtra("keys_confirmed", reply.confirmed)
            }
            is Api.Reply.Seals -> {
                answer.putExtra("result_code", ApiWords.RESULT_CODE_ERROR)
                answer.putExtra("error", OpenPgpError(OpenPgpError.GENERIC_ERROR, "locking was not carried out"))
            }
            is Api.Reply.Signs -> {
                answer.putExtra("result_code", ApiWords.RESULT_CODE_ERROR)
                answer.putExtra("error", OpenPgpError(OpenPgpError.GENERIC_ERROR, "signing was not carried out"))
            }
            is Api.Reply.Verify -> {
                answer.putExtra("result_code", ApiWords.RESULT_CODE_ERROR)
                answer.putExtra("error", OpenPgpError(OpenPgpError.GENERIC_ERROR, "reading was not carried out"))
            }
        }
        return answer
    }

    /**
     * The reason's ordinal is the request code, so each reason keeps its own PendingIntent. Only
     * the consent screen is told which package asked.
     */
    private fun ask(why: Api.Why, caller: String?): PendingIntent {
        val screen = when (why) {
            Api.Why.CONSENT -> Intent(this, ConsentActivity::class.java).putExtra("package", caller)
            Api.Why.UNKNOWN_KEY -> Intent(this, CertsActivity::class.java)
            Api.Why.NO_IDENTITY -> Intent(this, ToTokenActivity::class.java)
        }
        return PendingIntent.getActivity(this, why.ordinal, screen,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Every bind returns the same stub, so all clients share the outputs map and the lazy stores.
     */
    override fun onBind(intent: Intent?) = door
}
