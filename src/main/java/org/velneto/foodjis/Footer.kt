package org.velneto.foodjis

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * La porte du bas-de-page : la poignée (⌄ libellé) tout en bas d'une
 * activité, qui mène à la colonne du dessous.
 */
object Footer {

  /**
   * @param label libellé de la poignée. Par défaut : celui de la colonne
   *  sous cette activité.
   * @param act action au toucher. Par défaut : [Swipes.down].
   */
  fun door(
    activity: Activity,
    label: CharSequence = columnLabel(activity),
    act: () -> Boolean = { Swipes.down(activity) },
  ): View {
    // Density converts the dp paddings below to pixels.
    val m = activity.resources.displayMetrics
    return LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
      )
      // Séparateur en tête de la porte.
      addView(FicheView.rule(activity, top = true))
      addView(
        TextView(activity).apply {
          text = "⌄  $label  ⌄"
          textSize = 15f
          gravity = Gravity.CENTER
          setTextColor(activity.getColor(R.color.brand_secondary))
          // At density 3, this gives 6 px above the label and 18 px below it.
          setPadding(0, (2 * m.density).toInt(), 0,
            (6 * m.density).toInt())
          isClickable = true
          setBackgroundResource(FicheView.selectableBackground(activity))
          // The Boolean that act returns is ignored here.
          setOnClickListener { act() }
        },
        LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT,
        ),
      )
    }
  }

  /** Le libellé de la colonne sous cette activité (d'après [Swipes.below]). */
  private fun columnLabel(activity: Activity): CharSequence = when (Swipes.below(activity)) {
    AboutActivity::class.java -> activity.getString(R.string.about_version, "1.3.1")
    ChangelogActivity::class.java -> activity.getString(R.string.about_news)
    else -> activity.getString(R.string.conf_title)
  }

  /** Adosse [door] sous [content] : le corps s'étire, la porte colle au bord bas. */
  fun under(activity: Activity, content: View, door: View = door(activity)): View =
    LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      // A height of 0 with weight 1 lets the body take all the height the door leaves. Because the
      // body is added first, the door sits at the bottom edge.
      addView(content, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f,
      ))
      // The door keeps its own layout params from door(), which are full width and wrap content.
      addView(door)
    }
}
