package org.velneto.foodjis

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Visual building blocks for the stepped journeys.
 */
object Journey {

    /**
     * The stepper itself: a row of numbered circles with a caption under each.
     *
     *   done    brand_primary circle, caption muted
     *   active  brand_secondary circle, caption readable and bold
     *   ahead   base_300 circle, muted number, caption muted
     *
     * A completed step is clickable and sends the user back to redo it.
     * Steps not yet reached are not links. When the whole journey is over,
     * no step is clickable.
     *
     * @param container  LinearLayout laying out the steps
     * @param labels     one caption resource per step, numbered from 1
     * @param current    index of the step being worked on
     * @param over       the journey is complete, every step draws as done
     * @param onPick     called with the index of a step the user wants to redo
     */
    fun strip(
        container: LinearLayout,
        labels: List<Int>,
        current: Int,
        over: Boolean,
        onPick: (Int) -> Unit
    ) {
        val ctx = container.context
        // The strip may be drawn again for a new step, so old cells are cleared first or the row
        // would repeat them.
        container.removeAllViews()

        labels.forEachIndexed { i, labelRes ->
            val done = over || i < current
            val active = !over && i == current
            val reachable = !over && i <= current

            // Active and done never hold together, because active needs i == current and done
            // needs i < current or over.
            val (circle, fg) = when {
                active -> R.color.brand_secondary to R.color.base_100
                done -> R.color.brand_primary to R.color.primary_content
                else -> R.color.base_300 to R.color.base_content_muted
            }

            val cell = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                // Zero width with weight 1 gives every step an equal share of the row, so four
                // labels each get a quarter.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }

            val dot = TextView(ctx).apply {
                // Indices start at 0 but the circles count from 1, so step 0 shows "1".
                text = (i + 1).toString()
                gravity = Gravity.CENTER
                textSize = 14f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ctx.getColor(fg))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(ctx.getColor(circle))
                }
                // Equal width and height are what make the oval a circle.
                layoutParams = LinearLayout.LayoutParams(dp(ctx, 30), dp(ctx, 30))
            }
            cell.addView(dot)

            cell.addView(TextView(ctx).apply {
                setText(labelRes)
                textSize = 12f
                gravity = Gravity.CENTER
                setTextColor(ctx.getColor(if (active) R.color.base_content else R.color.base_content_muted))
                if (active) setTypeface(typeface, Typeface.BOLD)
            })

            // Outside an over journey this reduces to i < current, so only completed steps can be
            // picked and the current one cannot.
            if (reachable && !active) {
                cell.isClickable = true
                cell.setOnClickListener { onPick(i) }
            }

            container.addView(cell)
        }
    }

    /**
     * A centred, bold, brand-primary section heading for inside a journey.
     */
    fun heading(context: Context, text: Int) = TextView(context).apply {
        setText(text)
        textSize = 19f
        gravity = Gravity.CENTER
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.brand_primary))
        setPadding(0, dp(context, 4), 0, dp(context, 12))
    }

    /**
     * A quiet rounded panel for things to show.
     */
    fun box(context: Context, text: CharSequence) = TextView(context).apply {
        this.text = text
        textSize = 15f
        setTextColor(context.getColor(R.color.base_content))
        val p = dp(context, 12)
        setPadding(p, p, p, p)
        background = GradientDrawable().apply {
            cornerRadius = context.resources.getDimension(R.dimen.radius_box)
            setColor(context.getColor(R.color.base_200))
        }
    }

    /**
     * Explanatory text, optionally muted.
     */
    fun paragraph(context: Context, text: CharSequence, muted: Boolean = false) = TextView(context).apply {
        this.text = text
        textSize = 14f
        setTextColor(context.getColor(if (muted) R.color.base_content_muted else R.color.base_content))
        setPadding(0, dp(context, 10), 0, 0)
    }

    /**
     * An alert line showing [text] as the given [kind].
     */
    fun alert(context: Context, text: CharSequence, kind: AlertLine.Alert): AlertLine =
        AlertLine(context).apply { alert(text, kind) }

    /**
     * Raw machine detail.
     *
     * Selectable so it can be copied. Muted and monospace so it is plainly
     * data and not prose.
     */
    fun detail(context: Context, text: String) = TextView(context).apply {
        this.text = text
        textSize = 12f
        typeface = Typeface.MONOSPACE
        setTextColor(context.getColor(R.color.base_content_muted))
        setTextIsSelectable(true)
        setPadding(0, dp(context, 8), 0, 0)
    }

    /**
     * A journey screen's page: the step [strip], then each of [parts] below it with its top
     * margin in dp, padded and scrolling.
     */
    fun page(context: Context, strip: View, vararg parts: Pair<View, Int>): ScrollView {
        val pad = context.resources.getDimensionPixelSize(R.dimen.page_padding)
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(strip)
            parts.forEach { (part, margin) ->
                addView(part, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(context, margin) })
            }
        }
        return ScrollView(context).apply { addView(column) }
    }

    /**
     * Pixels are dp times density, truncated: density 2.0 turns 30 into 60, and 1.33125 turns 30
     * into 39.9375, which becomes 39.
     */
    fun dp(context: Context, v: Int): Int = (v * context.resources.displayMetrics.density).toInt()
}
