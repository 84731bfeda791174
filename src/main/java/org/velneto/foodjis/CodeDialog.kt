package org.velneto.foodjis

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Asks for secret codes, such as a card's PINs: one hidden field per [Field], given back in the
 * same order once each is long enough.
 */
object CodeDialog {

    /** A code to ask: its [label] and the fewest characters it can have. */
    class Field(val label: String, val min: Int)

    /**
     * @param why what the codes are for
     * @param onCancel called once when the dialog is left without an answer
     * @param note a small line under the fields; none when blank
     * @param onDone gets the typed codes, in the order of [fields]
     */
    fun show(
        context: Context,
        title: CharSequence,
        why: CharSequence,
        fields: List<Field>,
        onCancel: () -> Unit = {},
        note: CharSequence? = null,
        onDone: (List<String>) -> Unit,
    ): AlertDialog {
        val pad = Buttons.dp(context, 24)
        val edits = fields.map { field ->
            EditText(context).apply {
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                contentDescription = field.label
                isSaveEnabled = false
                Fields.keepPrivate(this)
            }
        }
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, Buttons.dp(context, 8), pad, 0)
            fields.forEachIndexed { i, field ->
                addView(TextView(context).apply {
                    text = field.label
                    textSize = 13f
                    setTextColor(context.getColor(R.color.brand_primary))
                    setPadding(0, Buttons.dp(context, if (i == 0) 0 else 10), 0, 0)
                })
                addView(edits[i])
            }
            if (!note.isNullOrBlank()) addView(TextView(context).apply {
                text = note
                textSize = 12f
                setTextColor(context.getColor(R.color.base_content_muted))
                setPadding(0, Buttons.dp(context, 8), 0, 0)
            })
        }

        // Cancel, back and a touch outside all end here, and only once.
        var ended = false
        val cancel = { if (!ended) { ended = true; onCancel() } }
        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(why)
            .setView(body)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel) { _, _ -> cancel() }
            .setOnCancelListener { cancel() }
            .create()

        val ready = { edits.indices.all { edits[it].text.length >= fields[it].min } }
        val submit = {
            if (!ended && ready()) {
                ended = true
                val typed = edits.map { it.text.toString() }
                // The codes do not stay in the fields once given.
                edits.forEach { it.text.clear() }
                dialog.dismiss()
                onDone(typed)
            }
        }
        val ok = { dialog.getButton(DialogInterface.BUTTON_POSITIVE) }
        edits.forEach { edit -> edit.addTextChangedListener(Fields.watch { ok()?.isEnabled = ready() }) }
        edits.lastOrNull()?.apply {
            imeOptions = imeOptions or EditorInfo.IME_ACTION_DONE
            setOnEditorActionListener { _, action, _ ->
                (action == EditorInfo.IME_ACTION_DONE).also { if (it) submit() }
            }
        }
        dialog.setOnShowListener {
            // Set here so a tap while a code is too short does not close the dialog.
            ok()?.apply { isEnabled = ready(); setOnClickListener { submit() } }
            edits.firstOrNull()?.requestFocus()
        }
        dialog.window?.let { window ->
            Secrecy.shield(window)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
        dialog.show()
        return dialog
    }
}
