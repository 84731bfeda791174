package org.velneto.foodjis

import android.content.Context
import androidx.core.content.edit
import org.velneto.foodjis.pgpid.AutoExpire
import org.velneto.foodjis.pgpid.CertStore
import org.velneto.foodjis.pgpid.Credit
import org.velneto.foodjis.pgpid.Keep
import org.velneto.foodjis.pgpid.Keyserver
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.pgpid.Wot

/**
 * The user's settings, kept in two preference files: "conf" for the options,
 * "token" for the anchor and the credits.
 */
class Settings(context: Context) {
    private val prefs = context.getSharedPreferences("conf", Context.MODE_PRIVATE)

    /** The anchor, the credits, and what can undo the last change to them. */
    private val token = context.getSharedPreferences("token", Context.MODE_PRIVATE)

    /** The keyservers to search keys on; the defaults when none are stored. */
    var keyservers: List<String>
        get() = prefs.getString(KEYSERVERS, null)
            ?.split('\n')
            ?.let { Keyserver.servers(it) }
            ?.takeIf { it.isNotEmpty() }
            ?: Keyserver.DEFAULT_SERVERS
        set(value) = prefs.edit {
            // The list is normalised and joined by newlines, which the getter splits on. A list
            // that normalises to nothing reads back as the defaults.
            putString(KEYSERVERS, Keyserver.servers(value).joinToString("\n"))
        }

    /** What is kept of the usable keys. */
    var keepUsable: Keep
        get() = Keep.of(prefs.getString(KEEP_USABLE, null)) ?: Keep.DEFAULT_USABLE
        set(value) = prefs.edit { putString(KEEP_USABLE, value.name) }

    /** What is kept of the unusable keys. */
    var keepUnusable: Keep
        get() = Keep.of(prefs.getString(KEEP_UNUSABLE, null)) ?: Keep.DEFAULT_UNUSABLE
        set(value) = prefs.edit { putString(KEEP_UNUSABLE, value.name) }

    /** The automatic expiry setting. */
    var autoExpire: AutoExpire
        get() = AutoExpire.named(prefs.getString(AUTO_EXPIRE, null))
        set(value) = prefs.edit { putString(AUTO_EXPIRE, value.name) }

    /** How long the PIN is held; changing it forgets the held PIN. */
    var pinHold: PinCache.Hold
        get() = PinCache.Hold.of(prefs.getString(PIN_HOLD, null)) ?: PinCache.Hold.DEFAULT
        set(value) {
            prefs.edit { putString(PIN_HOLD, value.name) }
            // The held PIN is forgotten after the new hold is stored, so it is not kept under the
            // old duration.
            PinCache.forget()
        }

    /** Whether to ask before every keyserver search. Off by default. */
    var askEvery: Boolean
        get() = prefs.getBoolean(ASK_EVERY, false)
        set(value) = prefs.edit { putBoolean(ASK_EVERY, value) }

    /** The persistent option. On by default. */
    var persistent: Boolean
        get() = prefs.getBoolean(PERSISTENT, true)
        set(value) = prefs.edit { putBoolean(PERSISTENT, value) }

    /** Whether the SSH agent is enabled. Off by default. */
    var sshAgent: Boolean
        get() = prefs.getBoolean(SSH_AGENT, false)
        set(value) = prefs.edit { putBoolean(SSH_AGENT, value) }

    /** The keyservers, ready to search. */
    fun keyserver(): Keyserver = Keyserver(keyservers, askEvery)

    /**
     * The credits given to certificates, by fingerprint. A certificate with
     * the default credit is absent.
     */
    val credits: Map<String, Credit>
        get() = token.all
            .mapNotNull { (key, value) ->
                if (!key.startsWith(CREDIT)) {
                    null
                } else {
                    // Values that are not strings, or names Credit does not know, are skipped. The
                    // prefix is stripped to give the fingerprint.
                    Credit.of(value as? String)?.let { key.removePrefix(CREDIT) to it }
                }
            }
            .toMap()

    fun creditOf(fingerprint: String): Credit =
        Credit.of(token.getString(CREDIT + fingerprint, null)) ?: Credit.DEFAULT

    fun setCredit(fingerprint: String, credit: Credit) = token.edit {
        // The default is stored as no entry at all.
        if (credit == Credit.DEFAULT) {
            remove(CREDIT + fingerprint)
        } else {
            putString(CREDIT + fingerprint, credit.name)
        }
    }

