package org.velneto.foodjis

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Build
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Menu
import android.view.MenuItem

/**
 * The chrome that is the same on every screen that has a menu.
 *
 * Each screen's own entry is hidden, everything else is rendered and
 * dispatched here.
 */
object Menus {

    /**
     * Only select maps these ids back, so each must be unique among the menu's items and be
     * matched there.
     */
    private const val HOME = 28689
    private const val CONTACTS = 28690
    private const val TOKEN = 28691
    private const val CONF = 28692
    private const val JOURNAL = 28694
    private const val PGP = 28695

    /** Group for the lesser items, kept apart from the main ones. */
    private const val TOOLS = Menu.FIRST

    /**
     * Adds every destination except the current screen, main entries first,
     * then the lesser ones in their own group.
     */
    fun build(activity: Activity, menu: Menu) {
        // The comparison is by exact class, so a subclass of a listed screen does not count as
        // being there.
        val here = activity.javaClass

        // Group dividers are only available from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            menu.setGroupDividerEnabled(true)

        // Main entries.
        add(here, activity, menu, HOME, R.string.home_title, HomeActivity::class.java)
        // Every item is added with order 0, so the order of these calls is the order shown.
        add(here, activity, menu, TOKEN, R.string.token_title, TokenActivity::class.java)
        add(here, activity, menu, CONTACTS, R.string.contacts_title, CertsActivity::class.java)
        add(here, activity, menu, CONF, R.string.conf_title, ConfActivity::class.java)

        // Lesser entries, in group [TOOLS].
        add(here, activity, menu, PGP, R.string.pgp_title, PgpActivity::class.java, true)
        add(here, activity, menu, JOURNAL, R.string.journal_title, JournalActivity::class.java, true)
    }

    /**
     * @param lesser draws the entry smaller and muted, and puts it in group
     *               [TOOLS] instead of [Menu.NONE].
     */
    private fun add(
        here: Class<out Activity>,
        activity: Activity,
        menu: Menu,
        id: Int,
        label: Int,
        screen: Class<out Activity>,
        lesser: Boolean = false
    ) {
        // The current screen is left out of its own menu.
        if (screen == here) return

        val word = activity.getString(label)
        // The title is a bullet followed by two spaces, so the word starts at index 3.
        val title = SpannableString("•  $word").apply {
            // Only index 0, the bullet, takes brand_secondary.
            setSpan(ForegroundColorSpan(activity.getColor(R.color.brand_secondary)), 0, 1, 0)
            if (lesser) {
                // The whole lesser title, bullet included, is drawn at 88% size.
                setSpan(RelativeSizeSpan(0.88f), 0, length, 0)
                // The muted colour starts at 3 so the bullet keeps brand_secondary.
                setSpan(ForegroundColorSpan(activity.getColor(R.color.base_content_muted)), 3, length, 0)
            }
        }

        // SHOW_AS_ACTION_NEVER keeps every entry in the overflow, off the action bar.
        menu.add(if (lesser) TOOLS else Menu.NONE, id, 0, title)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    /**
     * @return true if the item is one of ours and was handled
     */
    fun select(activity: Activity, item: MenuItem): Boolean {
        // An unknown id returns false so the activity can handle its own items.
        val screen = when (item.itemId) {
            HOME -> HomeActivity::class.java
            CONTACTS -> CertsActivity::class.java
            TOKEN -> TokenActivity::class.java
            CONF -> ConfActivity::class.java
            JOURNAL -> JournalActivity::class.java
            PGP -> PgpActivity::class.java
            else -> return false
        }

        go(activity, screen)
        return true
    }

    /**
     * @param direction which way the horizontal move was going, positive for
     *                  forward. 0 to derive it from the positions in Swipes.ROW.
     * @param downwards slide vertically regardless of where the screens are.
     */
    fun go(activity: Activity, target: Class<out Activity>, direction: Int = 0, downwards: Boolean = false) {
        // Nothing to do when already there.
        if (target == activity.javaClass) return

        // indexOf gives -1 for a screen that is not in ROW.
        val from = Swipes.ROW.indexOf(activity.javaClass)
        val to = Swipes.ROW.indexOf(target)

        // Slide vertically when asked to, or when both ends are in the column.
        val slideVertical = downwards ||
                (Swipes.COLUMN.contains(activity.javaClass) && Swipes.COLUMN.contains(target))

        val forward = when {
            // An explicit direction wins over the positions in ROW.
            direction != 0 -> direction > 0
            to < 0 || from < 0 -> true            // off the row, assume forward
            else -> to > from
        }

        val anim = when {
            // A vertical slide overrides the left or right direction.
            slideVertical -> R.anim.slide_in_up to R.anim.slide_out_up
            forward -> R.anim.slide_in_right to R.anim.slide_out_left
            else -> R.anim.slide_in_left to R.anim.slide_out_right
        }

        val options = ActivityOptions.makeCustomAnimation(activity, anim.first, anim.second)
        // REORDER_TO_FRONT brings an existing instance of the target forward instead of stacking a
        // new one.
        activity.startActivity(
            Intent(activity, target).addFlags(
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            ),
            options.toBundle()
        )
    }
}
