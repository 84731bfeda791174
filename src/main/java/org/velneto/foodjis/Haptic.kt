package org.velneto.foodjis

import android.app.Activity
import android.os.Build
import android.view.HapticFeedbackConstants

/** The touch the phone gives back when a card has done its part. */
object Haptic {

    /** A short confirming buzz; it follows the user's touch-feedback setting. */
    fun done(activity: Activity) {
        activity.window.decorView.performHapticFeedback(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM
            else HapticFeedbackConstants.LONG_PRESS,
        )
    }
}
