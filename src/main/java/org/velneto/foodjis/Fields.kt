package org.velneto.foodjis

import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText

/** What every text field that takes something personal shares. */
object Fields {

    /**
     * Keeps what is typed to this phone: the keyboard is asked not to learn from it, and autofill
     * not to store or offer it.
     */
    fun keepPrivate(field: EditText) {
        field.imeOptions = field.imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            field.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
    }

    /** A watcher that calls [onChange] once the text has changed. */
    fun watch(onChange: () -> Unit): TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = onChange()
    }
}
