package org.velneto.foodjis

import android.content.Context
import org.velneto.foodjis.pgpid.AutoExpire
import org.velneto.foodjis.pgpid.Keep

/**
 * How the two kinds of certification lifetime read in the UI.
 *
 *   Keep        how long a certification is kept.
 *
 *   AutoExpire  a number of years, shown through a plural resource.
 */
object KeepWords {

    /**
     * A span of time in the units people think in.
     */
    fun keep(context: Context, keep: Keep): String = context.getString(when (keep) {
        // This when has no else branch, so a new Keep value will not compile until it gets a
        // string here.
        Keep.DAY -> R.string.keep_day
        Keep.WEEK -> R.string.keep_week
        Keep.MONTH -> R.string.keep_month
        Keep.THREE_MONTHS -> R.string.keep_three_months
        Keep.YEAR -> R.string.keep_year
        Keep.FOREVER -> R.string.keep_forever
    })

    /**
     * The autoexpire as a count of years, with the count passed in as well.
     */
    fun autoExpire(context: Context, autoExpire: AutoExpire): String =
        context.resources.getQuantityString(
            R.plurals.conf_autoexpire_years,
            autoExpire.years,
            autoExpire.years
        )
}
