/*
 * Reads an OpenPGP card over NFC, checks what it reports against stored and fetched certificates,
 * and lets the user run PIN actions and sign edits to the card's certificate. Card work is staged:
 * a dialog builds a PinAction into pending, askForCard shows a prompt, and the next
 * onTagDiscovered takes and clears pending and runs it inside the same card session before
 * reading. report then shows the outcome. The token being edited is always the first entry of
 * TokenCache.list(), and its fingerprint keys the certificate in CertStore. Edits are signed on
 * the card, re-imported and published to keyservers, and onPause drops any staged action.
 */
package org.velneto.foodjis

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.graphics.drawable.GradientDrawable
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.velneto.foodjis.StatusLine.Tone.ASK
import org.velneto.foodjis.StatusLine.Tone.CALM
import org.velneto.foodjis.StatusLine.Tone.DONE
import org.velneto.foodjis.StatusLine.Tone.REFUSED
import org.velneto.foodjis.card.IsoDepChannel
import org.velneto.foodjis.card.OpenPgpCard
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.CertDisplay
import org.velneto.foodjis.pgpid.CertEdit
import org.velneto.foodjis.pgpid.CertGet
import org.velneto.foodjis.pgpid.CertSigs
import org.velneto.foodjis.pgpid.CertStore
import org.velneto.foodjis.pgpid.Journal
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.pgpid.Property
import org.velneto.foodjis.pgpid.Signing
import org.velneto.foodjis.pgpid.TokenCache
import org.velneto.foodjis.pgpid.TokenCheck
import org.velneto.foodjis.pgpid.TokenDisplay
import org.velneto.foodjis.pgpid.VCard
import org.pgpainless.PGPainless
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.Date

/**
 * Reads an OpenPGP card over NFC, shows its certificate and what the card
 * says, and offers the PIN actions and the edits to the card's certificate.
 */
class TokenActivity : Activity(), NfcAdapter.ReaderCallback {
    /**
     * Lazy because filesDir needs the Activity's context, which is only ready once the Activity is
     * running.
     */
    private val store by lazy { CertStore(File(filesDir, "certs")) }
    /**
     * Every lookup here takes list().firstOrNull() as the card last read, so the order of this
     * list decides which token the screen edits and wipes.
     */
    private val cache by lazy { TokenCache(File(filesDir, "tokens")) }
    /**
     * Supplies the anchor fingerprint, the PIN hold time, the keyserver and the trust settings
     * used below.
     */
    private val settings by lazy { Settings(this) }

    /**
     * Every status message goes through say() to this one line at the top.
     */
    private lateinit var status: StatusLine
    /**
     * Emptied and rebuilt whole by show(certificate, card) on each redraw.
     */
    private lateinit var fiche: LinearLayout
    private lateinit var mine: CheckBox
    private lateinit var column: LinearLayout

    /**
     * The text views connected, pin and signed are filled by showConnected; change, verify and
     * forget are the PIN buttons built in connectedRow.
     */
    private lateinit var connected: TextView
    private lateinit var pin: TextView
    private lateinit var change: TextView
    private lateinit var verify: TextView
    private lateinit var forget: TextView
    /** The card's signature count. */
    private lateinit var signed: TextView

    /** What the card said last, kept so a PIN entry can redraw its line. */
    private var lastRetries: OpenPgpCard.Retries? = null
    private var lastLabel: String? = null
    /**
     * When no read has set it, report falls back to the card id from the tap.
     */
    private var lastCardId: String? = null
    private var lastSignatures: Int? = null

    /** A card action waiting for the card to be presented. */
    private var pending: PinAction? = null

    /** The prompt shown while an action is waiting on the card. */
    private var prompt: AlertDialog? = null

    /** True while the PIN is blocked. Hides the change button and turns verify into unblock. */
    private var blocked: Boolean = false

    /**
     * Built lazily because it needs the Activity. dispatchTouchEvent feeds every touch to it
     * before the views see it, and the two step callbacks move by +1 and -1.
     */
    private val swipes by lazy { Swipes.horizontal(this, { Swipes.step(this, +1) }, { Swipes.step(this, -1) }, { Swipes.nothingAbove(this) }, { Swipes.leave(this) }) }

    /**
     * A staged card action. says is the string shown on success. code is cached by report when it
     * is not blank. changesCertificate makes report reload the stored certificate rather than only
     * redrawing the card line. then runs after success, and run is the work done on the card
     * inside onTagDiscovered.
     */
    private class PinAction(
        val says: Int,
        val code: String,
        val changesCertificate: Boolean = false,
        val then: (() -> Unit)? = null,
        val run: (OpenPgpCard) -> Unit,
    )

    /**
     * VERIFY checks the current PIN and CHANGE replaces it. UNBLOCK resets it with the admin code,
     * whose field gets 8 where the others get 6, and it is reached only through the verify button
     * while blocked.
     */
    private enum class PinMode { VERIFY, CHANGE, UNBLOCK }

    /**
     * Builds the whole view tree in code: the status line on top, then a scroll view holding the
     * card line, the mine box, a blank line and the fiche. Nothing is read here; onResume does the
     * first showLast.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        title = getString(R.string.token_title)

        Swipes.hint(this)

        status = StatusLine(this)

        fiche = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        /** Marks this token's certificate as your own; enabled once a token is known. */
        mine = CheckBox(this).apply {
            text = getString(R.string.token_is_mine)
            isEnabled = false
            setOnClickListener { onMineChanged() }
        }

