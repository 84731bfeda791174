package org.velneto.foodjis

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

/**
 * The app's buttons, built in code: a rounded, flat face that greys out when disabled, so a
 * button that cannot act now stays in place rather than vanishing.
 */
object Buttons {

    /** Grey ground and ink of a disabled button. */
    private const val OFF_GROUND = 0xFFE5E6E6.toInt()
    private const val OFF_INK = 0xFF9CA3AF.toInt()

    /** The ordinary button: light text on the button ground. */
    fun plain(context: Context, label: CharSequence, onClick: () -> Unit): Button =
        face(context, label, R.color.button_normal, R.color.button_face, 15f, 10, onClick)

    /** A button whose action destroys or withdraws something, in the error colours. */
    fun danger(context: Context, label: CharSequence, onClick: () -> Unit): Button =
        face(context, label, R.color.error_ground, R.color.error_strong, 15f, 10, onClick)

    /** A small button that sits inline in a row of text or beside a field. */
    fun compact(context: Context, label: CharSequence, onClick: () -> Unit): Button =
        face(context, label, R.color.button_normal, R.color.button_face, 13f, 4, onClick).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }

    /**
     * Lays [buttons] side by side in equal widths with a small gap between them. The caller may
     * replace the row's layout params or padding afterwards.
     */
    fun row(context: Context, vararg buttons: View): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(context, 8) }
        buttons.forEachIndexed { i, button ->
            addView(button, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { if (i > 0) marginStart = dp(context, 8) })
        }
    }

    /** [value] density-independent pixels in pixels, truncated. */
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    /**
     * @param ground colour resource of the face
     * @param ink colour resource of the label
     * @param padV vertical padding in dp; the side padding is twice as wide
     */
    private fun face(
        context: Context, label: CharSequence, ground: Int, ink: Int, size: Float, padV: Int,
        onClick: () -> Unit,
    ): Button = Button(context).apply {
        val disabled = intArrayOf(-android.R.attr.state_enabled)
        val shape = GradientDrawable().apply {
            cornerRadius = context.resources.getDimension(R.dimen.radius_field)
            color = ColorStateList(arrayOf(disabled, intArrayOf()), intArrayOf(OFF_GROUND, context.getColor(ground)))
        }
        // The ripple draws the press over the rounded face.
        background = RippleDrawable(ColorStateList.valueOf(0x33000000), shape, null)
        setTextColor(ColorStateList(arrayOf(disabled, intArrayOf()), intArrayOf(OFF_INK, context.getColor(ink))))
        text = label
        textSize = size
        isAllCaps = false
        gravity = Gravity.CENTER
        // Flat: no raised shadow under the face.
        stateListAnimator = null
        minHeight = 0; minimumHeight = 0
        minWidth = 0; minimumWidth = 0
        setPadding(dp(context, 2 * padV), dp(context, padV), dp(context, 2 * padV), dp(context, padV))
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(context, 8) }
        setOnClickListener { onClick() }
    }
}
