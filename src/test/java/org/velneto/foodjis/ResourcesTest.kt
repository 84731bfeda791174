package org.velneto.foodjis

import android.app.Application
import android.util.TypedValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * R.java is the project's own, so every id in it must name the same resource in the table that
 * aapt packaged (res/values/public.xml pins them), and the resources must resolve by those ids.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {

    private val context: Application = RuntimeEnvironment.getApplication()

    /** Each field of each R class is looked up in the packaged table by its id. */
    @Test
    fun everyIdOfRJavaNamesItsResource() {
        val res = context.resources
        val wrong = ArrayList<String>()
        var count = 0
        for (kind in R::class.java.declaredClasses) {
            for (field in kind.declaredFields) {
                val id = field.getInt(null)
                count++
                val found = runCatching {
                    res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('.', '_')
                }.getOrNull()
                val wanted = kind.simpleName + "/" + field.name
                if (found != wanted) wrong.add("$wanted (0x${Integer.toHexString(id)}) is $found")
            }
        }
        assertTrue("R.java is empty", count > 700)
        assertEquals(emptyList<String>(), wrong)
    }

    /** A string with arguments, a plural, a colour and the app theme, each by its R.java id. */
    @Test
    fun resourcesResolveByTheirIds() {
        val undo = context.getString(R.string.conf_credits_undo, "2024-05-01 10:00", "Alice")
        assertTrue(undo, undo.contains("2024-05-01 10:00") && undo.contains("Alice"))

        val changed = context.resources.getQuantityString(R.plurals.cert_changed, 3, 3)
        assertTrue(changed, changed.contains("3"))

        // The colours tell the kinds apart, and an ink differs from its ground.
        assertNotEquals(context.getColor(R.color.journal_done), context.getColor(R.color.journal_failed))
        assertNotEquals(context.getColor(R.color.verdict_certified), context.getColor(R.color.verdict_certified_ink))

        // The app theme has an action bar in its own style; the errand theme is see-through.
        val theme = context.resources.newTheme().apply { applyStyle(R.style.Theme_Foodjis, true) }
        val value = TypedValue()
        assertTrue(theme.resolveAttribute(android.R.attr.windowActionBar, value, true) && value.data != 0)
        assertTrue(theme.resolveAttribute(android.R.attr.actionBarStyle, value, true))
        assertEquals(R.style.Theme_Foodjis_ActionBar, value.resourceId)
        val errand = context.resources.newTheme().apply { applyStyle(R.style.Theme_Foodjis_Errand, true) }
        assertTrue(errand.resolveAttribute(android.R.attr.windowIsTranslucent, value, true) && value.data != 0)
    }
}
