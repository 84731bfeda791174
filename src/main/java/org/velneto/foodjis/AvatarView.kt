package org.velneto.foodjis

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.velneto.foodjis.pgpid.Avatar

/**
 * A key's avatar in a rounded frame, or a placeholder glyph when it has none.
 *
 * With [onPress] the frame gets a border and a caption beneath that offers to change the image; with
 * [blockedBecause] as well, the whole dims and a tap shows that reason instead.
 */
object AvatarView {

    fun of(
        context: Context,
        ring: PGPPublicKeyRing?,
        side: Int = 160,
        onPress: (() -> Unit)? = null,
        blockedBecause: String? = null,
    ): View {
        // A blocked avatar takes the muted ink for both its border and its caption.
        val ink = if (blockedBecause == null) R.color.brand_secondary else R.color.base_content_muted
        // The side is in density-independent units. For example, 160 at density 2.0 gives 320 px.
        val px = (side * context.resources.displayMetrics.density).toInt()

        // Any empty step falls through to the placeholder glyph: no ring, no image in it, bytes
        // that decode to null, or a decoder that throws.
        val inner: View = ring?.let(Avatar::of)
            ?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size) }.getOrNull() }
            ?.let { bmp ->
                ImageView(context).apply {
                    setImageBitmap(bmp)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }
            } ?: TextView(context).apply {
            // No image, or one that would not decode: a faint placeholder glyph.
            text = "👤"
            // The glyph grows with the side. A side of 160 gives 56.
            textSize = side * 0.35f
            alpha = 0.3f
            gravity = Gravity.CENTER
        }

        val dp = context.resources.displayMetrics.density

        // The frame, bordered in the ink when it can be pressed.
        val frame = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(px, px)
            background = GradientDrawable().apply {
                cornerRadius = resources.getDimension(R.dimen.radius_box)
                setColor(context.getColor(R.color.base_300))
                if (onPress != null) setStroke((2 * dp).toInt(), context.getColor(ink))
            }
            addView(inner, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            if (onPress != null) {
                // Press feedback and a spoken label are added only when a tap does something.
                foreground = pressable(context)
                contentDescription = context.getString(R.string.property_image_change)
            }
        }
        if (onPress == null) {
            // Not pressable: the frame comes back alone, with its params replaced to add the
            // bottom margin.
            return frame.apply {
                layoutParams = LinearLayout.LayoutParams(px, px).apply { bottomMargin = (12 * dp).toInt() }
            }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = (12 * dp).toInt() }
            isClickable = true
            // The listener sits on the wrapper, so a tap on the caption counts too. While blocked,
            // onPress is never called and the reason is shown instead.
            setOnClickListener { if (blockedBecause != null) Toast.makeText(context, blockedBecause, Toast.LENGTH_LONG).show() else onPress() }
            // A blocked avatar dims as a whole.
            if (blockedBecause != null) alpha = 0.6f
            addView(frame)
            // The caption beneath, naming the action.
            addView(
                TextView(context).apply {
                    text = "✎  ${context.getString(R.string.property_image_change)}"
                    textSize = 12f
                    gravity = Gravity.CENTER
                    setTextColor(context.getColor(ink))
                    setPadding(0, (4 * dp).toInt(), 0, 0)
                    // The caption is exactly as wide as the frame, so its centred text sits right
                    // under it.
                    layoutParams = LinearLayout.LayoutParams(px, LinearLayout.LayoutParams.WRAP_CONTENT)
                },
            )
        }
    }

    /** The theme's standard press feedback. */
    private fun pressable(context: Context): Drawable? {
        val out = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, out, true)
        return context.getDrawable(out.resourceId)
    }
}
