/*
 * Shows a map built from OpenStreetMap tiles inside a rounded frame, with a centred pin, two zoom
 * buttons and an attribution label layered above it. The inner Tiles view holds the current
 * latitude, longitude and zoom. It draws each tile position that Mercator.tilesFor yields, and on
 * a short tap it recentres on the tapped point and reports it through onMoved. The zoom buttons
 * and moveTo change that state directly and never fire onMoved. Bitmaps come from the shared
 * TileStore, which returns null for a missing tile, downloads it on a pool of three threads and
 * redraws the requesting view once the download ends.
 */
package org.velneto.foodjis

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.util.LruCache
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs

/** Carte en tuiles OpenStreetMap: épingle au centre, boutons de zoom
 * (contentDescription: "u5_zoom_in" / "u5_zoom_out") et mention
 * visible du droit d'auteur. */
class U5MapView(context: Context) : FrameLayout(context) {

    /** Rappelée quand un toucher recentre la carte. */
    var onMoved: ((lat: Double, lon: Double) -> Unit)? = null

    private val tiles = Tiles(context)

    init {
        background = GradientDrawable().apply {
            cornerRadius = resources.getDimension(R.dimen.radius_box)
            setColor(context.getColor(R.color.base_200))
        }
        // Clips the tile bitmaps to the rounded background, so their corners do not stick out.
        clipToOutline = true
        // Tiles is added first so that FrameLayout draws the buttons and the label on top of it.
        addView(tiles, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The lambda reads onMoved at call time, so a listener assigned after construction is
        // still reached.
        tiles.onMoved = { lat, lon -> onMoved?.invoke(lat, lon) }
        addView(zoomButtons(),
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        // Mention du droit d'auteur d'OpenStreetMap.
        addView(TextView(context).apply {
            text = "© OpenStreetMap"
            textSize = 9f
            setTextColor(context.getColor(R.color.base_content_muted))
            setBackgroundColor(Color.argb(150, 255, 255, 255))
            setPadding(dp(4), dp(1), dp(4), dp(1))
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.END))
    }

    /** Recentrage programmatique: ne rappelle pas [onMoved]. Le zoom
     * est borné entre 1 et 18. */
    fun moveTo(lat: Double, lon: Double, zoom: Int = tiles.zoom) {
        val c = Mercator.normalise(lat, lon)
        tiles.latitude = c.lat
        tiles.longitude = c.lon
        // At zoom 18 the plus button asks for 19, which is clamped back to 18, so the button has
        // no effect at either limit.
        tiles.zoom = zoom.coerceIn(Mercator.MIN_ZOOM, Mercator.MAX_ZOOM)
        tiles.invalidate()
    }

    private fun zoomButtons(): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(6), dp(6), dp(6), dp(6))
        addView(zoomButton("+", R.string.u5_zoom_in, +1))
        addView(zoomButton("−", R.string.u5_zoom_out, -1))
    }

    private fun zoomButton(glyph: String, label: Int, delta: Int): View = TextView(context).apply {
        text = glyph
        textSize = 18f
        gravity = Gravity.CENTER
        contentDescription = context.getString(label)
        setTextColor(context.getColor(R.color.base_content))
        background = GradientDrawable().apply {
            cornerRadius = dp(4).toFloat()
            setColor(Color.argb(210, 255, 255, 255))
        }
        layoutParams = LinearLayout.LayoutParams(dp(30), dp(30)).apply { topMargin = dp(3) }
        // Goes through moveTo, so a zoom change is clamped and does not report through onMoved.
        setOnClickListener { moveTo(tiles.latitude, tiles.longitude, tiles.zoom + delta) }
    }

    /**
     * Truncates toward zero; for example, at density 2.75, dp(6) gives 16.5 and becomes 16 pixels.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /** Le fond de tuiles et l'épingle; un toucher recentre la carte. */
    private class Tiles(context: Context) : View(context) {
        var latitude = 43.3
        var longitude = 5.38
        // Used unclamped until moveTo first runs.
        var zoom = 5
        var onMoved: ((lat: Double, lon: Double) -> Unit)? = null

        private val bitmap = Paint(Paint.FILTER_BITMAP_FLAG)
        private val pin = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            textSize = 30f * context.resources.displayMetrics.density
        }

