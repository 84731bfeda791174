package org.velneto.foodjis

import android.app.AlertDialog
import android.content.Context

/** A short list to pick one item from. */
object ChoiceDialog {

    /**
     * Shows [options], styled text kept. A tap calls [onPick] with the item's position in
     * [options] and closes the list; leaving it any other way picks nothing.
     */
    fun show(context: Context, title: CharSequence, options: List<CharSequence>, onPick: (Int) -> Unit): AlertDialog =
        AlertDialog.Builder(context)
            .setTitle(title)
            .setItems(options.toTypedArray()) { dialog, which ->
                dialog.dismiss()
                onPick(which)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
}
