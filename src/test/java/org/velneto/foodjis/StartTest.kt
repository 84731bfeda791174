/*
 * Checks the app's start and its menus under Robolectric. The launch intent declared in the
 * manifest must open HomeActivity through App, listing the four steps and the locked certify step
 * while no key is held. Each menu entry, tapped through Stage, must open its own screen. Every
 * opened screen's menu must leave out that screen's entry.
 */
package org.velneto.foodjis

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.velneto.foodjis.standin.CardIsoDep

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CardIsoDep::class])
class StartTest {

    @Test
    fun theAppStartsOnHomeWithItsSteps(): Unit = Stage().use { stage ->
        assertTrue(stage.app is App)
        // !! fails the test if the manifest declares no launcher activity.
        val launch = stage.app.packageManager.getLaunchIntentForPackage(stage.app.packageName)!!
        val home = stage.open(launch)
        assertEquals(HomeActivity::class.java, home.javaClass)
        val shown = stage.texts(home).joinToString("\n")
        for (step in listOf(R.string.home_step_key, R.string.home_step_token, R.string.home_step_certify, R.string.home_step_support))
            assertTrue(shown, shown.contains(stage.app.getString(step)))
        // Without a key of one's own, certifying waits for it.
        assertTrue(shown.contains(stage.app.getString(R.string.home_step_certify_locked)))
    }

    @Test
    fun eachMenuEntryOpensItsScreen(): Unit = Stage().use { stage ->
        val screens = mapOf(
            R.string.token_title to TokenActivity::class.java, R.string.contacts_title to CertsActivity::class.java,
            R.string.conf_title to ConfActivity::class.java, R.string.pgp_title to PgpActivity::class.java,
            R.string.journal_title to JournalActivity::class.java, R.string.home_title to HomeActivity::class.java,
        )
        val home = stage.open(HomeActivity::class.java)
        for ((title, screen) in screens) {
            // Home is tapped from ConfActivity, since a screen's menu lacks its own entry.
            val from: Activity = if (screen == HomeActivity::class.java) stage.open(ConfActivity::class.java) else home
            stage.tap(from, stage.app.getString(title))
            val opened = stage.next(from)
            assertEquals(screen, opened?.javaClass)
            // Every screen has the menu, less its own entry.
            val menu = stage.menu(opened!!)
            // endsWith allows a prefix before the title; no entry of the opened screen's menu may
            // end with its own title.
            assertTrue((0 until menu.size()).none { menu.getItem(it).title.toString().endsWith(stage.app.getString(title)) })
        }
    }
}
