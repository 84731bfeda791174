/*
 * Keeps an ongoing notification that mirrors the deadline from PinCache, with an action that
 * forgets the PIN. The companion's sync starts or stops the service from Settings and that
 * deadline. Each start redraws the notification, ensures the SSH agent server, handles the forget
 * action and stops if nothing is held. show() also schedules expire on the main looper, which
 * redraws or stops once the deadline has passed, and onDestroy cancels it.
 */
package org.velneto.foodjis

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.text.DateFormat
import java.util.Date
import org.velneto.foodjis.pgpid.PinCache

/**
 * Foreground service that shows until when the PIN is held and offers to forget it. It stops once
 * nothing is held any more.
 */
class PinKeeper : Service() {

    /** Start only when the hold is kept and something is held. */
    companion object {
        fun sync(context: Context) {
            val app = context.applicationContext
            val keeper = Intent(app, PinKeeper::class.java)
            // Both conditions are read afresh on each call, so calling sync after any change to
            // the setting or the cache brings the service into line.
            if (Settings(app).persistent && PinCache.deadline() != null) {
                // Starting may be refused; that is ignored.
                runCatching { ContextCompat.startForegroundService(app, keeper) }
            } else {
                // Stopping a service that is not running does nothing, so this branch can run on
                // every sync.
                app.stopService(keeper)
            }
        }

        private const val CHANNEL = "pin"
        /**
         * Every startForeground uses this one id, so each show replaces the same notification
         * instead of adding another.
         */
        private const val NOTIFICATION = 28721
        private const val FORGET = "org.velneto.foodjis.PIN_FORGET"
    }

    private val main = Handler(Looper.getMainLooper())
    // Re-posted by each show() from the current deadline rather than a repeating loop.
    private val expire = Runnable {
        if (PinCache.deadline() == null) stopSelf() else show()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs before the forget check so startForeground is called on every start after
        // startForegroundService, even when the service stops at once below.
        show()
        SshAgentServer.ensure(this)
        // After forgetting, the deadline is null and the check below stops the service.
        if (intent?.action == FORGET) PinCache.forget()
        if (PinCache.deadline() == null) {
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun show() {
        val deadline = PinCache.deadline()
        val notes = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notes.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    getString(R.string.pin_keeper_channel),
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same pending intent on every show.
        val forget = PendingIntent.getService(
            this, 0,
            Intent(this, PinKeeper::class.java).setAction(FORGET),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // With no deadline the time is left empty in the text.
        val until = deadline?.let { DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it)) } ?: ""
        val note = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.notify_pin)
            .setContentTitle(getString(R.string.pin_keeper_title))
            .setContentText(getString(R.string.pin_keeper_until, until))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(0, getString(R.string.pin_keeper_forget), forget)
            .build()

        // From API 34 a foreground service must pass its type to startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION,
                note,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(NOTIFICATION, note)
        }

        // Removing first keeps at most one expire pending.
        main.removeCallbacks(expire)
        // The delay is the time left plus one second, so the deadline has passed when expire runs:
        // deadline 10:00:00, now 09:59:00 gives 61000 ms.
        deadline?.let { main.postDelayed(expire, it - System.currentTimeMillis() + 1000) }
    }

    override fun onDestroy() {
        // Without this a pending expire could call show or stopSelf on a destroyed service.
        main.removeCallbacks(expire)
        super.onDestroy()
    }
}
