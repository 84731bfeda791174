package org.velneto.foodjis

import android.app.ActionBar
import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.abs

/**
 * The map of the screens and the gestures that move along it.
 *
 * The main screens sit side by side in [ROW] and are walked with horizontal swipes. Under them
 * hangs [COLUMN], reached through the footer door or a push up at the bottom of a page. Any page
 * is left by pulling it down from its top.
 */
object Swipes {

    /** The main screens, left to right, in the order of the main menu. */
    val ROW: List<Class<out Activity>> =
        listOf(HomeActivity::class.java, TokenActivity::class.java, CertsActivity::class.java)

    /** The pages under the row, top to bottom: settings, then about, then the news. */
    val COLUMN: List<Class<out Activity>> =
        listOf(ConfActivity::class.java, AboutActivity::class.java, ChangelogActivity::class.java)

    /** Travel in dp past which a drag is taken as a swipe. */
    private const val DRAG_DP = 72

    /** Travel in dp a quick flick needs to count. */
    private const val FLICK_DP = 24

    /** A swipe counts only when its main direction is this many times the other one. */
    private const val DOMINANCE = 2f

    /**
     * Tells swipes from taps and scrolls. Every touch of the window is [feed] to it before the
     * views see it; once it has taken a gesture, the views get a cancel and nothing more of it.
     *
     * An action left null is a direction that is not armed. Each action returns true when it did
     * something; one that returns false leaves the gesture to the views.
     */
    class Watcher internal constructor(
        private val activity: Activity,
        /** A swipe towards the left. */
        private val toLeft: (() -> Boolean)?,
        /** A swipe towards the right. */
        private val toRight: (() -> Boolean)?,
        private val atTop: () -> Boolean,
        /** A pull down, armed only when [atTop] held as the finger went down. */
        private val pulled: (() -> Boolean)?,
        private val atBottom: () -> Boolean,
        /** A push up, armed only when [atBottom] held as the finger went down. */
        private val pushed: (() -> Boolean)?,
    ) {
        private val density = activity.resources.displayMetrics.density
        private val config = ViewConfiguration.get(activity)
        private var tracker: VelocityTracker? = null
        private var startX = 0f
        private var startY = 0f
        private var topAtStart = false
        private var bottomAtStart = false
        /** The action of the gesture taken, run when the finger lifts. */
        private var taken: (() -> Boolean)? = null
        /** Set for a gesture that can no longer become a swipe (a second finger). */
        private var dropped = false

        /** @return true when the event belongs to a swipe and must not reach the views. */
        fun feed(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    reset()
                    startX = event.rawX; startY = event.rawY
                    // The page may not be built yet; a predicate that fails counts as false.
                    topAtStart = runCatching(atTop).getOrDefault(false)
                    bottomAtStart = runCatching(atBottom).getOrDefault(false)
                    tracker = VelocityTracker.obtain().also { it.addMovement(event) }
                    // The finger going down is never taken: a tap must still reach the views.
                    return false
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    if (taken == null) dropped = true
                    return taken != null
                }
                MotionEvent.ACTION_MOVE -> {
                    if (taken != null) return true
                    if (dropped) return false
                    tracker?.addMovement(event)
                    val action = along(event.rawX - startX, event.rawY - startY, DRAG_DP) ?: return false
                    taken = action
                    cancelViews(event)
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    tracker?.addMovement(event)
                    val action = taken ?: if (dropped) null else flick(event)
                    val wasTaken = taken != null
                    reset()
                    if (action == null) return false
                    // A flick that had not been taken yet must still take the lift from the views.
                    if (!wasTaken) cancelViews(event)
                    action()
                    return true
                }
                MotionEvent.ACTION_CANCEL -> {
                    val wasTaken = taken != null
                    reset()
                    return wasTaken
                }
            }
            return taken != null
        }

        /** The action of a quick flick that ends with [event], or null if it is none. */
        private fun flick(event: MotionEvent): (() -> Boolean)? {
            val t = tracker ?: return null
            t.computeCurrentVelocity(1000)
            val fast = config.scaledMinimumFlingVelocity * 4
            val dx = event.rawX - startX
            val dy = event.rawY - startY
            val quick = if (abs(dx) > abs(dy)) abs(t.xVelocity) >= fast else abs(t.yVelocity) >= fast
            return if (quick) along(dx, dy, FLICK_DP) else null
        }

        /** The armed action a travel of ([dx], [dy]) px goes along, once it passes [minDp]. */
        private fun along(dx: Float, dy: Float, minDp: Int): (() -> Boolean)? {
            val min = minDp * density
            return when {
                abs(dx) >= min && abs(dx) > DOMINANCE * abs(dy) -> if (dx < 0) toLeft else toRight
                abs(dy) >= min && abs(dy) > DOMINANCE * abs(dx) ->
                    if (dy > 0) pulled.takeIf { topAtStart } else pushed.takeIf { bottomAtStart }
                else -> null
            }
        }

        /** Lets the views drop any press or scroll they had begun. */
        private fun cancelViews(event: MotionEvent) {
            val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
            activity.window.superDispatchTouchEvent(cancel)
            cancel.recycle()
        }

        private fun reset() {
            tracker?.recycle(); tracker = null
            taken = null; dropped = false
        }
    }

    /** A leaf page: pulling down from its top leaves it. */
    fun pullDown(activity: Activity, atTop: () -> Boolean): Watcher =
        Watcher(activity, null, null, atTop, { leave(activity) }, { false }, null)

    /**
     * A page of the column: pulling down from its top leaves it, pushing up from its bottom goes
     * to the page below.
     */
    fun descending(activity: Activity, atTop: () -> Boolean, atBottom: () -> Boolean): Watcher =
        Watcher(activity, null, null, atTop, { leave(activity) }, atBottom, { down(activity) })

    /**
     * A page that is walked sideways. A swipe towards the left goes [forward], towards the right
     * [backward]; a pull down from the top runs [down], a push up from the bottom [up].
     */
    fun horizontal(
        activity: Activity,
        forward: () -> Boolean,
        backward: () -> Boolean,
        atTop: () -> Boolean = { nothingAbove(activity) },
        down: () -> Boolean = { leave(activity) },
        atBottom: () -> Boolean = { false },
        up: () -> Boolean = { false },
    ): Watcher = Watcher(activity, forward, backward, atTop, down, atBottom, up)

    /**
     * Shows the screen's title in the action bar, between arrows to its neighbours in [ROW]
     * where it has any. Off the row the plain title stays.
     */
    fun hint(activity: Activity) {
        val at = ROW.indexOf(activity.javaClass)
        if (at < 0) return
        bar(activity, activity.title ?: "",
            if (at > 0) ({ step(activity, -1) }) else null,
            if (at < ROW.size - 1) ({ step(activity, +1) }) else null)
    }

    /** Shows [title] in the action bar as ‹ title ›; the arrows call [previous] and [next]. */
    fun hint(activity: Activity, title: CharSequence, previous: () -> Boolean, next: () -> Boolean) =
        bar(activity, title, previous, next)

    /** The title bar, built once per screen and then only updated, so every resume can call it. */
    private fun bar(activity: Activity, title: CharSequence, previous: (() -> Boolean)?, next: (() -> Boolean)?) {
        val bar = activity.actionBar ?: return
        val view = bar.customView?.takeIf { it.tag == Swipes } as? LinearLayout
            ?: LinearLayout(activity).apply {
                tag = Swipes
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(arrow(activity, "‹"))
                addView(TextView(activity).apply {
                    // The bar's own title look: light text on the dark bar.
                    setTextAppearance(R.style.Theme_Foodjis_ActionBar_Title)
                    setSingleLine(true)
                    ellipsize = android.text.TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(arrow(activity, "›"))
                bar.setCustomView(this, ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        (view.getChildAt(1) as TextView).text = title
        listOf(view.getChildAt(0) to previous, view.getChildAt(2) to next).forEach { (arrow, act) ->
            // A missing neighbour keeps its room, so the title does not jump between screens.
            arrow.visibility = if (act != null) View.VISIBLE else View.INVISIBLE
            if (act != null) arrow.setOnClickListener { act() } else arrow.setOnClickListener(null)
        }
        bar.setDisplayShowTitleEnabled(false)
        bar.setDisplayShowCustomEnabled(true)
    }

    private fun arrow(activity: Activity, glyph: String): TextView = TextView(activity).apply {
        text = glyph
        textSize = 22f
        setTextColor(activity.getColor(R.color.primary_content))
        val pad = Buttons.dp(activity, 12)
        setPadding(pad, 0, pad, 0)
        isClickable = true
        setBackgroundResource(FicheView.selectableBackground(activity))
    }

    /**
     * Moves [by] places along [ROW], without wrapping.
     *
     * @return false when this screen is off the row or there is no screen that far.
     */
    fun step(activity: Activity, by: Int): Boolean {
        val at = ROW.indexOf(activity.javaClass)
        if (at < 0) return false
        val to = at + by
        if (to !in ROW.indices) return false
        Menus.go(activity, ROW[to], direction = by)
        return true
    }

    /** True when the page's first vertical scroller rests at its top, or when it has none. */
    fun nothingAbove(activity: Activity): Boolean {
        val root = activity.findViewById<View>(android.R.id.content) ?: return true
        return scroller(root)?.canScrollVertically(-1)?.not() ?: true
    }

    /** The first view, depth first, that scrolls vertically. */
    private fun scroller(view: View): View? {
        if (view is ScrollView || view is AbsListView) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) scroller(view.getChildAt(i))?.let { return it }
        return null
    }

    /** Closes the screen, sliding it down out of sight. */
    fun leave(activity: Activity): Boolean {
        activity.finish()
        activity.overridePendingTransition(0, R.anim.slide_out_down)
        return true
    }

    /**
     * Goes to the screen under this one (see [below]).
     *
     * @return false at the bottom of the column.
     */
    fun down(activity: Activity): Boolean {
        val target = below(activity) ?: return false
        if (target == CertsActivity::class.java) return toContacts(activity)
        Menus.go(activity, target, downwards = true)
        return true
    }

    /**
     * The screen under this one: the next page of [COLUMN], null under its last page; the contacts
     * list under the pages that open from it; the settings under everything else.
     */
    fun below(activity: Activity): Class<out Activity>? {
        val at = COLUMN.indexOf(activity.javaClass)
        return when {
            at >= 0 -> COLUMN.getOrNull(at + 1)
            activity is CertActivity || activity is QrImportActivity -> CertsActivity::class.java
            else -> COLUMN.first()
        }
    }

    /** Returns to an existing contacts list and drops the pages above it. */
    fun toContacts(activity: Activity): Boolean {
        activity.startActivity(
            Intent(activity, CertsActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            ActivityOptions.makeCustomAnimation(activity, R.anim.slide_in_up, R.anim.slide_out_up).toBundle(),
        )
        return true
    }
}
