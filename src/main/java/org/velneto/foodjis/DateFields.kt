package org.velneto.foodjis

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.text.format.DateFormat
import android.widget.EditText
import android.widget.LinearLayout
import java.util.Calendar
import java.util.Locale

/**
 * A date typed as three numbers (day, month, year) in the order the device's locale writes them.
 * Every change of a field calls [onChange]; nothing is called while the fields are being built.
 */
class DateFields(context: Context, private val onChange: () -> Unit) : LinearLayout(context) {

    private val day = field(R.string.date_day, 2)
    private val month = field(R.string.date_month, 2)
    private val year = field(R.string.date_year, 4)

    init {
        orientation = HORIZONTAL
        // The locale's order, such as d M y in France or M d y in the United States.
        val order = runCatching { DateFormat.getDateFormatOrder(context) }.getOrNull()
            ?: charArrayOf('d', 'M', 'y')
        val chosen = order.toList().mapNotNull { when (it) { 'd' -> day; 'M' -> month; 'y' -> year; else -> null } }
        // Any field the order left out still gets its place at the end.
        (chosen + listOf(day, month, year).filter { it !in chosen }).forEach { field ->
            addView(field, LayoutParams(0, LayoutParams.WRAP_CONTENT, if (field === year) 1.4f else 1f))
        }
        // The watchers come last, so building the fields calls nobody.
        listOf(day, month, year).forEach { it.addTextChangedListener(Fields.watch { onChange() }) }
    }

    private fun field(hint: Int, digits: Int) = EditText(context).apply {
        setHint(context.getString(hint))
        inputType = InputType.TYPE_CLASS_NUMBER
        filters = arrayOf(InputFilter.LengthFilter(digits))
        isSaveEnabled = false
        Fields.keepPrivate(this)
    }

    /** The date as YYYY-MM-DD once all three fields are filled, unchecked; null before. */
    fun iso(): String? {
        val d = day.text.toString().toIntOrNull() ?: return null
        val m = month.text.toString().toIntOrNull() ?: return null
        if (year.text.length != 4) return null
        val y = year.text.toString().toIntOrNull() ?: return null
        return String.format(Locale.ROOT, "%04d-%02d-%02d", y, m, d)
    }

    /** (year, month 1 to 12, day) once complete and a real date; null otherwise. */
    fun value(): Triple<Int, Int, Int>? {
        val (y, m, d) = iso()?.split('-')?.map { it.toInt() } ?: return null
        val real = runCatching {
            Calendar.getInstance().apply { isLenient = false; clear(); set(y, m - 1, d); timeInMillis }
        }.isSuccess
        return if (real) Triple(y, m, d) else null
    }

    /** Fills the fields; [month] counts from 1. Each field set calls [onChange]. */
    fun set(year: Int, month: Int, day: Int) {
        this.day.setText(String.format(Locale.ROOT, "%02d", day))
        this.month.setText(String.format(Locale.ROOT, "%02d", month))
        this.year.setText(String.format(Locale.ROOT, "%04d", year))
    }
}
