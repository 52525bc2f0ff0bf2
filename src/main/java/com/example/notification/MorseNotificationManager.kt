/*
 * Sets up the app's notification channels and posts two kinds of alert: one per conversation for
 * messages, and a single one for web notices. The channels must exist before anything is posted,
 * because each builder names a channel id. Message alerts pick one of four pre-made channels from
 * the user's sound and vibrate toggles. Both post methods return without posting when the
 * notification permission is missing.
 */
package com.example.notification

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.MainActivity
import com.example.R
import com.example.data.NotificationSettings

object MorseNotificationManager {
    const val CHANNEL_SERVICE = "irc_connection"
    const val CHANNEL_WEB_NOTICES = "web_notices"
    /**
     * A fixed id, so each new web notice replaces the one shown before it instead of stacking.
     */
    private const val API_NOTICE_ID = 2

    /**
     * A channel's sound and vibration cannot change once it is created, so each of the four
     * combinations of the sound and vibrate settings has a message channel of its own.
     */
    fun messageChannelId(sound: Boolean, vibrate: Boolean): String =
        "irc_messages" + (if (sound) "_sound" else "") + (if (vibrate) "_vibrate" else "")

    /**
     * Builds the two fixed channels plus one message channel for each sound and vibrate pair. For
     * example, sound=false and vibrate=true gives the id irc_messages_vibrate with the name
     * "Messages, vibrate". Creating a channel whose id already exists only updates its name, so
     * running this on every start leaves each channel's sound and vibration as first created.
     */
    fun createNotificationChannels(context: Context) {
        val channels = mutableListOf(
            NotificationChannel(CHANNEL_SERVICE, "IRC connection", NotificationManager.IMPORTANCE_LOW),
            NotificationChannel(CHANNEL_WEB_NOTICES, "Web notices", NotificationManager.IMPORTANCE_DEFAULT)
        )
        for (sound in listOf(true, false)) {
            for (vibrate in listOf(true, false)) {
                channels += NotificationChannel(
                    messageChannelId(sound, vibrate),
                    "Messages" + (if (sound) ", sound" else "") + (if (vibrate) ", vibrate" else ""),
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    // A channel plays the default sound unless it is cleared, so the silent
                    // variants set it to null explicitly.
                    if (!sound) setSound(null, null)
                    enableVibration(vibrate)
                }
            }
        }
        NotificationManagerCompat.from(context).createNotificationChannels(channels)
    }

    // From API 33 on nothing may be posted without the runtime grant.
    private fun canPost(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * One notification per target, replaced by the next message to it. A tap opens the running
     * MainActivity (or a new one) with "target_channel" = target.
     */
    fun showMessageNotification(context: Context, sender: String, text: String, target: String, settings: NotificationSettings) {
        // The enabled toggle is checked here, so callers can pass every message and leave the
        // on/off decision to this method.
        if (!settings.enabled || !canPost(context)) return
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("target_channel", target)
        // Using the target's hash as the request code keeps one PendingIntent per target.
        // FLAG_UPDATE_CURRENT refreshes its extras, and from API 31 on a mutability flag such as
        // FLAG_IMMUTABLE must be given.
        val tap = PendingIntent.getActivity(
            context, target.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, messageChannelId(settings.sound, settings.vibrate))
            .setSmallIcon(R.drawable.img_app_icon)
            .setContentTitle("$sender ($target)")
            .setContentText(text)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // This is the same id as the request code above, so a later message to the same target
        // replaces the earlier notification.
        NotificationManagerCompat.from(context).notify(target.hashCode(), notification)
    }

    /**
     * The enabled toggle is not checked here: web notices ignore the message notification settings
     * and need only the permission.
     */
    fun showApiNoticeNotification(context: Context, title: String, message: String) {
        if (!canPost(context)) return
        val notification = NotificationCompat.Builder(context, CHANNEL_WEB_NOTICES)
            .setSmallIcon(R.drawable.img_app_icon)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(API_NOTICE_ID, notification)
    }
}
