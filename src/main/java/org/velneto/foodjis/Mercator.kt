package org.velneto.foodjis

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan

/** The slippy-map projection: turn a latitude/longitude into a tile and a pixel. */
object Mercator {
    const val TILE = 256
    const val MIN_ZOOM = 1
    const val MAX_ZOOM = 18

    /**
     * The world is 2^z tiles wide at zoom z, so at z = 1 longitude 0 maps to x = 1.0 and 180 maps
     * to 2.0.
     */
    fun lon2x(lon: Double, z: Int) = (lon + 180.0) / 360.0 * (1 shl z)

    fun lat2y(lat: Double, z: Int): Double {
        val r = lat * PI / 180.0
        // ln(tan + sec) is the Mercator stretch: latitude 0 lands on 2^z / 2 and the poles go to
        // infinity.
        return (1.0 - ln(tan(r) + 1.0 / cos(r)) / PI) / 2.0 * (1 shl z)
    }

    fun x2lon(x: Double, z: Int) = x / (1 shl z) * 360.0 - 180.0

    fun y2lat(y: Double, z: Int): Double {
        val n = PI - 2.0 * PI * y / (1 shl z)
        return Math.toDegrees(atan(0.5 * (exp(n) - exp(-n))))
    }

    /** Longitude is the axis that actually wraps; latitude simply stops at the poles. */
    fun normalise(lat: Double, lon: Double): Point = Point(
        lat.coerceIn(-90.0, 90.0),
        if (lon >= -180.0 && lon < 180.0) lon else ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0,
    )

    data class Point(val lat: Double, val lon: Double)

    data class Tile(val z: Int, val x: Int, val y: Int, val left: Float, val top: Float)

    /** Tiles covering `width` x `height`, centred on (`lat`, `lon`). */
    fun tilesFor(lat: Double, lon: Double, z: Int, width: Int, height: Int): List<Tile> {
        if (width <= 0 || height <= 0) return emptyList()
        val n = 1 shl z
        val x0 = lon2x(lon, z)
        val y0 = lat2y(lat, z)
        // Pixel position of the world's top-left corner, so that (lat, lon) falls on the view's
        // centre.
        val left = width / 2.0 - x0 * TILE
        val top = height / 2.0 - y0 * TILE

        val out = ArrayList<Tile>()
        val firstY = Math.floor(-top / TILE).toInt()
        val lastY = Math.floor((height - top) / TILE).toInt()
        val firstX = Math.floor(-left / TILE).toInt()
        val lastX = Math.floor((width - left) / TILE).toInt()
        for (ty in firstY..lastY) {
            if (ty !in 0 until n) continue // no tile exists past the poles
            for (tx in firstX..lastX) {
                // x wraps around the antimeridian, so wrap the tile index to match.
                val wrapped = ((tx % n) + n) % n
                // The index is wrapped but the offset is not, so copies of the world sit side by
                // side: at z = 1, tx = -1 draws tile 1 one tile left of tile 0.
                out += Tile(z, wrapped, ty, (tx * TILE + left).toFloat(), (ty * TILE + top).toFloat())
            }
        }
        return out
    }

    /**
     * The point a drag has moved to: the centre point shifted by (`dx`, `dy`) pixels.
     */
    fun pointAt(lat: Double, lon: Double, z: Int, dx: Float, dy: Float): Point {
        // Pixels become tile units here; normalise then wraps a drag past the antimeridian.
        val nx = lon2x(lon, z) + dx / TILE
        val ny = lat2y(lat, z) + dy / TILE
        return normalise(y2lat(ny, z), x2lon(nx, z))
    }
}
