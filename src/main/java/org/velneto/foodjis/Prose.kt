package org.velneto.foodjis

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView

/**
 * Text views for the running prose of a screen: headings, values and notes.
 */
object Prose {
    /** The subject a block of values follows. */
    fun heading(context: Context, said: String): TextView = TextView(context).apply {
        text = said
        textSize = 17f
        // Keeps the current typeface family and makes it bold.
        setTypeface(typeface, Typeface.BOLD)
        // 16dp of space above the heading.
        val gap = (16 * resources.displayMetrics.density).toInt()
        // At density 2.0 the gap is 32 pixels, above only.
        setPadding(0, gap, 0, 0)
    }

    /** A value, in monospace. */
    fun value(context: Context, said: String): TextView = TextView(context).apply {
        text = said
        textSize = 15f
        typeface = Typeface.MONOSPACE
    }

    /** Something said about a value rather than the value itself. */
    fun note(context: Context, said: String): TextView = TextView(context).apply {
        text = said
        textSize = 13f
        // A muted colour sets notes apart from values.
        setTextColor(context.getColor(R.color.base_content_muted))
    }
}
