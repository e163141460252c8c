/*
 * Foreground service that posts one ongoing, low-importance notification each time it is started
 * and runs in the foreground until it is stopped.
 */
package com.cytevan.dronemapper.flight

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.cytevan.dronemapper.R

/** Keeps the app process alive in the background for the duration of a mapping flight. */
class FlightForegroundService : Service() {
    /**
     * Binding is not supported; callers start the service and do not bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Notification channels exist only from API 26, and creating the same "flight" channel id
        // again on later starts does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("flight", "Mapping flight", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val note = NotificationCompat.Builder(this, "flight")
            .setContentTitle("Drone Mapper")
            .setContentText("Mapping mission in progress — keep this app open.")
            .setSmallIcon(R.drawable.ic_launcher)
            .setOngoing(true)
            .build()
        // The fixed id 42 means repeated starts update one notification rather than posting new
        // ones.
        startForeground(42, note)
        // START_STICKY asks the system to recreate the service with a null intent if the process
        // is killed.
        return START_STICKY
    }
}
