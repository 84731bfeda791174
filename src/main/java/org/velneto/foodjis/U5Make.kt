/*
 * Turns a place and an instant, typed by hand, picked on the map or taken from the device, into an
 * EID exposed as eid. Every edit to a coordinate, date, time or milliseconds field runs update.
 * update parses all inputs, sets eid only when each one is valid, shows the outcome and calls
 * onChange. Device location comes from locate. locate either asks the Activity for permission,
 * uses the newest last known fix, or registers one listener that arrive or a timeout removes
 * through forget.
 */
package org.velneto.foodjis

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.velneto.foodjis.pgpid.U5
import java.util.Calendar
import java.util.Locale

/**
 * Builds a U5 EID from a place and an instant, typed by hand or filled in from this device.
 */
class U5Make(private val context: Activity, private val onChange: () -> Unit) {
  /**
   * Null unless date, time, latitude and longitude all parse and are in range; only update writes
   * it.
   */
  var eid: String? = null
    private set
  private val latitude = number(R.string.u5_lat)
  private val longitude = number(R.string.u5_lon)
  /**
   * A move on the map writes the position into both fields, and their watchers then run update.
   */
  private val map = U5MapView(context).apply { onMoved = { lat, lon -> place(lat, lon) } }
  /**
   * The listener of the pending single-fix request, or null when none is pending. The timeout
   * compares against it by identity to tell whether its own request is still open.
   */
  private var waiting: android.location.LocationListener? = null
  private val here = Buttons.compact(context, context.getString(R.string.u5_here)) { locate() }
  private val note = TextView(context).apply {
    textSize = 12f
    setTextColor(context.getColor(R.color.base_content_muted))
    setPadding(0, Journey.dp(context, 4), 0, 0)
    visibility = View.GONE
  }
  private val date = DateFields(context) { update() }
  private val time = EditText(context).apply {
    setHint(context.getString(R.string.u5_time_hint))
    inputType = InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME
    Fields.keepPrivate(this)
    addTextChangedListener(Fields.watch { update() })
  }
  /**
   * The length filter limits input to three digits, so 0..999; update counts an empty or
   * non-numeric value as 0.
   */
  private val millis = EditText(context).apply {
    setHint(context.getString(R.string.u5_ms))
    inputType = InputType.TYPE_CLASS_NUMBER
    filters = arrayOf(InputFilter.LengthFilter(3))
    Fields.keepPrivate(this)
    addTextChangedListener(Fields.watch { update() })
  }
  private val result = TextView(context).apply {
    textSize = 15f
    setTypeface(Typeface.MONOSPACE)
    setPadding(Journey.dp(context, 12), Journey.dp(context, 8),
      Journey.dp(context, 12), Journey.dp(context, 8))
    background = GradientDrawable().apply {
      cornerRadius = context.resources.getDimension(R.dimen.radius_box)
      setColor(context.getColor(R.color.base_200))
    }
  }

