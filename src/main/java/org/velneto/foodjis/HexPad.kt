/*
 * Builds a hexadecimal keypad view: four rows of four equal-width keys stacked vertically, then
 * one full-width erase key beneath. Every key comes from ofKey; digit keys pass their character to
 * onType and the erase key calls onBack, so the caller keeps all typed state.
 */
package org.velneto.foodjis

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Le mini-clavier hexadécimal : 16 touches en grille 4×4, et sous elles
 * une touche d'effacement.
 */
object HexPad {
  private const val KEY_DP = 48
  /**
   * Each string is one row, and its characters become both labels and the Char sent to onType, so
   * "89AB" yields keys 8, 9, A, B with uppercase letters.
   */
  private val ROWS = listOf("0123", "4567", "89AB", "CDEF")
  const val BACK = "⌫"

  private fun ofKey(context: Context, label: String, press: () -> Unit): TextView =
    TextView(context).apply {
      text = label
      textSize = 20f
      gravity = Gravity.CENTER
      minHeight = Buttons.dp(context, KEY_DP)
      setTextColor(context.getColor(R.color.base_content))
      isClickable = true
      isFocusable = true
      setBackgroundResource(FicheView.selectableBackground(context))
      setOnClickListener { press() }
    }

  fun of(context: Context, onType: (Char) -> Unit, onBack: () -> Unit): View = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    ROWS.forEach { row ->
      addView(
        LinearLayout(context).apply {
          orientation = LinearLayout.HORIZONTAL
          // Width 0 with weight 1 splits each row evenly among its four keys.
          row.forEach { hex ->
            addView(
              ofKey(context, hex.toString()) { onType(hex) },
              LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
          }
        },
        LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT,
        ),
      )
    }
    // Added after the row loop so the erase key sits below the grid.
    addView(
      ofKey(context, BACK) { onBack() },
      LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
      ),
    )
  }
}
