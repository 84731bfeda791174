/*
 * Builds the identity form as one vertical layout: a lead line, a bordered card with the surname,
 * two given-name fields, a one-name checkbox, date fields and a country box, then a refusal line
 * and a sticker. Every input change ends in update(), which reads the trimmed values, sets the
 * date and country warnings and, once all parts are present, asks U4.of for a result. That result
 * feeds the name notes, the refusal text, the sticker and the outcome property, and then onChange
 * runs. The country box lists matches through the Countries adapter and countriesFor, and
 * settleCountry turns what was typed into a code.
 */
package org.velneto.foodjis

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AutoCompleteTextView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.TextView
import org.velneto.foodjis.pgpid.U4

/**
 * The five identity fields and the U4 preview built from them.
 */
class U4Form(private val context: Context, lead: CharSequence, private val onChange: () -> Unit) {

    /**
     * Assigned in init, which runs after every field below is built, since the layout adds those
     * views.
     */
    val view: View

    // The outcome settled from the five inputs, or null while any of them is missing or
    // no U4 came out of them.
    var outcome: U4.Outcome? = null
        /**
         * Only update() writes this, so it is current only after the last input change has passed
         * through update().
         */
        private set

    // The name fields, trimmed, for callers that need them by slot.
    val surname: String get() = surnameField.text.toString().trim()
    /**
     * Blank given names are dropped before joining, so "Ana" and "" give "Ana", not "Ana ".
     */
    val givenNames: String get() = listOf(given1, given2).map { it.text.toString().trim() }
        .filter { it.isNotEmpty() }.joinToString(" ")

    /**
     * Comes straight from the date fields, so it is null whenever they give no ISO date.
     */
    val birthDate: String? get() = birth.iso()
    /**
     * Non-null only for a three-letter upper-case code that U4.country knows; see code().
     */
    val countryCode: String? get() = code()

    // The name fields carry no hint; a label above names each. Under the surname and the
    // first given name sits the form the U4 read them as.
    private val surnameField = field(R.string.identity_surname)
    private val given1 = field(R.string.identity_given1)
    private val given2 = field(R.string.identity_given2)
    /**
     * When checked, the init listener clears and disables the second given-name field, and
     * readiness then needs no second name.
     */
    private val onlyOne = CheckBox(context).apply {
        setText(R.string.identity_only_one)
        textSize = 14f
        isSaveEnabled = false
    }

    /**
     * The date fields report every change back through update().
     */
    private val birth = DateFields(context) { update() }
    private val country = AutoCompleteTextView(context).apply {
        hint = context.getString(R.string.identity_country_hint)
        // Two characters match the minimum in countriesFor, so the drop-down is not filtered for
        // shorter text.
        threshold = 2
        isSaveEnabled = false
        Fields.keepPrivate(this)
        setAdapter(Countries())
    }

    /**
     * Each of these lines gets its text, or null, from update() on every pass.
     */
    private val surnameAs = note()
    private val givenAs = note()
    private val dateSays = warning()
    private val countrySays = warning()
    private val refused = warning()

