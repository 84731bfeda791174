package org.velneto.foodjis

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A line of secondary text laid out as an alert: a rounded ground and an ink chosen by its [Alert]
 * kind. It starts hidden and shows once [say] or [alert] give it text.
 */
class AlertLine(context: Context) : TextView(context) {
    /** The ground and ink colours of each kind of alert. */
    enum class Alert(val ground: Int, val ink: Int) {
        SUCCESS(R.color.verdict_certified, R.color.verdict_certified_ink),
        INFO(R.color.info, R.color.info_ink),
        WARNING(R.color.verdict_uncertified, R.color.verdict_uncertified_ink),
        ERROR(R.color.error, R.color.verdict_broken_ink),
    }

    init {
        textSize = 14f
        visibility = GONE
        // Styled as an inline warning from the start, so a line shown by say() alone has that
        // look.
        render(Alert.WARNING, inline = true)
    }

    /** Shows the text, or hides the line when there is none. */
    fun say(text: CharSequence?) {
        // A null text becomes empty, so no stale text is left on a hidden line.
        this.text = text ?: ""
        visibility = if (!text.isNullOrEmpty()) VISIBLE else GONE
    }

    /** Restyles the line as a full alert of the given kind and shows the text. */
    fun alert(text: CharSequence, kind: Alert) {
        // Restyling comes first. The chosen kind then stays for later say() calls, since say()
        // never restyles.
        render(kind, inline = false)
        say(text)
    }

    /** Colours and pads the line; inline, it gets tighter padding and a smaller top margin. */
    private fun render(kind: Alert, inline: Boolean) {
        setTextColor(context.getColor(kind.ink))
        background = GradientDrawable().apply {
            cornerRadius = resources.getDimension(R.dimen.radius_box)
            setColor(context.getColor(kind.ground))
        }
        val hPad = Journey.dp(context, if (inline) 8 else 12)
        val vPad = Journey.dp(context, if (inline) 4 else 10)
        setPadding(hPad, vPad, hPad, vPad)
        // Fresh params replace any margins set before. They are built for a LinearLayout parent.
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = Journey.dp(context, if (inline) 4 else 12) }
    }
}
