package org.velneto.foodjis

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Suit les activités affichées. À chaque création, les plus anciennes
 * activités d'une même tâche au-delà de MAX se ferment ; l'accueil n'entre
 * pas dans le compte.
 */
object History : Application.ActivityLifecycleCallbacks {

  const val MAX = 20

  /** L'activité au premier plan (reprise), ou null si aucune. */
  @Volatile
  var front: Activity? = null
    private set

  // LinkedHashSet : ordre d'insertion = MRU (onActivityResumed remonte l'élu).
  private val shown = LinkedHashSet<Activity>()

  override fun onActivityCreated(activity: Activity, state: Bundle?) {
    shown += activity
    trim(activity)
  }

  override fun onActivityPostCreated(activity: Activity, state: Bundle?) {
    // Ajuste les bords de l'activité une fois créée (voir Edges).
    Edges.fit(activity)
  }

  override fun onActivityResumed(activity: Activity) {
    // Re-adding an element already in a LinkedHashSet keeps its old position. Removing it first
    // moves it to the end, the most recent place.
    shown -= activity; shown += activity; front = activity
  }

  /**
   * Clear front only if it still points to this activity, so a resume that came later is not
   * overwritten.
   */
  override fun onActivityPaused(activity: Activity) { if (front === activity) front = null }

  override fun onActivityDestroyed(activity: Activity) { shown -= activity }

  /** Ferme les plus anciennes activités de la tâche de [newest] au-delà de
   *  MAX, sans compter l'accueil ni celles déjà en fin ; [newest] reste. */
  private fun trim(newest: Activity) {
    val keep = shown.filter {
      it.taskId == newest.taskId && it !is HomeActivity && !it.isFinishing
    }
    val excess = keep.size - MAX
    // keep runs from oldest to newest. With 22 counted, excess is 2 and the two oldest are
    // finished, but newest is never finished.
    if (excess > 0) keep.take(excess).forEach { if (it !== newest) it.finish() }
  }

  override fun onActivityStarted(activity: Activity) {}
  override fun onActivityStopped(activity: Activity) {}
  override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
}
