package org.velneto.foodjis

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.velneto.foodjis.standin.CardIsoDep
import org.velneto.foodjis.standin.SoftCard

/**
 * The program's start on the Android host here, Robolectric (`bash start`, see the README): the
 * app starts as Android starts it, through the manifest and [App], and opens a screen
 * (HomeActivity, or the `screen` property with the intent's `extras`, `key=value,key=value`).
 * It prints the texts the screen shows and writes its picture to target/start/. The keyserver
 * stand-in runs and is the one in Settings; `card=blank` presents a blank software card to the
 * screen, `card=key` makes the holder's key (held in the store, the anchor) and presents the card
 * holding it; `tap=Word,Word` then taps the menu entry or button with that word on each screen in
 * turn and shows the screen it leads to.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CardIsoDep::class])
class Start {

    @Test
    fun start(): Unit = Stage().use { stage ->
        println("keyserver stand-in at ${stage.keyserver.url}")
        val card = when (System.getProperty("card")) {
            "blank" -> SoftCard()
            "key" -> stage.holder().card
            else -> null
        }
        val screen = Class.forName(javaClass.packageName + "." + (System.getProperty("screen") ?: "HomeActivity"))
        val intent = Intent(stage.app, screen)
        System.getProperty("extras")?.split(',')?.filter { '=' in it }?.forEach {
            intent.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        var activity = stage.open(intent)
        show(stage, activity)
        if (card != null) {
            println("== a software card is presented")
            stage.present(card, activity)
            activity = stage.next(activity) ?: activity
            show(stage, activity)
        }
        System.getProperty("tap")?.split(',')?.filter { it.isNotBlank() }?.forEach { word ->
            println("== tap \"${word.trim()}\"")
            stage.tap(activity, word.trim())
            activity = stage.next(activity) ?: activity
            show(stage, activity)
        }
    }

    /** Prints the texts the screen shows, and writes its picture. */
    private fun show(stage: Stage, activity: Activity) {
        val name = activity.javaClass.simpleName
        println("== $name: ${activity.title}")
        stage.texts(activity).forEach { println("  " + it.replace("\n", "\n  ")) }
        val root = activity.window.decorView
        val picture = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File("target/start/$name.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  picture: $file")
    }
}