  val view: View = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    addView(Journey.paragraph(context, context.getString(R.string.u5_place_hint), true))
    addView(map, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, Journey.dp(context, 200)
    ).apply { topMargin = Journey.dp(context, 4) })
    addView(LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = android.view.Gravity.CENTER_VERTICAL
      addView(latitude, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
      addView(longitude, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
      addView(here, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    })
    addView(note)
    addView(Journey.paragraph(context, context.getString(R.string.u5_instant_hint), true))
    addView(date)
    addView(LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = android.view.Gravity.CENTER_VERTICAL
      addView(time, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f))
      addView(millis, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
      addView(Buttons.compact(context, context.getString(R.string.u5_now)) { now() },
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    })
    addView(TextView(context).apply {
      setText(R.string.u5_result)
      textSize = 12f
      setTextColor(context.getColor(R.color.base_content_muted))
      setPadding(0, Journey.dp(context, 12), 0, Journey.dp(context, 4))
    })
    addView(result)
  }
  /**
   * Runs once so the result text starts filled, which also calls onChange during construction.
   */
  init { update() }

  // Signed decimal field for a coordinate, kept out of keyboard suggestions.
  private fun number(hint: Int): EditText = EditText(context).apply {
    setHint(context.getString(hint))
    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or
      InputType.TYPE_NUMBER_FLAG_DECIMAL
    Fields.keepPrivate(this)
    addTextChangedListener(Fields.watch { update() })
  }

  // Fills date, time and milliseconds from the current clock.
  private fun now() {
    val now = Calendar.getInstance()
    // Calendar.MONTH counts from 0, so January becomes 1.
    date.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH))
    // Locale.ROOT keeps ASCII digits: 9:05:03 becomes "09:05:03", which update's parser accepts.
    // Each setText here runs update again.
    time.setText(String.format(Locale.ROOT, "%02d:%02d:%02d",
      now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND)))
    millis.setText(now.get(Calendar.MILLISECOND).toString())
  }

  // Fills the place from the newest last known coarse location, asking for the
  // permission first or waiting for a fresh fix when none is known.
  fun locate() {
    // The permission answer goes to the Activity's onRequestPermissionsResult under
    // LOCATION_REQUEST. This class never sees it, so the Activity must call locate again or
    // refused.
    if (context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
      != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      context.requestPermissions(
        arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION), LOCATION_REQUEST)
      return
    }
    // Clears any message left from an earlier attempt.
    say(0)
    val service = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    if (service == null) {
      say(R.string.u5_here_unknown)
      return
    }
    // Each provider is read separately, and runCatching turns a failing read into null. The fix
    // with the latest time wins: a network fix at 1000 ms loses to a passive one at 5000 ms.
    val known = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
      .mapNotNull { runCatching { service.getLastKnownLocation(it) }.getOrNull() }
      .maxByOrNull { it.time }
    if (known != null) {
      arrive(known)
      return
    }
    waitForOne(service)
  }

  fun refused() = say(R.string.u5_here_denied)

  // Listens for one network fix, giving up after PATIENCE.
  private fun waitForOne(service: LocationManager) {
    val listener = object : android.location.LocationListener {
      override fun onLocationChanged(location: Location) = arrive(location)
      @Deprecated("Deprecated in Java") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
      override fun onProviderEnabled(provider: String) {}
      override fun onProviderDisabled(provider: String) {}
    }
    // Set before registering, so forget can undo a registration that failed.
    waiting = listener
    val registered = runCatching {
      // Zero interval and zero distance take the first fix at once. The main looper makes arrive
      // touch views on the UI thread.
      service.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
    }.isSuccess
    if (!registered) {
      // The button is not yet disabled here; forget only clears waiting and re-enables it.
      forget()
      say(R.string.u5_here_unknown)
      return
    }
    here.isEnabled = false
    here.setText(R.string.u5_here_searching)
    here.postDelayed({
      // An arrival that already happened also left waiting as null, so only still
      // holding the SAME listener means time ran out.
      if (waiting === listener) {
        forget()
        say(R.string.u5_here_unknown)
      }
    }, PATIENCE)
  }

  private fun arrive(location: Location) {
    // Clearing waiting first makes the pending timeout do nothing and stops further fixes from
    // this listener.
    forget()
    map.moveTo(location.latitude, location.longitude, FOUND_ZOOM)
    place(location.latitude, location.longitude)
  }

  // Stops waiting for a fix and restores the button.
  fun forget() {
    // Returns at once when nothing is pending, so repeated calls do nothing; failures from
    // removeUpdates are swallowed.
    val listener = waiting ?: return
    waiting = null
    val service = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    runCatching { service?.removeUpdates(listener) }
    here.isEnabled = true
    here.setText(R.string.u5_here)
  }

  private fun place(lat: Double, lon: Double) {
    // Two decimals with a dot separator: 52.5163 becomes "52.52". The setText calls trigger
    // update.
    latitude.setText(String.format(Locale.ROOT, "%.2f", lat))
    longitude.setText(String.format(Locale.ROOT, "%.2f", lon))
  }

  // Shows a message under the coordinates; zero hides it.
  private fun say(message: Int) {
    note.visibility = if (message == 0) View.GONE else View.VISIBLE
    if (message != 0) note.setText(message)
  }

  /**
   * A comma is read as a decimal point, so "-12,5" gives -12.5. A value outside ±limit, such as 91
   * for latitude, gives null.
   */
  private fun coordinate(field: EditText, limit: Double): Double? =
    field.text.toString().trim().replace(',', '.').toDoubleOrNull()
      ?.takeIf { it in -limit..limit }

  private fun update() {
    val lat = coordinate(latitude, 90.0)
    val lon = coordinate(longitude, 180.0)
    val instant = date.value()
    // hh:mm or hh:mm:ss; missing seconds count as 0.
    val stamp = time.text.toString().trim().ifEmpty { null }?.let { raw ->
      val parts = raw.split(':').map { it.toIntOrNull() }
      // "7:5" becomes (7, 5, 0). "24:00", "1:2:3:4" and "a:10" give null.
      if (parts.size !in 2..3 || parts.any { it == null }) return@let null
      Triple(parts[0]!!, parts[1]!!, parts.getOrNull(2) ?: 0)
        .takeIf { it.first in 0..23 && it.second in 0..59 && it.third in 0..59 }
    }
    // An empty time field passes a null stamp to U5.epochMs; only text that is present but
    // unparsable blocks the result.
    val timeInvalid = time.text.isNotBlank() && stamp == null
    val millisValue = millis.text.toString().toIntOrNull() ?: 0
    // instant carries the three date parts from date.value(); without it no epoch is computed.
    val epoch = if (instant != null && !timeInvalid) {
      U5.epochMs(instant.first, instant.second, instant.third, stamp, millisValue)
    } else null
    eid = if (epoch != null && lat != null && lon != null) U5.of(epoch, lat, lon) else null
    // The u5_no_date text shows whenever any part is missing, not only the date.
    result.text = eid ?: context.getString(R.string.u5_no_date)
    // A valid typed coordinate moves the map.
    if (lat != null && lon != null) map.moveTo(lat, lon)
    // Called after every recompute, including when eid became null.
    onChange()
  }

  companion object {
    /**
     * Public so the Activity can match the permission result to this request.
     */
    const val LOCATION_REQUEST = 91
    /**
     * Milliseconds waitForOne waits for a fix before showing u5_here_unknown.
     */
    private const val PATIENCE = 20_000L
    private const val FOUND_ZOOM = 13
  }
}
