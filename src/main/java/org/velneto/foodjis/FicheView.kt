package org.velneto.foodjis

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.CertDisplay

/**
 * Draws a certificate's fiche: the avatar, the name with its verdict, the head rows (EID,
 * fingerprint, validity) and the caller's rows, each [CertDisplay.Row] as a labelled line.
 * Also the small parts other pages share with it: the rule, the quiet action, the press feedback.
 */
object FicheView {

    /** What a tap on a row may do; all null for a fiche that only shows. */
    private class Handlers(
        val onOpen: ((String) -> Unit)? = null,
        val onAct: ((CertDisplay.Action) -> Unit)? = null,
        val onMail: ((String, () -> Unit) -> Unit)? = null,
        /** Why every action is refused for now, or null when they may run. */
        val disabled: String? = null,
    )

    /**
     * @param fiche the certificate shown
     * @param subtitle the rows under the head: certifications, then the details
     * @param editable whether the fiche is the user's own and editable: the head and name rows then
     *  carry their edit actions
     * @param onOpen opens a signer, given its fingerprint or key id
     * @param onAct runs a row's action
     * @param onAvatar lets the avatar be pressed to change it; null leaves it still
     * @param onMail handles a mail link: the address and a way to write to it
     * @param acts buttons shown right under the name
     * @param disabled why the actions are refused for now; they dim and explain instead
     */
    fun build(
        context: Context,
        fiche: Cert,
        subtitle: List<CertDisplay.Row>,
        editable: Boolean,
        onOpen: (String) -> Unit,
        onAct: (CertDisplay.Action) -> Unit,
        onAvatar: (() -> Unit)? = null,
        onMail: (String, () -> Unit) -> Unit,
        acts: View? = null,
        disabled: String? = null,
    ): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        val on = Handlers(onOpen, onAct, onMail, disabled)

        // The avatar keeps its own size and margin, centred over the fiche.
        addView(AvatarView.of(context, fiche.ring, onPress = onAvatar, blockedBecause = disabled).apply {
            (layoutParams as? LinearLayout.LayoutParams)?.gravity = Gravity.CENTER_HORIZONTAL
        })

