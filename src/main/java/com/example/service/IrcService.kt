/*
 * Runs a foreground service whose only job is the ongoing connection notification. start()
 * launches it through startForegroundService. onStartCommand must then call startForeground
 * promptly, or the system stops the app. Each start call rebuilds the notification with the nick
 * carried in its intent, and stop() ends the service, which takes the notification away.
 */
package com.example.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.example.R
import com.example.notification.MorseNotificationManager

/**
 * Keeps the process in the foreground while connected. The connection itself lives in the
 * view model's IrcClient; this service only holds the ongoing notification.
 */
class IrcService : Service() {

    companion object {
        private const val EXTRA_NICK = "nick"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context, nick: String) {
            ContextCompat.startForegroundService(context, Intent(context, IrcService::class.java).putExtra(EXTRA_NICK, nick))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, IrcService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, or one without the extra, gives an empty nick rather than an exception.
        val nick = intent?.getStringExtra(EXTRA_NICK).orEmpty()
        val notification = NotificationCompat.Builder(this, MorseNotificationManager.CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.img_app_icon)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Terhubung sebagai $nick")
            .setOngoing(true)
            .build()
        // The type passed here is the data sync type. The same id is used on every start, so a
        // repeated start() updates the one notification in place.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // After the system kills the service it does not recreate it, so the service runs again
        // only after another start() call.
        return START_NOT_STICKY
    }
}
