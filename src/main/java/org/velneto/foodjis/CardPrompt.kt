package org.velneto.foodjis

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import org.velneto.foodjis.pgpid.Glyph

/**
 * The "present your card" prompt, up while an errand waits for the card's tap. The errand itself
 * runs in the activity; the prompt only says where it stands.
 */
object CardPrompt {

    /**
     * Shows the prompt for [errand]. Cancel, back and a touch outside call [onCancel]; closing it
     * with [hide] does not.
     */
    fun show(activity: Activity, errand: CharSequence, onCancel: () -> Unit): AlertDialog =
        AlertDialog.Builder(activity)
            .setTitle("${Glyph.CARD}  ${activity.getString(R.string.card_present_title)}")
            .setMessage("$errand\n\n${activity.getString(R.string.card_keep_on_reader)}")
            .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel() }
            // Back and outside touches cancel; a plain dismiss (hide) reaches no listener.
            .setOnCancelListener { onCancel() }
            .show()

    /** Closes the prompt without cancelling its errand. Nothing happens for none or a closed one. */
    fun hide(prompt: AlertDialog?) {
        if (prompt?.isShowing == true) prompt.dismiss()
    }

    /** Replaces what the prompt says, such as "reading…" or why the card refused. */
    fun say(prompt: AlertDialog?, text: CharSequence) {
        prompt?.setMessage(text)
    }

    /**
     * Turns the prompt to its finished state: [text] says what is left to do (such as taking the
     * card away), and it can no longer be cancelled. The activity closes it when it finishes.
     */
    fun done(prompt: AlertDialog?, text: CharSequence) {
        prompt ?: return
        prompt.setTitle("${Glyph.CARD}  ${prompt.context.getString(R.string.card_done_title)}")
        prompt.setMessage(text)
        prompt.setCancelable(false)
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE)?.visibility = View.GONE
    }
}