        override fun onDraw(canvas: Canvas) {
            for (t in Mercator.tilesFor(latitude, longitude, zoom, width, height)) {
                // A null result means the tile is still loading, and that cell stays showing the
                // background until the redraw that follows the download.
                TileStore.of(t.z, t.x, t.y, host = this)?.let {
                    canvas.drawBitmap(it, t.left, t.top, bitmap)
                }
            }
            // Épingle au centre de la vue.
            canvas.drawText("📍", width / 2f, height / 2f, pin)
        }

        private var downX = 0f
        private var downY = 0f

        override fun onTouchEvent(e: MotionEvent): Boolean {
            when (e.action) {
                // Returning true claims the gesture, so ACTION_UP is delivered to this view.
                MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y; return true }
                MotionEvent.ACTION_UP -> {
                    // Au-delà du seuil, le geste n'est pas un toucher.
                    val slop = 12 * resources.displayMetrics.density
                    // At density 2 the slop is 24 px, so a finger that travelled 30 px counts as a
                    // drag and leaves the map unchanged.
                    if (abs(e.x - downX) > slop || abs(e.y - downY) > slop) return true
                    // Offsets are measured from the view centre, where the pin sits, so the tapped
                    // point becomes the new centre.
                    val c = Mercator.pointAt(latitude, longitude, zoom,
                        e.x - width / 2f, e.y - height / 2f)
                    latitude = c.lat
                    longitude = c.lon
                    invalidate()
                    onMoved?.invoke(c.lat, c.lon)
                    return true
                }
            }
            // Moves, cancels and other actions fall through to the default View handling.
            return super.onTouchEvent(e)
        }
    }

    /** Tuiles de carte: au plus 3 téléchargements concurrents, un
     * cache borné en octets (LruCache), re-dessin à l'arrivée de
     * chaque tuile. */
    private object TileStore {
        /**
         * Counted in bytes through sizeOf. For example, a 256×256 RGB_565 bitmap weighs 131,072
         * bytes, so about 48 such tiles fit before the least recently used is evicted.
         */
        private const val BUDGET = 6 * 1024 * 1024

        private val cache = object : LruCache<String, Bitmap>(BUDGET) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }
        private val pool: ExecutorService = Executors.newFixedThreadPool(3)
        /**
         * Keys currently being downloaded. It is guarded by its own lock because the UI thread
         * adds keys and pool threads remove them.
         */
        private val asked = HashSet<String>()

        /** La tuile, ou null le temps du chargement. [host] n'est
         * tenu qu'en référence faible. */
        fun of(z: Int, x: Int, y: Int, host: View): Bitmap? {
            val key = "$z/$x/$y"
            cache[key]?.let { return it }
            fetch(key, host)
            return null
        }

        private fun fetch(key: String, host: View) {
            // A key already in flight is not queued again, so repeated draws of the same missing
            // tile start only one download.
            synchronized(asked) { if (!asked.add(key)) return } // déjà en vol
            val ref = WeakReference(host)
            pool.execute {
                // Exceptions such as timeouts become null, just like a non-OK response or an
                // undecodable stream.
                val bitmap = runCatching { download(key) }.getOrNull()
                if (bitmap != null) cache.put(key, bitmap)
                // The key is removed whether or not the download succeeded, so a later draw can
                // request the tile again.
                synchronized(asked) { asked.remove(key) }
                // postInvalidate is used because this runs on a pool thread. A view that has
                // already been collected is simply skipped.
                ref.get()?.postInvalidate()
            }
        }

        private fun download(key: String): Bitmap? {
            val connection = URL("https://$SERVER/$key.png")
                .openConnection() as HttpURLConnection
            // The finally block disconnects on every path, including the early null return.
            return try {
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000
                // User-Agent identifiant l'application.
                connection.setRequestProperty("User-Agent", USER_AGENT)
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
                val options = BitmapFactory.Options()
                // Décodage en 16 bits.
                options.inPreferredConfig = Bitmap.Config.RGB_565
                connection.inputStream.use { BitmapFactory.decodeStream(it, null, options) }
            } finally {
                connection.disconnect()
            }
        }
    }

    private companion object {
        /**
         * Host for the z/x/y.png URLs built in download.
         */
        const val SERVER = "tile.openstreetmap.org"
        const val USER_AGENT = "foodjis-android/1.3.1 (+https://maker.example)"
    }
}