        // The same conversion as dp(), written out; for example, a density of 2.0 gives 32 px.
        val pad = (16 * resources.displayMetrics.density).toInt()

        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Only bottom padding here, while root pads the other three sides, so the bottom gap
            // scrolls with the content.
            setPadding(0, 0, 0, pad)
            addView(connectedRow())
            addView(mine)
            addView(blankLine())
            addView(fiche)
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
            addView(status)
            addView(ScrollView(context).apply {
                addView(column)
                // A height of 0 with weight 1 makes the scroll view take all the height left under
                // the status line.
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
            })
        }
        setContentView(root)
    }

    /** The card's line — which card is connected and how its PIN stands — with the PIN buttons below. */
    private fun connectedRow(): View {
        connected = TextView(this).apply {
            textSize = 12f
            setTextColor(getColor(R.color.base_content_muted))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        pin = TextView(this).apply {
            textSize = 12f
            setTextColor(getColor(R.color.base_content_muted))
        }
        // blocked is read at press time, so the button turns into unblock as soon as showConnected
        // marks the PIN blocked.
        verify = pinButton { askPin(if (blocked) PinMode.UNBLOCK else PinMode.VERIFY) }
        change = pinButton { askPin(PinMode.CHANGE) }
        change.setText(R.string.token_change_pin)
        // Drops the held PIN through PinCache.forget(). showLast then redraws, and since no PIN is
        // held, this button hides itself.
        forget = pinButton {
            PinCache.forget()
            showLast()
            say(getString(R.string.pin_forgotten), CALM)
        }
        forget.setText(R.string.pin_forget)
        forget.setTextColor(getColor(R.color.error_strong))
        // Stays hidden until a read supplies a signature count.
        signed = TextView(this).apply {
            textSize = 12f
            setTextColor(getColor(R.color.base_content_muted))
            visibility = View.GONE
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.TOP
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(connected)
                // Weight 1 lets the PIN and count column take whatever width the connected label
                // leaves.
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    addView(pin)
                    addView(signed)
                })
            })
            /* The PIN buttons wrap onto as many lines as they need. */
            addView(FlowRow(context).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(forget)
                addView(verify)
                addView(change)
            })
        }
    }

    /**
     * Text-only buttons kept to a single line; the wrapping of the row is left to FlowRow.
     */
    private fun pinButton(onPress: () -> Unit): TextView = TextView(this).apply {
        textSize = 13f
        setTextColor(getColor(R.color.brand_secondary))
        setPadding(dp(8), dp(6), dp(8), dp(6))
        setSingleLine(true)
        isClickable = true
        setOnClickListener { onPress() }
    }

    /** Refresh the card's line and remember what it showed, so a PIN entry can redraw it. */
    private fun showConnected(
        label: String?,
        retries: OpenPgpCard.Retries?,
        cardId: String? = null,
        signatures: Int? = null,
    ) {
        // Only a non-null count replaces lastRetries, so showLast, which passes null, keeps the
        // counts from the last tap. Label, card id and signatures are overwritten on every call.
        if (retries != null) lastRetries = retries
        lastLabel = label
        lastCardId = cardId
        lastSignatures = signatures

        // For example, signatures 12 fills token_signatures with 12 and shows the line, while null
        // empties the line and hides it.
        signed.text = signatures?.let { getString(R.string.token_signatures, it) } ?: ""
        signed.visibility = if (signatures != null) View.VISIBLE else View.GONE

        /** Non-breaking spaces keep the label on one line. */
        connected.text = label?.let { getString(R.string.token_connected, it.replace(' ', '\u00a0')) } ?: ""

        /** Minutes left while the PIN is held in memory, otherwise the attempts left. */
        val held = cardId?.let { PinCache.minutesLeft(it) }
        // A held PIN wins over the attempts. Note that this uses the retries parameter and not
        // lastRetries, so a redraw from showLast leaves the line empty unless a PIN is held.
        pin.text = when {
            held != null -> getString(R.string.pin_held, held)
            retries != null -> "🔒 " + pinLine(retries)
            else -> ""
        }
        // The forget button exists only while a PIN is held for this card id.
        forget.visibility = if (held != null) View.VISIBLE else View.GONE

        // blocked follows lastRetries, so a redraw without counts keeps it.
        blocked = lastRetries?.pinIsBlocked ?: false
        // A blocked PIN can only be replaced through unblock, so change is hidden.
        change.visibility = if (blocked) View.GONE else View.VISIBLE
        verify.text = when {
            blocked -> getString(R.string.token_unblock_pin)
            // Attempts appear on the button only below 3; for example, retries.pin 2 gives the
            // retries wording with 2, and 3 or more gives the plain label.
            retries != null && retries.pin < 3 -> getString(R.string.token_verify_pin_retries, retries.pin)
            else -> getString(R.string.token_verify_pin)
        }

        /** A line with nothing to say is not a line. */
        connected.parent?.parent.let { (it as? View)?.visibility = if (label != null || retries != null || held != null) View.VISIBLE else View.GONE }
    }

    /* === editing the certificate of the card in hand === */

    private fun onAct(action: CertDisplay.Action) {
        // EDIT falls back to the NAME kind when the target is null or Property.Kind.ofUid gives
        // nothing. REVOKE and PRIMARY do nothing without a target, and UNCERTIFY and a null act
        // are ignored here.
        when (action.act) {
            CertDisplay.Act.ADD -> chooseKind()
            CertDisplay.Act.EXPIRE -> askExpiry()
            CertDisplay.Act.EDIT -> action.target.let { askValue(it?.let { target -> Property.Kind.ofUid(target) } ?: Property.Kind.NAME, it) }
            CertDisplay.Act.REVOKE -> action.target?.let { confirmRevoke(it) }
            CertDisplay.Act.PRIMARY -> action.target?.let { confirmPrimary(it) }
            CertDisplay.Act.UNCERTIFY, null -> Unit
        }
    }

    /** Offers an email address or any addable property kind. */
    private fun chooseKind() {
        // Item 0 is always the email entry, so the index into kinds is shifted by one; picking
        // item 3 asks for kinds[2].
        val kinds = Property.ADDABLE
        val options = listOf("✉  ${getString(R.string.property_email)}") + kinds.map { "${it.glyph}  ${labelOf(it)}" }
        AlertDialog.Builder(this)
            .setTitle(CertDisplay.ADD)
            .setItems(options.toTypedArray()) { _, which ->
                if (which == 0) askEmail() else askValue(kinds[which - 1], null)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Asks for an email address and adds it to the certificate. */
    private fun askEmail() {
        val field = EditText(this).apply {
            hint = getString(R.string.property_email)
            textSize = 17f
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        AlertDialog.Builder(this)
            .setTitle(CertDisplay.ADD)
            .setMessage(getString(R.string.property_email))
            .setView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                val pad = dp(24)
                setPadding(pad, dp(8), pad, 0)
                addView(field)
            })
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val value = field.text.toString()
                // The address is checked before any PIN or card is involved; an unsound value only
                // shows a toast, and no edit is staged.
                if (!Property.soundEmail(value)) {
                    Toast.makeText(this, getString(R.string.property_unsound, getString(R.string.property_email)), Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                // Success reads property_added; the PIN prompt names the address being added.
                armEdit(R.string.property_added, getString(R.string.pin_for_add, value)) { ring, signer ->
                    CertEdit.addEmail(ring, value, signer)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Picks an image to replace the certificate's photo. */
    private fun changeAvatar() {
        // Asks for any openable image; the choice comes back through onActivityResult under
        // PICK_IMAGE.
        val pick = android.content.Intent(android.content.Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(android.content.Intent.CATEGORY_OPENABLE)
        }
        startActivityForResult(android.content.Intent.createChooser(pick, getString(R.string.property_image_change)), PICK_IMAGE)
    }

    override fun onActivityResult(request: Int, result: Int, data: android.content.Intent?) {
        super.onActivityResult(request, result, data)
        // Other request codes and cancelled picks are ignored.
        if (request != PICK_IMAGE || result != RESULT_OK) return
        val source = data?.data ?: return
        // An exception from Portrait.jpegFrom and a null result both end in the bad-image message,
        // and nothing is staged.
        val jpeg = runCatching { Portrait.jpegFrom(this, source) }.getOrNull()
        if (jpeg == null) {
            say(getString(R.string.property_bad_image), REFUSED)
            return
        }
        armEdit(R.string.property_image_set, getString(R.string.pin_for_image)) { ring, signer -> CertEdit.replaceImage(ring, jpeg, signer) }
    }

    /**
     * The when is exhaustive over Property.Kind, so a new kind won't compile until it gets a label
     * here.
     */
    private fun labelOf(kind: Property.Kind) = getString(when (kind) {
        Property.Kind.NAME -> R.string.property_name
        Property.Kind.NOTE -> R.string.property_note
        Property.Kind.PHONE -> R.string.property_phone
        Property.Kind.ADDRESS -> R.string.property_address
        Property.Kind.URL -> R.string.property_url
        Property.Kind.LANG -> R.string.property_lang
        Property.Kind.GEO -> R.string.property_geo
    })

    /** Enter a value (edit gets the old one pre-filled), then PIN to the card — unless a PIN is held. */
    private fun askValue(kind: Property.Kind, old: String?) {
        val field = EditText(this).apply {
            hint = labelOf(kind)
            textSize = 17f
            // Notes get a multi-line field of at least three lines; every other kind stays single
            // line.
            if (kind == Property.Kind.NOTE) {
                inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                setSingleLine(false)
                minLines = 3
            }
            /** Only the value after the colon is pre-filled. */
            if (old != null) setText(VCard.unescape(old.substringAfter(':').trim()))
        }
        AlertDialog.Builder(this)
            .setTitle(if (old == null) CertDisplay.ADD else getString(R.string.property_edit))
            .setMessage(labelOf(kind))
            .setView(LinearLayout(this).apply {
                val pad = dp(24)
                setPadding(pad, dp(8), pad, 0)
                addView(field)
            })
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val value = field.text.toString()
                // Checked per kind before anything is staged, as with the email address.
                if (!Property.sound(kind, value)) {
                    Toast.makeText(this, getString(R.string.property_unsound, labelOf(kind)), Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                // For a singular kind the edit replaces old, which is null when adding; the other
                // kinds add this user ID alongside the rest.
                val uid = kind.uidFor(value)
                // Only the PIN prompt wording differs between replace and add; the success message
                // is property_added either way.
                val says = if (kind.singular) R.string.pin_for_replace else R.string.pin_for_add
                armEdit(R.string.property_added, getString(says, value)) { ring, signer ->
                    if (kind.singular) CertEdit.replaceUserId(ring, old, uid, signer)
                    else CertEdit.addUserId(ring, uid, signer)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Revoke a user ID; the confirmation lists every user ID sharing its address. */
    private fun confirmRevoke(uid: String) {
        /** Read from the stored copy; without one, the user ID alone is shown. */
        val group = cache.list().firstOrNull()?.fingerprint?.let { store.get(it) }?.let { ring ->
            Property.sameAddress(Cert.of(ring).userIds, uid)
        } ?: listOf(uid)
        // The grouped list is only for the confirmation text; the staged edit hands just uid to
        // CertEdit.revokeUserIds.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.property_revoke_ask))
            .setMessage(group.joinToString("\n") { VCard.unescape(it) } + "\n\n" + getString(R.string.property_revoke_key))
            .setPositiveButton(R.string.property_revoke) { _, _ ->
                armEdit(R.string.property_revoked, getString(R.string.pin_for_revoke, VCard.unescape(uid))) { ring, signer ->
                    CertEdit.revokeUserIds(ring, uid, signer)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Make a user ID the primary one. */
    private fun confirmPrimary(uid: String) {
        // Falls back to the unescaped user ID when no address can be taken from it, so the title
        // always names something.
        val address = Property.addressOf(uid) ?: VCard.unescape(uid)
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.property_primary_ask, address))
            .setMessage(getString(R.string.property_primary_means))
            .setPositiveButton(R.string.property_primary) { _, _ ->
                armEdit(R.string.property_primary_done, getString(R.string.pin_for_primary, address)) { ring, signer ->
                    CertEdit.setPrimaryUserId(ring, uid, signer)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Move the certificate's expiry to a date between the standing expiry (or
     * today, when there is none) and fifteen years out.
     */
    private fun askExpiry() {
        /** Read from the stored copy; no card needs to be present. */
        val standing = cache.list().firstOrNull()?.fingerprint?.let { store.get(it) }?.let { Cert.of(it).expires }
        // Fifteen years from now, recomputed on each call.
        val ceiling = Calendar.getInstance().apply { add(Calendar.YEAR, 15) }.timeInMillis
        // Without a standing expiry the floor is now.
        val floor = standing?.time ?: System.currentTimeMillis()
        // For example, a certificate already expiring sixteen years out has a floor past the
        // ceiling, so only a notice is shown and no picker opens.
        if (floor >= ceiling) {
            AlertDialog.Builder(this).setTitle(R.string.expiry_title)
                .setMessage(getString(R.string.expiry_already_far, CertDisplay.date(standing), CertDisplay.date(Date(ceiling))))
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }

        /** Open on the standing expiry, or three years from now when there is none. */
        val open = Calendar.getInstance().apply { time = standing ?: Calendar.getInstance().apply { add(Calendar.YEAR, 3) }.time }
        val dialog = DatePickerDialog(this, { _, y, m, d ->
            /** End of day: picking a day means the whole day. */
            val date = Calendar.getInstance().apply { set(y, m, d, 23, 59, 59); set(Calendar.MILLISECOND, 0) }.time
            // The chosen date goes straight into CertEdit.setExpiry inside a staged edit.
            armEdit(R.string.expiry_moved, getString(R.string.pin_for_expiry, CertDisplay.date(date))) { ring, signer -> CertEdit.setExpiry(ring, date, signer) }
        }, open.get(Calendar.YEAR), open.get(Calendar.MONTH), open.get(Calendar.DAY_OF_MONTH))
        dialog.setTitle(R.string.expiry_title)
        // The picker offers no day before the standing expiry (or today) and none after the
        // ceiling.
        dialog.datePicker.minDate = floor
        dialog.datePicker.maxDate = ceiling
        dialog.show()
    }

    /**
     * Edit the last read card's certificate: with the held PIN, or after asking
     * for one. The card must still be presented to sign the edit.
     */
    private fun armEdit(says: Int, asks: CharSequence, then: (() -> Unit)? = null, change: (PGPPublicKeyRing, Signing.Signer) -> PGPPublicKeyRing) {
        // With no cached token there is no certificate to edit, so only the refusal is shown; say
        // returns Unit, which makes the return fit.
        val fingerprint = cache.list().firstOrNull()?.fingerprint ?: return say(getString(R.string.property_no_cert), REFUSED)
        // A held PIN skips the prompt. Otherwise askPin in VERIFY mode collects one and passes it
        // to hold through then, so nothing reaches the card yet.
        val held = heldPin()
        if (held == null) {
            askPin(PinMode.VERIFY, asks) { pin -> hold(says, pin, fingerprint, then, change) }
        } else hold(says, held, fingerprint, then, change)
    }

    /**
     * The PIN becomes the action's code, so on success report caches it for the card.
     */
    private fun hold(says: Int, pin: String, fingerprint: String, then: (() -> Unit)?, change: (PGPPublicKeyRing, Signing.Signer) -> PGPPublicKeyRing) {
        // Marked as changing the certificate, so report reloads it from the store afterwards.
        pending = PinAction(says, pin, true, then) { card ->
            val onCard = card.fingerprints().anchor ?: error(getString(R.string.property_no_key))
            // A different card tapped fails here, compared case-insensitively, before anything is
            // signed.
            if (!onCard.equals(fingerprint, ignoreCase = true)) error(getString(R.string.property_other_card))
            val ring = store.get(onCard) ?: error(getString(R.string.property_no_cert))
            // The PIN is verified again before each digest, so every signature the edit needs is
            // made by the card during this same tap.
            val signer = Signing.Signer { hash -> card.verifyForSigning(pin); card.signDigest(hash) }
            Journal.asked(R.string.journal_own_edit, onCard)
            // Armored once; the same text is imported locally and then published.
            val armored = PGPainless.asciiArmor(change(ring, signer))
            store.importCert(armored.toByteArray())
            store.get(onCard)?.let { Journal.said(R.string.journal_own_standing, Cert.of(it).standingUserIds.joinToString(" · ") { uid -> VCard.unescape(uid) }) }
            // publish throws on failure, which report shows as the action's failure even though
            // the store already holds the edit.
            publish(armored)
        }
        askForCard()
    }

    /** Publish the edited certificate; fails unless every configured keyserver accepted it. */
    private fun publish(armored: String) {
        // Maps each keyserver to whether it accepted. For example, {a: true, b: false} fails
        // naming b, and an empty map means none is configured.
        val results = settings.keyserver().publish(armored)
        if (results.isEmpty()) error(getString(R.string.property_no_keyserver))
        val refused = results.filterValues { !it }.keys
        if (refused.isNotEmpty()) error(getString(R.string.property_not_published, refused.joinToString(", ")))
    }

    /**
     * Ask for the codes a PIN action needs. A held PIN stands in for the
     * current one; verifying with a held PIN asks nothing.
     */
    private fun askPin(mode: PinMode, asks: CharSequence? = null, then: ((String) -> Unit)? = null) {
        // UNBLOCK never uses a held PIN, since it needs the admin code.
        val admin = mode == PinMode.UNBLOCK
        val known = if (admin) null else heldPin()
        // Verifying with a held PIN asks nothing: the code goes into then for an edit, or to arm
        // with an empty new code.
        if (known != null && mode == PinMode.VERIFY) {
            if (then != null) then(known) else arm(mode, known, "")
            return
        }
        // Fields in order: the current or admin code only when none is held, then new and confirm
        // for change and unblock. For example, CHANGE with a held PIN asks just two fields.
        val fields = buildList {
            if (known == null) {
                add(CodeDialog.Field(getString(if (admin) R.string.pin_admin_label else R.string.pin_current_label), if (admin) 8 else 6))
            }
            if (mode != PinMode.VERIFY) {
                add(CodeDialog.Field(getString(R.string.pin_new_label), 6))
                add(CodeDialog.Field(getString(R.string.pin_new_confirm_label), 6))
            }
        }
        // An edit's asks text overrides the mode's title and message, and the attempts line is
        // appended to it when attempts are low.
        val title = getString(when {
            asks != null -> R.string.pin_sign_title
            mode == PinMode.CHANGE -> R.string.pin_change_title
            mode == PinMode.UNBLOCK -> R.string.pin_unblock_title
            else -> R.string.pin_verify_title
        })
        val message = when {
            asks != null -> "$asks${lowOnAttempts()}"
            mode == PinMode.CHANGE -> getString(R.string.pin_change_warn)
            mode == PinMode.UNBLOCK -> getString(R.string.pin_unblock_warn)
            else -> getString(R.string.pin_verify_warn)
        }
        // Passes the last token's card name to PinNote, if there is one; pin is false for the
        // admin code.
        val cards = cache.list().firstOrNull()?.card?.let { listOf(it) }
        CodeDialog.show(this, title, message, fields, note = PinNote.text(this, cards = cards, pin = !admin)) { typed ->
            val given = typed.iterator()
            // Answers are taken in field order. With a held PIN there is no current field, so the
            // first answer is already the new code.
            val code = known ?: given.next()
            val fresh = if (mode != PinMode.VERIFY) given.next() else ""
            val again = if (mode != PinMode.VERIFY) given.next() else ""
            when {
                // For VERIFY both are empty and always equal. A mismatch reopens the same dialog
                // with the same arguments.
                fresh != again -> {
                    Toast.makeText(this, R.string.pin_mismatch, Toast.LENGTH_LONG).show()
                    askPin(mode, asks, then)
                }
                // Edits hand the code to then and leave the card work to hold; plain PIN actions
                // go to arm.
                then != null -> then(code)
                else -> arm(mode, code, fresh)
            }
        }
    }

    /**
     * Closes any open prompt before showing a new one. The callback given to CardPrompt.show drops
     * the staged action and redraws from storage.
     */
    private fun askForCard() {
        say(getString(R.string.pin_present), ASK)
        CardPrompt.hide(prompt)
        prompt = CardPrompt.show(this, getString(R.string.pin_present)) {
            prompt = null
            pending = null
            showLast()
        }
    }

    /** The attempts line, added to a PIN request when two or fewer are left. */
    private fun lowOnAttempts(): String {
        // For example, 2 left appends a blank line and the attempts text, while 3 left, or no read
        // yet, adds nothing.
        val retries = lastRetries ?: return ""
        return if (retries.pin <= 2) "\n\n" + pinLine(retries) else ""
    }

    /**
     * Null when no token is cached or no PIN is held for its id.
     */
    private fun heldPin(): String? = cache.list().firstOrNull()?.id?.let { PinCache.of(it) }

    /**
     * For CHANGE and UNBLOCK the staged code is the new PIN, so report caches the new one after
     * success; VERIFY caches the code just checked.
     */
    private fun arm(mode: PinMode, code: String, fresh: String) {
        pending = when (mode) {
            PinMode.VERIFY -> PinAction(R.string.pin_verified, code) { it.verify(code) }
            PinMode.CHANGE -> PinAction(R.string.pin_changed, fresh) { it.changePin(code, fresh) }
            PinMode.UNBLOCK -> PinAction(R.string.pin_unblocked, fresh) { it.unblockPin(code, fresh) }
        }
        askForCard()
    }

    /** Tell how a card action went; on success the code is held for the card. */
    private fun report(what: PinAction, cardId: String?, answered: Result<Unit>?) {
        // Called from onTagDiscovered off the UI thread, so all view work is posted.
        runOnUiThread {
            // Null when the action was not run; nothing is said then.
            if (answered == null) return@runOnUiThread
            val wrong = answered.exceptionOrNull()
            if (wrong == null) {
                // Blank codes, as in a wipe, are never cached.
                if (what.code.isNotBlank() && cardId != null) PinCache.remember(cardId, what.code, settings.pinHold)
                if (what.changesCertificate) showLast()
                else showConnected(lastLabel, lastRetries, lastCardId ?: cardId, lastSignatures)
                say(getString(what.says), DONE)
                what.then?.invoke()
            } else {
                // A refused wrong code gets its own message; anything else shows the exception's
                // text.
                val words = if (wrong is OpenPgpCard.CardRefused && wrong.wrongCode) getString(R.string.card_sw_wrong_code_uncounted)
                else wrong.message ?: wrong.toString()
                say(words, REFUSED)
            }
        }
    }

    private fun say(text: String, tone: StatusLine.Tone) {
        status.say(text, tone)
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Swipes see every touch first, and a consumed gesture never reaches the views.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean =
        swipes.feed(event) || super.dispatchTouchEvent(event)

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Menus.build(this, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        Menus.select(this, item) || super.onOptionsItemSelected(item)

    override fun onResume() {
        super.onResume()
        // Listening is paired with Nfc.stop in onPause, so tags are read only while the screen is
        // resumed.
        Nfc.listen(this, this)
        showLast()
        handed()
    }

    /** A tag handed over in the intent that opened this screen is read once. */
    private fun handed() {
        // The extra is removed before the read, so a later resume does not read the same tag
        // again.
        val tag = intent?.getParcelableExtra<Tag>("nfc-tag") ?: return
        intent.removeExtra("nfc-tag")
        // Read off the UI thread, as a tag from the reader callback would be.
        Thread { onTagDiscovered(tag) }.start()
    }

    override fun onNewIntent(fresh: android.content.Intent?) {
        super.onNewIntent(fresh)
        // Storing the new intent lets handed() in onResume pick up a tag that came with it.
        fresh?.let(::setIntent)
    }

    /**
     * Dropping pending here means a staged action must be started again after leaving the screen.
     */
    override fun onPause() {
        super.onPause()
        Nfc.stop(this)
        CardPrompt.hide(prompt)
        prompt = null
        pending = null
    }

    /**
     * Redraws from storage only, with no card. The certificate loads on a background thread and
     * the views update on the UI thread. Retries are passed as null, so blocked still follows
     * lastRetries.
     */
    private fun showLast() {
        say(getString(R.string.present_card), CALM)
        Thread {
            val last = cache.list().firstOrNull()
            val ring = last?.fingerprint?.let { store.get(it) }
            val cert = ring?.let { Cert.of(it, trust = settings.wot(store).asTrust()) }
            runOnUiThread {
                showConnected(last?.card, null, last?.id)
                showMine(last?.fingerprint)
                show(cert, emptyList())
            }
        }.start()
    }

    /** Ticked when this token's certificate is your anchor. */
    private fun showMine(fingerprint: String?) {
        // Disabled without a fingerprint; ticked only on an exact match with settings.anchor.
        mine.isEnabled = fingerprint != null
        mine.isChecked = fingerprint != null && fingerprint == settings.anchor
    }

    /** Unticking clears the anchor only when it was this token's. */
    private fun onMineChanged() {
        val fingerprint = cache.list().firstOrNull()?.fingerprint ?: return
        settings.anchor = if (mine.isChecked) fingerprint else settings.anchor?.takeIf { it != fingerprint }
        // Redraw so the box and the mine wording of the end buttons follow the new anchor.
        showLast()
    }

    /**
     * Does the card I/O on the calling thread and posts every view change through runOnUiThread.
     */
    override fun onTagDiscovered(tag: Tag) {
        val iso = IsoDep.get(tag)
        if (iso == null) {
            // Tags without IsoDep are refused before pending is taken, so a staged action stays
            // staged.
            return runOnUiThread { say(getString(R.string.not_a_card), REFUSED) }
        }
        runOnUiThread {
            CardPrompt.hide(prompt)
            prompt = null
            status.say(getString(R.string.token_reading_hold), ASK, true)
        }
        /** A waiting action runs in the same meeting with the card. */
        val action = pending.also { pending = null }
        // Filled inside the session and read after it closes.
        var retries: OpenPgpCard.Retries? = null
        var signatures: Int? = null
        var afterPin: Result<Unit>? = null
        // The session is opened and closed by use. Any failure in opening, selecting, or an
        // IOException from a read ends the whole read.
        val read = runCatching {
            IsoDepChannel(iso).use { channel ->
                channel.open()
                val card = OpenPgpCard(channel)
                card.select()
                // A failing action is kept in afterPin without ending the session, so the card's
                // data is still read and shown.
                afterPin = action?.let { runCatching { it.run(card) } }
                // Read after the action, so the attempts reflect a PIN just tried.
                retries = readOrNull { card.retries() }
                signatures = readOrNull { card.signatureCount() }
                /** Data objects: URL (0x5F50), name (0x5B), login data (0x5E). */
                TokenCheck.Card(
                    readOrNull { card.applicationIdentifier() },
                    readOrNull { text(card.readDataObject(OpenPgpCard.CERTIFICATE_URL)) },
                    readOrNull { text(card.readDataObject(OpenPgpCard.CARDHOLDER_NAME)) },
                    readOrNull { text(card.readDataObject(OpenPgpCard.LOGIN_DATA)) },
                    readOrNull { card.fingerprints() },
                    readOrNull { card.cardholderCertificate() },
                )
            }
        }
        // Only whole-session failures land here, with an IOException reported as a lost card; a
        // staged action taken above is dropped without a report.
        read.onFailure { error ->
            val report = if (error is IOException) getString(R.string.token_card_lost) else error.message ?: error.toString()
            return runOnUiThread { say(report, REFUSED) }
        }
        val token = read.getOrThrow()
        runOnUiThread {
            say(getString(R.string.token_read_done), DONE)
            Haptic.done(this)
        }
        val keyserver = Settings(this).keyserver()
        val check = TokenCheck(store, keyserver, CertGet(store, keyserver))
        // A quick result from check(token, false) is shown first, then check(token) replaces it;
        // each falls back to noCard on any exception.
        show(runCatching { check.check(token, false) }.getOrElse { TokenCheck.noCard() }, retries, signatures)
        val result = runCatching { check.check(token) }.getOrElse { TokenCheck.noCard() }
        // Only the full result is remembered, together with the card's authentication fingerprint.
        remember(result, token.fingerprints?.authentication)
        show(result, retries, signatures)
        // Reported after both displays, using the application identifier's hex as the card id for
        // PinCache.
        if (action != null) report(action, token.aid?.hex, afterPin)
    }

    /** Remember the token met, and let the anchor follow. */
    private fun remember(result: TokenCheck.Result, authentication: String?) {
        // Without a token id nothing is cached and the anchor is left as it is.
        val id = result.get(TokenCheck.Field.TOKEN_ID) ?: return
        cache.remember(TokenCache.Token(
            id,
            result.fingerprint,
            result.get(TokenCheck.Field.MSN),
            result.get(TokenCheck.Field.ID),
            result.get(TokenCheck.Field.EMAIL),
            System.currentTimeMillis() / 1000,
            authentication,
        ))
        // TokenCache.anchorAfterMeeting decides the new anchor from the current one and this
        // fingerprint.
        settings.anchor = TokenCache.anchorAfterMeeting(settings.anchor, result.fingerprint)
    }

    /**
     * Builds the Cert off the UI thread, then updates the box, status, card line and fiche in one
     * posted block. The status tone is DONE for a pgp id and CALM otherwise.
     */
    private fun show(result: TokenCheck.Result, retries: OpenPgpCard.Retries?, signatures: Int? = null) {
        val certificate = result.certificate?.let { Cert.of(it, trust = settings.wot(store).asTrust()) }
        runOnUiThread {
            showMine(result.fingerprint)
            say(TokenDisplay.verdict(result), if (result.isPgpId) DONE else CALM)
            showConnected(TokenDisplay.label(result), retries, result.get(TokenCheck.Field.TOKEN_ID), signatures)
            show(certificate, TokenDisplay.card(result).map { (label, value) -> CertDisplay.Row(label, value) })
        }
    }

    /**
     * Non-null only while blocked; used to disable the fiche's actions and the revoke button with
     * this reason.
     */
    private fun lockedBecause() = if (blocked) getString(R.string.pin_blocked_act) else null

    /**
     * Blocked wins over last chance, which wins over the plain count.
     */
    private fun pinLine(retries: OpenPgpCard.Retries): String = when {
        retries.pinIsBlocked -> getString(R.string.pin_blocked)
        retries.pinIsLastChance -> getString(R.string.pin_last_chance)
        else -> getString(R.string.pin_attempts, retries.pin)
    }

    /**
     * The certificate's fiche, or a note when only the card's own data is
     * known, followed by the card's rows and the destructive actions.
     */
    private fun show(certificate: Cert?, card: List<CertDisplay.Row>) {
        fiche.removeAllViews()
        // The fiche lists certifications found through CertSigs against the store, then the
        // certificate's details. Its actions go to onAct, the photo to changeAvatar, and mail to
        // ShareCert.
        if (certificate != null) fiche.addView(FicheView.build(this, certificate, CertDisplay.certifications(CertSigs.of(certificate.ring, store)) + CertDisplay.details(certificate, true), true, onOpen = { OpenCert.from(this, it) }, onAct = ::onAct, onAvatar = ::changeAvatar, onMail = { address, write -> ShareCert.mail(this, certificate, address, write) }, disabled = lockedBecause()))
        else if (card.isNotEmpty()) fiche.addView(TextView(this).apply {
            text = getString(R.string.token_no_cert)
            setTextColor(getColor(R.color.base_content_muted))
        })

        if (card.isNotEmpty()) {
            fiche.addView(FicheView.rule(this))
            fiche.addView(FicheView.rows(this, card))
        }
        // The danger box appears once anything is known, so showLast, with no rows, still shows it
        // while a token is cached.
        if (card.isNotEmpty() || cache.list().isNotEmpty()) fiche.addView(ends(certificate))
    }

    /** Revoke and wipe, set apart from the fiche under a red rule. */
    private fun ends(certificate: Cert?): View {
        // Read at build time; the wording follows whether this token is the anchor.
        val mine = this.mine.isChecked
        val actions = buildList {
            // Revoke is offered only for a certificate not already revoked; wipe is always
            // offered.
            if (certificate != null && certificate.revoked == null) {
                // While blocked the button stays but is dimmed to half, and a press explains why
                // instead of asking.
                val why = lockedBecause()
                add(Buttons.danger(this@TokenActivity, getString(if (mine) R.string.token_revoke_mine else R.string.token_revoke)) {
                    if (why != null) Toast.makeText(this@TokenActivity, why, Toast.LENGTH_LONG).show()
                    else askWhy()
                }.apply { if (why != null) alpha = 0.5f })
            }
            add(Buttons.danger(this@TokenActivity, getString(if (mine) R.string.token_wipe_mine else R.string.token_wipe)) { confirmWipe() })
        }

        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(24) }
            // The red rule is 2 dp, with 16 dp below it before the box.
            addView(View(context).apply {
                setBackgroundColor(getColor(R.color.error_strong))
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2)).apply { bottomMargin = dp(16) }
            })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                background = GradientDrawable().apply {
                    cornerRadius = resources.getDimension(R.dimen.radius_box)
                    setColor(getColor(R.color.error_ground))
                }
                setPadding(dp(12), dp(4), dp(12), dp(12))
                actions.forEach { addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) }) }
            })
        }
    }

    /** Ask why the key is revoked. */
    private fun askWhy() {
        // Each reason is paired with its label; the chosen index maps back to its reason.
        val reasons = listOf(
            CertEdit.Reason.COMPROMISED to R.string.token_revoke_compromised,
            CertEdit.Reason.RETIRED to R.string.token_revoke_retired,
            CertEdit.Reason.SUPERSEDED to R.string.token_revoke_superseded,
        )
        ChoiceDialog.show(this, getString(R.string.token_revoke_why), reasons.map { (_, label) -> getText(label) }) {
            confirmRevokeKey(reasons[it].first)
        }
    }

    /** Spell out what revoking for this reason means before asking for the PIN. */
    private fun confirmRevokeKey(why: CertEdit.Reason) {
        val effect = when (why) {
            CertEdit.Reason.COMPROMISED -> R.string.token_revoke_effect_compromised
            CertEdit.Reason.RETIRED -> R.string.token_revoke_effect_retired
            CertEdit.Reason.SUPERSEDED -> R.string.token_revoke_effect_superseded
        }
        // Only a compromised key adds the token_revoke_again paragraph and, after success, the
        // invitation to make a new key.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.token_revoke_ask))
            .setMessage(getString(effect) + "\n\n" + getString(R.string.token_revoke_means) +
                if (why == CertEdit.Reason.COMPROMISED) "\n\n" + getString(R.string.token_revoke_again) else "")
            .setPositiveButton(R.string.token_revoke_do) { _, _ ->
                armEdit(R.string.token_revoked, getString(R.string.pin_for_revoke_key), then = if (why == CertEdit.Reason.COMPROMISED) ::inviteToStepOne else null) { ring, signer -> CertEdit.revokeKey(ring, why, signer) }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** After a compromised key is revoked, offer to make a new one. */
    private fun inviteToStepOne() {
        // Runs as the then of the revoke edit, after report has said it succeeded.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.token_revoked))
            .setMessage(getString(R.string.token_revoke_again))
            .setPositiveButton(R.string.home_step_key) { _, _ -> startActivity(android.content.Intent(this, QrKeyActivity::class.java)) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Return the card to its factory state. */
    private fun confirmWipe() {
        // Wiping resets the card without checking a PIN; its staged action carries a blank code.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.token_wipe_ask))
            .setMessage(getString(R.string.token_wipe_means))
            .setPositiveButton(R.string.token_wipe_do) { _, _ ->
                Journal.asked(R.string.journal_card_wipe)
                /** The card last read; a different card presented is refused. */
                val expected = cache.list().firstOrNull()?.id
                // The blank code is not cached and the certificate is not reloaded; after the
                // reset, PinCache.forget drops the held PIN.
                pending = PinAction(R.string.token_wiped, "", changesCertificate = false, then = null) { card ->
                    val tapped = runCatching { card.applicationIdentifier()?.hex }.getOrNull()
                    if (expected != null && !expected.equals(tapped, ignoreCase = true)) error(getString(R.string.property_other_card))
                    card.factoryReset()
                    PinCache.forget()
                }
                askForCard()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Data objects are read as UTF-8 text with the surrounding whitespace trimmed.
     */
    private fun text(bytes: ByteArray): String = String(bytes, Charsets.UTF_8).trim()

    /** Null when the card can't give this; a lost card still fails the whole read. */
    private fun <T> readOrNull(block: () -> T): T? =
        runCatching(block).getOrElse { if (it is IOException) throw it; null }

    /**
     * A newline used as a spacer between the mine box and the fiche.
     */
    private fun blankLine(): TextView = TextView(this).apply { text = "\n" }

    companion object {
        /**
         * The request code matched in onActivityResult.
         */
        private const val PICK_IMAGE = 1
    }
}
