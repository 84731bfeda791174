/*
 * Keeps a bounded in-memory log of localizable messages. The five tone methods pass to add, which
 * stamps the current time, appends under the Journal lock, drops the oldest lines beyond MAX and
 * then calls watcher. restore appends a line with a stored time and no callback. lines returns a
 * copy, so readers iterate without holding the lock.
 */
package org.velneto.foodjis.pgpid

import android.content.Context
import androidx.annotation.StringRes

/**
 * Im Arbeitsspeicher gehaltenes Logbuch der letzten [MAX] Meldungen.
 */
object Journal {

  /** Art der Meldung. */
  enum class Tone { ASKED, SAID, DONE, WARNED, FAILED }

  data class Line(
    val at: Long,
    val tone: Tone,
    @StringRes val message: Int,
    val args: List<Any>,
  ) {
    /**
     * Formatting happens at display time with the given context, so a mismatch between args and
     * the resource's format string only fails here.
     */
    fun text(context: Context): String = context.getString(message, *args.toTypedArray())
  }

  private val lines = ArrayDeque<Line>()
  private const val MAX = 800

  /** Wird nach jeder neu hinzugefügten Zeile aufgerufen. */
  @Volatile
  var watcher: (() -> Unit)? = null

  fun asked(@StringRes message: Int, vararg args: Any) = add(Tone.ASKED, message, args)
  fun said(@StringRes message: Int, vararg args: Any) = add(Tone.SAID, message, args)
  fun done(@StringRes message: Int, vararg args: Any) = add(Tone.DONE, message, args)
  fun warned(@StringRes message: Int, vararg args: Any) = add(Tone.WARNED, message, args)
  fun failed(@StringRes message: Int, vararg args: Any) = add(Tone.FAILED, message, args)

  /**
   * Setzt eine Zeile mit dem Zeitstempel ein, den sie ursprünglich hatte,
   * ohne [watcher] zu benachrichtigen.
   */
  fun restore(at: Long, tone: Tone, @StringRes message: Int, vararg args: Any) {
    synchronized(this) {
      lines.addLast(Line(at, tone, message, args.toList()))
      while (lines.size > MAX) lines.removeFirst()
    }
  }

  @Synchronized
  fun lines(): List<Line> = lines.toList()

  @Synchronized
  fun clear() {
    lines.clear()
  }

  private fun add(tone: Tone, @StringRes message: Int, args: Array<out Any>) {
    synchronized(this) {
      lines.addLast(Line(System.currentTimeMillis(), tone, message, args.toList()))
      while (lines.size > MAX) lines.removeFirst()
    }
    // Runs after the lock is released, on the thread that added the line.
    watcher?.invoke()
  }
}