    /**
     * Applies the changes, keeping the credits they replace so that
     * [undoCredits] can restore them.
     */
    fun applyCredits(changes: Map<String, Credit>, label: String, now: Long = System.currentTimeMillis()) {
        // The old credits are read before any change is written, so undo restores the values from
        // before this call. A fingerprint at the default is recorded by name too, e.g.
        // "AB=DEFAULT,CD=<name>".
        val before = changes.keys.joinToString(",") { "$it=${creditOf(it).name}" }
        changes.forEach { (fingerprint, credit) -> setCredit(fingerprint, credit) }
        // '|' separates the fields, so it is taken out of the label.
        token.edit { putString(CREDITS_UNDO, "$now|${label.replace('|', ' ')}|$before") }
    }

    /** A change to the credits, which can still be undone. */
    class CreditsUndo(val at: Long, val label: String, val count: Int)

    /** What can still be undone, or null: only the last change is kept. */
    val creditsUndo: CreditsUndo?
        get() = token.getString(CREDITS_UNDO, null)
            ?.split("|", limit = 3)
            ?.takeIf { it.size == 3 }
            ?.let { CreditsUndo(it[0].toLongOrNull() ?: 0L, it[1], it[2].split(",").size) }

    /** Undoes the last change to the credits; returns how many were restored. */
    fun undoCredits(): Int {
        // Split with limit 3 and take the third field, the list of saved pairs. With nothing saved
        // there is nothing to undo, so this returns 0.
        val saved = token.getString(CREDITS_UNDO, null)?.split("|", limit = 3)?.getOrNull(2)
            ?: return 0
        val changes = saved.split(",").mapNotNull { pair ->
            val parts = pair.split("=", limit = 2)
            // A pair without '=' is skipped. An unknown credit name is restored as the default,
            // which removes the entry.
            if (parts.size != 2) null else parts[0] to (Credit.of(parts[1]) ?: Credit.DEFAULT)
        }
        changes.forEach { (fingerprint, credit) -> setCredit(fingerprint, credit) }
        // The record is dropped after restoring, so a second undo returns 0 and changes nothing.
        token.edit { remove(CREDITS_UNDO) }
        return changes.size
    }

    /** When the credits of a signer were last seen, or null if never. */
    fun creditsSeen(signer: String): Long? = signer.uppercase().let {
        // -1 is the stored mark for never seen. The signer is upper-cased so the key matches the
        // one written by setCreditsSeen, whatever the case.
        token.getLong(CREDITS_SEEN + it, -1).takeIf { at -> at >= 0 }
    }

    fun setCreditsSeen(signer: String, at: Long) {
        // Same upper-cased key as creditsSeen reads.
        token.edit { putLong(CREDITS_SEEN + signer.uppercase(), at) }
    }

    /** The web of trust over the store, rooted in the anchor. */
    fun wot(store: CertStore): Wot = Wot.seenFrom(store, anchor, credits)

    /**
     * The fingerprint of the anchor, or {@code null} while there is none.
     * Setting it calls [onAnchor].
     */
    var anchor: String?
        get() = token.getString(ANCHOR, null)
        set(value) {
            // The new anchor is written before onAnchor runs, so the callback reads the new value.
            token.edit {
                if (value == null) remove(ANCHOR) else putString(ANCHOR, value)
            }
            onAnchor?.invoke()
        }

    /**
     * Volatile, so a callback set on one thread is seen by the anchor setter on another.
     */
    companion object {
        /** Called when the anchor is set or removed. */
        @Volatile
        var onAnchor: (() -> Unit)? = null

        /**
         * These are the stored key names. Renaming one drops whatever was saved under it.
         */
        const val KEYSERVERS = "keyservers"
        const val KEEP_USABLE = "keep_usable"
        const val KEEP_UNUSABLE = "keep_unusable"
        const val AUTO_EXPIRE = "auto-expire"
        const val PIN_HOLD = "pin_hold"
        const val ASK_EVERY = "keyservers_ask_every"
        const val PERSISTENT = "persistent"
        const val SSH_AGENT = "ssh_agent"
        const val ANCHOR = "last_fpr"
        /**
         * CREDIT and CREDITS_SEEN are prefixes; the fingerprint or signer follows them in the key.
         */
        const val CREDIT = "credit:"
        const val CREDITS_SEEN = "credits_seen:"
        const val CREDITS_UNDO = "credits_undo"
    }
}