    // Shows the U4 once there is one, and the placeholder until then.
    private val sticker = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 14f
        typeface = Typeface.MONOSPACE
        setPadding(dp(8), dp(12), dp(8), dp(12))
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            topMargin = dp(16)
        }
    }

    init {
        view = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL

            addView(TextView(context).apply {
                text = lead
                textSize = 15f
                setTextColor(context.getColor(R.color.base_content))
            })

            // The inputs sit together in one bordered card.
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), dp(8), dp(12), dp(12))
                background = GradientDrawable().apply {
                    cornerRadius = context.resources.getDimension(R.dimen.radius_box)
                    setColor(context.getColor(R.color.base_200))
                    setStroke(dp(1), context.getColor(R.color.base_300))
                }
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    topMargin = dp(12)
                }
                addView(TextView(context).apply {
                    setText(R.string.identity_all_required)
                    textSize = 13f
                    setTextColor(context.getColor(R.color.brand_primary))
                    setTypeface(typeface, Typeface.BOLD)
                })
                addView(label(R.string.identity_surname))
                addView(surnameField)
                addView(surnameAs)
                addView(label(R.string.identity_given1))
                addView(given1)
                addView(givenAs)
                addView(label(R.string.identity_given2))
                addView(given2)
                addView(onlyOne)
                addView(label(R.string.identity_birth_date))
                addView(birth)
                addView(dateSays)
                addView(label(R.string.identity_birth_country))
                addView(country)
                addView(countrySays)
            })

            addView(refused)
            addView(sticker)
        }

        surnameField.addTextChangedListener(Fields.watch { update() })
        // The first given name goes through split(), which calls update() itself after any move.
        given1.addTextChangedListener(Fields.watch { split() })
        given2.addTextChangedListener(Fields.watch { update() })
        onlyOne.setOnCheckedChangeListener { _, checked ->
            if (checked) given2.setText("")
            given2.isEnabled = !checked
            update()
        }
        country.addTextChangedListener(Fields.watch { update() })
        // A picked item puts its code in the box through convertResultToString, and update() then
        // rereads it.
        country.setOnItemClickListener { _, _, _, _ -> update() }
        // Once the field is left or submitted, a typed name or a single match becomes
        // its code.
        country.setOnFocusChangeListener { _, focused -> if (!focused) settleCountry() }
        // Returning false leaves the editor action to its default handling after the country is
        // settled.
        country.setOnEditorActionListener { _, _, _ -> settleCountry(); false }

        // The first pass shows the placeholder sticker and already calls onChange during
        // construction.
        update()
    }

    /* A non-letter typed in the first given name moves what follows it, from its first
       letter on, into the second field, while that field is enabled and empty. */
    private fun split() {
        // Given "Jean-Luc", cut is 4, so given1 becomes "Jean" and given2 becomes "Luc". Resetting
        // given1 fires its watcher again, and that second pass finds no non-letter and only
        // updates.
        val text = given1.text.toString()
        val cut = text.indexOfFirst { !it.isLetter() }
        // A cut of 0, a leading non-letter, moves nothing, and nothing moves while the second
        // field is disabled or filled.
        if (cut > 0 && given2.isEnabled && given2.text.isEmpty()) {
            // With "Anna " the rest trims to "", so only the trailing space is removed from the
            // first field.
            val rest = text.substring(cut).trimStart { !it.isLetter() }
            val head = text.substring(0, cut)
            given1.setText(head)
            given2.setText(rest)
            given2.requestFocus()
            given2.setSelection(rest.length)
        }
        update()
    }

    private fun settleCountry() {
        val said = country.text.toString().trim()
        if (said.isEmpty()) return
        // An exact code or name wins first. Failing that, the text is settled only when exactly
        // one country contains it, and an ambiguous or unmatched term leaves the text as typed.
        val about = U4.countries.firstOrNull {
            it.code.equals(said, ignoreCase = true) || it.name.equals(said, ignoreCase = true)
        } ?: countriesFor(said).singleOrNull() ?: return
        // The box is rewritten only when it differs. The false argument keeps the drop-down from
        // filtering again, and the text change itself reruns update().
        if (about.code != country.text.toString()) {
            country.setText(about.code, false)
            country.setSelection(about.code.length)
        }
        country.dismissDropDown()
    }

    // Only a listed code is a country; anything else leaves the id incomplete.
    private fun code(): String? {
        // The raw, untrimmed text must be exactly three upper-case letters, so lower-case or
        // padded input counts as no country until it is settled.
        val typed = country.text.toString().takeIf { it.matches(Regex("^[A-Z]{3}$")) }
        return typed?.takeIf { U4.country(it) != null }
    }

    fun update() {
        val surname = surnameField.text.toString().trim()
        val first = given1.text.toString().trim()
        val second = given2.text.toString().trim()
        val date = birth.iso()
        val about = code()

        // Warns only when a date is there but U4.readBirthDate rejects it, and an unfinished date
        // gives no warning.
        dateSays.say(
            if (date != null && U4.readBirthDate(date) == null) context.getString(R.string.identity_bad_date) else null,
        )
        val typed = country.text.toString().trim()
        // Warns only when there is no valid code, at least two characters are typed and not one
        // country contains them, so a partial that still matches stays quiet.
        countrySays.say(
            if (about == null && typed.length >= 2 && countriesFor(typed).isEmpty())
                context.getString(R.string.identity_country_none) else null,
        )

        val ready = surname.isNotEmpty() && first.isNotEmpty() &&
            (onlyOne.isChecked || second.isNotEmpty()) && date != null && about != null

        val made = if (ready) {
            val names = listOf(first, second).filter { it.isNotEmpty() }.joinToString(" ")
            // The ready check above makes sure date and about are non-null here.
            U4.of(surname, names, date!!, about!!)
        } else null
        // A result may carry no U4, for instance with a refusal. It is then kept out of outcome,
        // but its notes and refusal are still shown below.
        outcome = made?.takeIf { it.u4 != null }

        surnameAs.say(made?.surnameAs?.let { "↳ $it" })
        givenAs.say(made?.givenNamesAs?.let { "↳ $it" })
        refused.say(
            when (made?.refusal) {
                U4.Refusal.NO_NAMES -> context.getString(R.string.identity_no_names)
                U4.Refusal.NOT_TEXT -> context.getString(R.string.identity_not_text)
                else -> null
            },
        )

        showSticker(outcome?.u4)
        // Runs after every update, so callers can reread outcome and the name properties.
        onChange()
    }

    private fun showSticker(u4: String?) {
        if (u4 == null) {
            sticker.text = context.getString(R.string.identity_placeholder_id)
            sticker.setTypeface(Typeface.DEFAULT, Typeface.ITALIC)
            sticker.setTextColor(context.getColor(R.color.base_content_muted))
            sticker.background = null
        } else {
            sticker.text = "u4=$u4"
            // Resets the typeface, since the placeholder branch left it italic.
            sticker.typeface = Typeface.MONOSPACE
            sticker.setTextColor(context.getColor(R.color.brand_secondary))
            sticker.background = GradientDrawable().apply {
                setColor(STICKER_CREAM)
                setStroke(dp(3), context.getColor(R.color.brand_secondary))
            }
        }
    }

    /* A name field: capitalised words, no suggestions, not saved with the view state,
       and kept private. */
    private fun field(hint: Int) = EditText(context).apply {
        // With no hint on the field, the label text also serves as its content description.
        contentDescription = context.getString(hint)
        inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_PERSON_NAME or
            InputType.TYPE_TEXT_FLAG_CAP_WORDS or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        isSaveEnabled = false
        Fields.keepPrivate(this)
    }

    private fun label(text: Int) = TextView(context).apply {
        setText(text)
        textSize = 13f
        setTextColor(context.getColor(R.color.brand_primary))
        setPadding(0, dp(10), 0, 0)
    }

    // Muted italic line for the form a name was read as.
    private fun note() = AlertLine(context).apply {
        textSize = 13f
        setTypeface(typeface, Typeface.ITALIC)
        setTextColor(context.getColor(R.color.base_content_muted))
    }

    private fun warning() = AlertLine(context)

    /**
     * Backs the country drop-down, and shown holds the latest filtered list.
     */
    inner class Countries : BaseAdapter(), Filterable {

        var shown: List<U4.Country> = emptyList()

        override fun getCount() = shown.size
        override fun getItem(position: Int) = shown[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A recycled row is reused only when it is a TextView, and otherwise a styled one is
            // made.
            val line = convertView as? TextView ?: TextView(context).apply {
                textSize = 16f
                setPadding(dp(16), dp(12), dp(16), dp(12))
                setTextColor(context.getColor(R.color.base_content))
            }
            val about = shown[position]
            line.text = "${about.code} — ${about.name}"
            return line
        }

        // Filters the countries by what is typed, and completes a pick to its code.
        override fun getFilter() = object : Filter() {
            override fun performFiltering(prefix: CharSequence?) = FilterResults().apply {
                // The same search as the warning and settling code, so fewer than two characters
                // list nothing.
                values = countriesFor(prefix?.toString().orEmpty())
                count = (values as List<*>).size
            }
            @Suppress("UNCHECKED_CAST")
            override fun publishResults(prefix: CharSequence?, results: FilterResults?) {
                shown = (results?.values as? List<U4.Country>) ?: emptyList()
                // An empty list invalidates the adapter, and any other list only notifies a
                // change.
                if (shown.isEmpty()) notifyDataSetInvalidated() else notifyDataSetChanged()
            }
            // A picked row writes only its code into the box, not the "code — name" line it
            // displays.
            override fun convertResultToString(value: Any?) =
                (value as? U4.Country)?.code.orEmpty()
        }
    }

    // Case-insensitive, by code or by name containing the term, and nothing below two
    // characters.
    internal fun countriesFor(search: String): List<U4.Country> {
        // Matches by substring, so a term like "an" matches every code or name that contains it,
        // in any case.
        val term = search.trim().lowercase()
        if (term.length < 2) return emptyList()
        return U4.countries.filter {
            it.code.lowercase().contains(term) || it.name.lowercase().contains(term)
        }
    }

    /**
     * Truncates toward zero, so at density 2.75 a value of 3 gives 8 pixels.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    private companion object {
        // Background of the sticker once it shows a U4.
        const val STICKER_CREAM = 0xFFFF_EFEA.toInt()
    }
}
