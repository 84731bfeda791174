package org.velneto.foodjis

import android.app.Activity
import android.graphics.Insets
import android.os.Build
import android.view.View
import android.view.WindowInsets

/**
 * Keeps every page clear of the system bars, the cutout and the keyboard, now that the window is
 * drawn edge to edge, and keeps its column no wider than [R.dimen.page_column_max] on wide
 * screens.
 */
object Edges {

    /** Fits the activity's content; called again on the same activity, it changes nothing. */
    fun fit(activity: Activity) {
        // A dialog-like window sits inside the bars already.
        if (activity.window.isFloating) return
        val content = activity.findViewById<View>(android.R.id.content) ?: return
        if (content.getTag(R.dimen.page_column_max) != null) return
        // The padding the page had before any inset, added to on each pass.
        val base = intArrayOf(content.paddingLeft, content.paddingTop, content.paddingRight, content.paddingBottom)
        content.setTag(R.dimen.page_column_max, base)
        val column = activity.resources.getDimensionPixelSize(R.dimen.page_column_max)

        content.setOnApplyWindowInsetsListener { view, insets ->
            val bars = sides(insets)
            // The action bar, when shown, already stands below the status bar.
            val top = if (activity.actionBar?.isShowing == true) 0 else bars.top
            val room = view.width - bars.left - bars.right - base[0] - base[2]
            val side = if (view.width > 0 && room > column) (room - column) / 2 else 0
            view.setPadding(base[0] + bars.left + side, base[1] + top,
                base[2] + bars.right + side, base[3] + bars.bottom)
            insets
        }
        // The column's side room depends on the width, known only once laid out.
        content.addOnLayoutChangeListener { view, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft) view.post { view.requestApplyInsets() }
        }
        content.requestApplyInsets()
    }

    /** The insets of the bars, the cutout and the keyboard. */
    private fun sides(insets: WindowInsets): Insets =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout() or WindowInsets.Type.ime())
        else @Suppress("DEPRECATION") Insets.of(insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
            insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
}