        // The name, large, with the verdict chip beside it.
        val name = CertDisplay.nameRow(fiche, actions = editable)
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                text = name.value
                textSize = 22f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(context.getColor(R.color.base_content))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(chip(context, CertDisplay.validity(fiche),
                CertDisplay.verdictBackground(fiche), CertDisplay.verdictForeground(fiche)))
        })
        name.action?.let { addView(action(context, it, on)) }

        acts?.let { addView(it) }
        addView(rule(context))
        CertDisplay.head(fiche, actions = editable, lent = Cert.defaultLent).forEach { addView(row(context, it, on)) }
        if (subtitle.isNotEmpty()) addView(rule(context))
        subtitle.forEach { addView(row(context, it, on)) }
    }

    /**
     * A hairline across the page.
     *
     * @param top sits at the top edge of its container, with no margin above
     */
    fun rule(context: Context, top: Boolean = false): View = View(context).apply {
        setBackgroundColor(context.getColor(R.color.base_300))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
            topMargin = if (top) 0 else Buttons.dp(context, 8)
            bottomMargin = Buttons.dp(context, 8)
        }
    }

    /** Rows drawn as in a fiche, for reading only. */
    fun rows(context: Context, rows: List<CertDisplay.Row>): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        rows.forEach { addView(row(context, it, Handlers())) }
    }

    /** The theme's press feedback, as a resource for setBackgroundResource. */
    fun selectableBackground(context: Context): Int {
        val out = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, out, true)
        return out.resourceId
    }

    /** A borderless action in the accent colour, lighter than a button. */
    fun quietAction(context: Context, label: CharSequence, onClick: () -> Unit): View = TextView(context).apply {
        text = label
        textSize = 14f
        setTextColor(context.getColor(R.color.brand_secondary))
        val v = Buttons.dp(context, 8)
        setPadding(0, v, v, v)
        isClickable = true
        setBackgroundResource(selectableBackground(context))
        setOnClickListener { onClick() }
    }

    /** A small rounded label on a coloured ground. */
    private fun chip(context: Context, said: String, ground: Int, ink: Int): TextView = TextView(context).apply {
        text = said
        textSize = 12f
        setTextColor(context.getColor(ink))
        background = GradientDrawable().apply {
            cornerRadius = context.resources.getDimension(R.dimen.radius_selector)
            setColor(context.getColor(ground))
        }
        val h = Buttons.dp(context, 8)
        val v = Buttons.dp(context, 2)
        setPadding(h, v, h, v)
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { marginStart = Buttons.dp(context, 8) }
    }

    /** One row: its caption, then its value line with glyph, badge and action; its folds under it. */
    private fun row(context: Context, row: CertDisplay.Row, on: Handlers): View {
        // A row with nothing but an action (the ADD row) is just that action.
        if (row.label.isEmpty() && row.value.isEmpty() && row.action != null) return action(context, row.action, on)

        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val v = Buttons.dp(context, 4)
            setPadding(0, v, 0, v)
            if (row.boxed) {
                background = GradientDrawable().apply {
                    cornerRadius = context.resources.getDimension(R.dimen.radius_box)
                    setColor(context.getColor(R.color.base_200))
                }
                val p = Buttons.dp(context, 10)
                setPadding(p, p, p, p)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = Buttons.dp(context, 6) }
            }
        }
        if (row.label.isNotEmpty()) box.addView(TextView(context).apply {
            text = row.label
            textSize = 12f
            setTextColor(context.getColor(R.color.base_content_muted))
        })

        val line = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        row.glyph?.let { glyph ->
            line.addView(TextView(context).apply {
                text = glyph
                textSize = 16f
                setPadding(0, 0, Buttons.dp(context, 8), 0)
                // The glyph's own action, such as making an address the primary one.
                row.glyphAction?.let { act ->
                    isClickable = true
                    setBackgroundResource(selectableBackground(context))
                    setOnClickListener { run(context, act, on) }
                }
            })
        }
        val folded = row.folds.isNotEmpty()
        val value = TextView(context).apply {
            text = styled(context, row, folded)
            textSize = 15f
            setTextColor(context.getColor(R.color.base_content))
            if (row.mono) typeface = Typeface.MONOSPACE
            row.ground?.let { setBackgroundColor(context.getColor(it)) }
            row.link?.let { link -> setTextColor(context.getColor(R.color.brand_outbound)); tap(this) { follow(context, link, on) } }
            row.opens?.let { opens -> if (on.onOpen != null) tap(this) { on.onOpen.invoke(opens) } }
        }
        line.addView(value, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (row.badge) line.addView(chip(context, "★", R.color.brand_outbound_light, R.color.brand_outbound))
        box.addView(line)
        row.action?.let { box.addView(action(context, it, on)) }

        if (folded) {
            // The nested rows start hidden; a tap on the parent opens or closes them.
            val folds = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                visibility = View.GONE
                setPadding(Buttons.dp(context, 16), 0, 0, 0)
                row.folds.forEach { addView(row(context, it, on)) }
            }
            box.addView(folds)
            tap(value) {
                folds.visibility = if (folds.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                value.text = styled(context, row, true, open = folds.visibility == View.VISIBLE)
            }
        }
        return box
    }

    /** The value with its ink and italics, and a ▸ or ▾ when it folds rows under it. */
    private fun styled(context: Context, row: CertDisplay.Row, folded: Boolean, open: Boolean = false): CharSequence {
        val mark = if (folded) (if (open) "▾ " else "▸ ") else ""
        val said = SpannableString(mark + row.value)
        val from = mark.length
        row.ink?.let {
            val start = (from + row.inkFrom).coerceAtMost(said.length)
            said.setSpan(ForegroundColorSpan(context.getColor(it)), start, said.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (row.italicFrom >= 0) {
            val start = (from + row.italicFrom).coerceAtMost(said.length)
            said.setSpan(StyleSpan(Typeface.ITALIC), start, said.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return said
    }

    /** An action under a row. Blocked, it is dimmed and a tap explains why instead. */
    private fun action(context: Context, action: CertDisplay.Action, on: Handlers): View =
        quietAction(context, action.label) { run(context, action, on) }.apply {
            if ((action.blockedBecause ?: on.disabled) != null) alpha = 0.5f
        }

    private fun run(context: Context, action: CertDisplay.Action, on: Handlers) {
        val why = action.blockedBecause ?: on.disabled
        if (why != null) Toast.makeText(context, why, Toast.LENGTH_LONG).show()
        else on.onAct?.invoke(action)
    }

    /** Follows a row's link: mail goes through the caller, anything else to the app that opens it. */
    private fun follow(context: Context, link: String, on: Handlers) {
        val uri = Uri.parse(link)
        val open = { intent: Intent ->
            try { context.startActivity(intent) } catch (_: ActivityNotFoundException) {}
        }
        if (uri.scheme.equals("mailto", ignoreCase = true) && on.onMail != null)
            on.onMail.invoke(uri.schemeSpecificPart) { open(Intent(Intent.ACTION_SENDTO, uri)) }
        else open(Intent(Intent.ACTION_VIEW, uri))
    }

    private fun tap(view: View, act: () -> Unit) {
        view.isClickable = true
        view.setBackgroundResource(selectableBackground(view.context))
        view.setOnClickListener { act() }
    }
}
