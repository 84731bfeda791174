package org.velneto.foodjis

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.velneto.foodjis.pgpid.Credit

/**
 * The credit given to someone as a certifier, as a row of choices. Full or marginal credit makes
 * them a root of your web of trust, so it is offered only once you have certified them.
 */
object CreditView {

    /** The choices in the order shown, with their words. */
    private val choices = listOf(
        Credit.NONE to R.string.credit_none,
        Credit.MARGINAL to R.string.credit_marginal,
        Credit.FULL to R.string.credit_full,
        Credit.NEVER to R.string.credit_never,
    )

    /**
     * @param credit the credit given now, shown picked
     * @param locked the certificate is certified, so every credit may be given; otherwise only
     *  those that make no root, though one already given stays shown and can be lowered
     * @param onPick gets a credit other than [credit], picked by the user
     */
    fun of(context: Context, credit: Credit, locked: Boolean, onPick: (Credit) -> Unit): View =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(Prose.heading(context, context.getString(R.string.credit_title)))
            addView(FlowRow(context).apply {
                setPadding(0, Buttons.dp(context, 6), 0, Buttons.dp(context, 2))
                choices.forEach { (choice, word) ->
                    val open = locked || !choice.isRoot || choice == credit
                    addView(chip(context, context.getString(word), choice == credit, open) {
                        // A click on the credit already given changes nothing.
                        if (choice != credit) onPick(choice)
                    })
                }
            })
            if (credit == Credit.NEVER) addView(Prose.note(context, context.getString(R.string.credit_never_note)))
            if (!locked) addView(Prose.note(context, context.getString(R.string.credit_needs_certified)))
        }

    /** One choice: filled when [picked], dimmed and still when not [open]. */
    private fun chip(context: Context, said: String, picked: Boolean, open: Boolean, onClick: () -> Unit) =
        TextView(context).apply {
            text = if (picked) "✓ $said" else said
            textSize = 14f
            setTextColor(context.getColor(if (picked) R.color.primary_content else R.color.base_content))
            background = GradientDrawable().apply {
                cornerRadius = context.resources.getDimension(R.dimen.radius_selector)
                setColor(context.getColor(if (picked) R.color.brand_primary else R.color.base_200))
            }
            val h = Buttons.dp(context, 12)
            val v = Buttons.dp(context, 6)
            setPadding(h, v, h, v)
            if (open) {
                isClickable = true
                setOnClickListener { onClick() }
            } else alpha = 0.4f
        }
}
