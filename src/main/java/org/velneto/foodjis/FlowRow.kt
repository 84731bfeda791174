package org.velneto.foodjis

import android.content.Context
import android.view.View
import android.view.ViewGroup

/** Lays its children left to right and starts a new line when the next one does not fit. */
class FlowRow(context: Context) : ViewGroup(context) {

    /** The room between two children, across and down. */
    private val gap = Buttons.dp(context, 4)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val limit = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
        var x = 0; var lineHeight = 0; var height = 0; var widest = 0
        for (child in shown()) {
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            val w = child.measuredWidth
            if (bounded && x > 0 && x + w > limit) {
                height += lineHeight + gap; x = 0; lineHeight = 0
            }
            x += w + gap
            widest = maxOf(widest, x - gap)
            lineHeight = maxOf(lineHeight, child.measuredHeight)
        }
        height += lineHeight
        setMeasuredDimension(
            resolveSize(widest + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val limit = r - l - paddingLeft - paddingRight
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        var x = 0; var y = paddingTop; var lineHeight = 0
        for (child in shown()) {
            val w = child.measuredWidth
            if (x > 0 && x + w > limit) { y += lineHeight + gap; x = 0; lineHeight = 0 }
            val left = if (rtl) r - l - paddingRight - x - w else paddingLeft + x
            child.layout(left, y, left + w, y + child.measuredHeight)
            x += w + gap
            lineHeight = maxOf(lineHeight, child.measuredHeight)
        }
    }

    private fun shown(): List<View> = (0 until childCount).map(::getChildAt).filter { it.visibility != GONE }

    override fun generateDefaultLayoutParams(): LayoutParams =
        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
}
