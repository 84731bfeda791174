package org.velneto.foodjis

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.velneto.foodjis.pgpid.CardSecret
import org.velneto.foodjis.pgpid.GenKey
import org.velneto.foodjis.standin.CardIsoDep
import org.velneto.foodjis.standin.CardReader
import org.velneto.foodjis.standin.KeyHost
import org.velneto.foodjis.standin.SoftCard

/**
 * The program's start on the Android host here, Robolectric (`bash start`, see the README): the
 * app starts as Android starts it, through the manifest and [App], and opens a screen
 * (HomeActivity, or the `screen` property with the intent's `extras`, `key=value,key=value`).
 * It prints the texts the screen shows and writes its picture to target/start/. The keyserver
 * stand-in runs and is the one in Settings; `card=blank` or `card=key` presents a software card
 * (blank, or holding a new key) to the screen; `tap=Word,Word` then taps the menu entry, button or
 * text with that word on each screen in turn and shows the screen it leads to.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CardIsoDep::class])
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val keyserver = KeyHost()
        Settings(app).keyservers = listOf(keyserver.url)
        println("keyserver stand-in at ${keyserver.url}")
        CardReader.switchOn(app)

        val screen = Class.forName(javaClass.packageName + "." + (System.getProperty("screen") ?: "HomeActivity"))
        val intent = Intent(app, screen)
        System.getProperty("extras")?.split(',')?.filter { '=' in it }?.forEach {
            intent.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        var activity: Activity = Robolectric.buildActivity(screen.asSubclass(Activity::class.java), intent).setup().get()
        show(activity)

        when (System.getProperty("card")) {
            "blank" -> present(SoftCard(), activity)
            "key" -> present(SoftCard(CardSecret.read(GenKey.export(GenKey.generate(EID, "holder@example.org", "holder")))), activity)
        }
        System.getProperty("tap")?.split(',')?.filter { it.isNotBlank() }?.forEach { word ->
            activity = tap(activity, word.trim())
            show(activity)
        }
        keyserver.close()
    }

    private fun present(card: SoftCard, activity: Activity) {
        println("== a software card is presented")
        CardReader.present(card, activity).await()
        shadowOf(Looper.getMainLooper()).idle()
        // A card presented elsewhere hands over to the Card screen.
        shadowOf(activity).nextStartedActivity?.let { show(open(it)) } ?: show(activity)
    }

    /** Taps what carries [word] (a menu entry first), and returns the screen that is then in front. */
    private fun tap(activity: Activity, word: String): Activity {
        println("== tap \"$word\"")
        val menu = shadowOf(activity).optionsMenu
        val item = menu?.let { m -> (0 until m.size()).map { m.getItem(it) }.firstOrNull { it.title.toString().contains(word) } }
        if (item != null) activity.onOptionsItemSelected(item)
        else views(activity.window.decorView).firstOrNull { it is TextView && it.text.toString().contains(word) && clickable(it) }
            ?.performClick() ?: error("nothing says \"$word\" on ${activity.javaClass.simpleName}")
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity).nextStartedActivity?.let { open(it) } ?: activity
    }

    private fun clickable(view: View): Boolean =
        view.isClickable || (view.parent as? View)?.let { clickable(it) } == true

    private fun open(intent: Intent): Activity {
        val screen = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /** Prints the texts the screen shows, and writes its picture. */
    private fun show(activity: Activity) {
        shadowOf(Looper.getMainLooper()).idle()
        val name = activity.javaClass.simpleName
        println("== $name: ${activity.title}")
        views(activity.window.decorView).filter { it is TextView && it.isShown && it.text.isNotBlank() }
            .forEach { println("  " + (it as TextView).text.toString().replace("\n", "\n  ")) }
        val root = activity.window.decorView
        val picture = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File("target/start/$name.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  picture: $file")
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    companion object {
        const val EID = "u5017000000000.000e_48.85_002.35"
    }
}
