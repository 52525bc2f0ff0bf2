/*
 * Registers the notification channels once, when the application process starts, before any notice
 * alert can be posted.
 */
package com.example

import android.app.Application
import com.example.notification.MorseNotificationManager

class MorseAsiaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Initialize notification channels upon start
        MorseNotificationManager.createNotificationChannels(this)
    }
}
