package com.example

import androidx.core.app.NotificationManagerCompat
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.localization.AppLanguage
import com.example.localization.MorseLocalization
import com.example.notification.MorseNotificationManager
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule(order = 0)
    val freshViewModelFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startCreatesChannelsAndShowsLogin() {
        val manager = NotificationManagerCompat.from(ApplicationProvider.getApplicationContext<Context>())
        val ids = manager.notificationChannels.map { it.id }
        assertTrue(ids.containsAll(listOf(MorseNotificationManager.CHANNEL_SERVICE, MorseNotificationManager.messageChannelId(true, true))))

        val s = MorseLocalization.getStrings(AppLanguage.ID)
        compose.onNodeWithText(s.connectTitle).assertExists()
        compose.onNodeWithText(s.btnConnect).assertExists()
        compose.onNodeWithText("irc.chatnet.example:6667").assertExists()
    }
}
