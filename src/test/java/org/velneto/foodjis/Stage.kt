package org.velneto.foodjis

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.velneto.foodjis.pgpid.CardSecret
import org.velneto.foodjis.pgpid.CertStore
import org.velneto.foodjis.pgpid.GenKey
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.standin.CardReader
import org.velneto.foodjis.standin.KeyHost
import org.velneto.foodjis.standin.SoftCard

/**
 * The app as the start and the tests find it, under Robolectric with `@Config(shadows =
 * [CardIsoDep::class])`: started through the manifest and [App], a keyserver stand-in running and
 * set in Settings, NFC present and on. Screens are opened, read and tapped as a person would.
 */
class Stage : AutoCloseable {
    val app = RuntimeEnvironment.getApplication()
    val keyserver = KeyHost()
    val settings = Settings(app)
    val store = CertStore(File(app.filesDir, "certs"))

    init {
        // FileProvider keeps the folders it read once per process; each test has folders of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        settings.keyservers = listOf(keyserver.url)
        CardReader.switchOn(app)
    }

    /** Somebody's key, made by the app's own GenKey; [card] holds it. */
    class Person(val secret: CardSecret) {
        val certificate: PGPPublicKeyRing get() = secret.certificate
        val fingerprint: String get() = secret.fingerprint
        val card by lazy { SoftCard(secret) }
    }

    /** A new key for [email], on the keyserver (not in the store). */
    fun person(email: String, eid: String = EID): Person =
        Person(CardSecret.read(GenKey.export(GenKey.generate(eid, email, GenKey.defaultName(email))))!!)
            .also { keyserver.hold(it.certificate) }

    /** The holder: a new key on a card, its certificate in the store and on the keyserver, and the anchor. */
    fun holder(email: String = "holder@example.org"): Person = person(email).also {
        store.importCert(it.certificate.encoded)
        settings.anchor = it.fingerprint
    }

    /** Opens [screen] as Android would, with [extras] in its intent. */
    fun <T : Activity> open(screen: Class<T>, vararg extras: Pair<String, String>): T =
        open(Intent(app, screen).apply { extras.forEach { (k, v) -> putExtra(k, v) } }) as T

    fun open(intent: Intent): Activity {
        val screen = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(screen, intent).setup().get().also { idle() }
    }

    /** The screen the last tap on [activity] started, opened; null if none was. */
    fun next(activity: Activity): Activity? = shadowOf(activity).nextStartedActivity?.let { open(it) }

    /** Taps the menu entry, or else the clickable text, that carries [word]. */
    fun tap(activity: Activity, word: String) {
        val menu = menu(activity)
        val item = (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.title.toString().contains(word) }
        if (item != null) activity.onOptionsItemSelected(item)
        else views(activity.window.decorView).firstOrNull { it is TextView && it.isShown && it.text.toString().contains(word) && clickable(it) }
            // A touch on a text that takes no clicks goes to the row around it that does.
            ?.let { generateSequence(it) { v -> v.parent as? View }.first(View::isClickable) }
            ?.performClick() ?: error("nothing says \"$word\" on ${activity.javaClass.simpleName}: ${texts(activity)}")
        idle()
    }

    /** The screen's options menu, as its overflow button would show it. */
    fun menu(activity: Activity): Menu =
        PopupMenu(activity, activity.window.decorView).menu.also { activity.onCreateOptionsMenu(it) }

    /** Holds [card] to [activity] until the screen is done with it. */
    fun present(card: SoftCard, activity: Activity): CardReader.Presented =
        CardReader.present(card, activity).also { it.await(); idle() }

    /** The texts [activity] shows. */
    fun texts(activity: Activity): List<String> =
        views(activity.window.decorView).filter { it is TextView && it.isShown && it.text.isNotBlank() }
            .map { (it as TextView).text.toString() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Stops the keyserver; a PIN held by the app's process is forgotten, as the next test starts afresh. */
    override fun close() {
        keyserver.close()
        PinCache.forget()
    }

    private fun clickable(view: View): Boolean = view.isClickable || (view.parent as? View)?.let { clickable(it) } == true

    companion object {
        const val EID = "u5017000000000.000e_48.85_002.35"

        fun views(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    }
}
