package org.velneto.foodjis

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.TextView

/**
 * A single line of status in a rounded box that slides in from above. A pending line breathes (opacity only).
 */
class StatusLine(
    context: Context,
) : TextView(context) {
    /** Background and text colours of a status. */
    enum class Tone(
        val ground: Int,
        val ink: Int,
    ) {
        /** A plain fact mid-flow; neither an alarm nor news. */
        CALM(R.color.base_200, R.color.base_content_muted),

        /** The person needs to act. */
        ASK(R.color.brand_secondary, R.color.base_100),

        /** A finished, good result. */
        DONE(R.color.verdict_certified, R.color.verdict_certified_ink),

        /** A refusal or failure. */
        REFUSED(R.color.error, R.color.verdict_broken_ink),
    }

    /** Text size and padding (12 dp across, 10 dp down). */
    init {
        textSize = 17f
        // dp to pixels: at density 2.0 this gives 24 px across and 20 px down.
        val pad = (12 * resources.displayMetrics.density).toInt()
        val vpad = (10 * resources.displayMetrics.density).toInt()
        setPadding(pad, vpad, pad, vpad)
    }

    private var tone: Tone? = null
    private var pulse: ObjectAnimator? = null

    /**
     * Say [said] in [how]. The same words, tone and pulsing already present are a no-op; new words fade in from
     * above; [pulsing] makes the line breathe once the fade-in has ended.
     */
    fun say(
        said: String,
        how: Tone,
        pulsing: Boolean = false,
    ) {
        // pulse is only set after the fade-in ends, so "pulsing" here means the breathing has
        // already started.
        if (text == said && tone == how && pulsing == (pulse != null)) return
        // Any old breathing stops before new words fade in, so it does not keep driving alpha.
        pulse?.cancel()
        pulse = null
        tone = how
        text = said
        setTextColor(context.getColor(how.ink))
        background =
            GradientDrawable().apply {
                cornerRadius = resources.getDimension(R.dimen.radius_box)
                setColor(context.getColor(how.ground))
            }
        // Starts fully transparent and 8 dp above its place, then fades in and slides down over
        // 250 ms.
        alpha = 0f
        translationY = -8 * resources.displayMetrics.density
        val line = this
        animate().alpha(1f).translationY(0f).setDuration(250).withEndAction {
            // Start breathing only once the new words have settled, so the fade-in is never fought by the pulse.
            if (pulsing && pulse == null && line.text == said) {
                pulse =
                    ObjectAnimator.ofFloat(line, "alpha", 1f, 0.45f).apply {
                        duration = 550
                        repeatMode = ValueAnimator.REVERSE
                        repeatCount = ValueAnimator.INFINITE
                        start()
                    }
            }
        }.start()
    }
}
