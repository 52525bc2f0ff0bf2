package com.example

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.NotificationSettings
import com.example.service.IrcService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NotificationTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = app.getSystemService(NotificationManager::class.java)!!

    private fun posted(): List<Notification> = shadowOf(manager).allNotifications

    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE).orEmpty()

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun viewModelRulesDecideWhatIsPosted() {
        val me = uniqueNick("nr")
        val vm = connectedViewModel(me)
        IrcPeer(uniqueNick("np")).use { peer ->
            peer.join("#general")
            // Seen in #general while in the foreground: muted; a private message still notifies.
            peer.send("PRIVMSG #general :plain words")
            peer.send("PRIVMSG $me :direct")
            waitFor { posted().any { it.title() == "${peer.nick} (${peer.nick})" } }
            assertTrue(posted().none { it.title().endsWith("(#general)") })

            // A mention on the active channel notifies.
            peer.send("PRIVMSG #general :hey $me")
            waitFor { posted().any { it.title() == "${peer.nick} (#general)" } }

            // In the background own messages still never notify, other ones do.
            manager.cancelAll()
            vm.isAppInForeground = false
            vm.sendMessage(peer.nick, "mine")
            peer.send("PRIVMSG #general :background words")
            waitFor { posted().any { it.title() == "${peer.nick} (#general)" } }
            assertEquals(1, posted().size)

            // Mentions only: only highlights, even in the background.
            manager.cancelAll()
            vm.updateNotificationSettings(NotificationSettings(mentionsOnly = true))
            peer.send("PRIVMSG #general :more words")
            peer.send("PRIVMSG #general :$me look")
            waitFor { posted().any { it.title() == "${peer.nick} (#general)" } }
            waitFor { vm.messages.value.any { it.text == "$me look" } }
            assertEquals(1, posted().size)

            // Disabled: nothing at all.
            manager.cancelAll()
            vm.updateNotificationSettings(NotificationSettings(enabled = false))
            peer.send("PRIVMSG $me :anyone?")
            waitFor { vm.messages.value.any { it.text == "anyone?" } }
            runCatching { waitFor(1_000) { posted().isNotEmpty() } }
            assertTrue(posted().isEmpty())
        }
    }

    @Test
    fun serviceGoesForegroundWithTheNick() {
        IrcService.start(app, "alice")
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(IrcService::class.java, intent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT)!!.contains("alice"))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    }
}
