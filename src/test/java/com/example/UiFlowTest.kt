/*
 * Drives MainActivity through Robolectric and the Compose test rules. It covers filling the login
 * form, chatting against a local IRC server with a second scripted client, following a
 * notification tap, changing settings, stepping back out of screens, and ending the connection.
 * Widgets are found by their visible text or content description. Assertions check the screen and
 * also side effects: queued service start or stop intents, posted notifications and stored
 * preferences.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.AppPreferences
import com.example.data.AppThemeMode
import com.example.localization.AppLanguage
import com.example.localization.MorseLocalization
import com.example.service.IrcService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class UiFlowTest {
    /**
     * With order 0 this rule wraps the compose rule, so its setup runs before MainActivity is
     * launched and its teardown runs after the activity is closed.
     */
    @get:Rule(order = 0)
    val freshViewModelFactory = FreshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Widgets are located by the text of these strings, so the screen must show AppLanguage.ID
     * text when each test starts.
     */
    private val s = MorseLocalization.getStrings(AppLanguage.ID)

    /**
     * Reads the current semantics tree without asserting, so it serves presence checks and,
     * negated, absence checks. With substring set, a label also matches inside longer text, such
     * as a nick within a user row.
     */
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls shows until it is true and fails the test with a timeout after 15 seconds.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { shows(text, substring) }

    /**
     * Goes through the dispatcher on the UI thread, so any back callbacks the screens registered
     * handle the press as a hardware back would.
     */
    private fun pressBack() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun requiredFieldsBlockConnecting() {
        // Nothing has been typed, so one click must show all three field errors at once.
        compose.onNodeWithText(s.btnConnect).performScrollTo().performClick()
        compose.onNodeWithText(s.errorNickRequired).assertExists()
        compose.onNodeWithText(s.errorIdentRequired).assertExists()
        compose.onNodeWithText(s.errorUsernameRequired).assertExists()
        // No startService intent was queued, so the form check stopped the login before any
        // connection attempt.
        assertTrue(shadowOf(compose.activity.application).peekNextStartedService() == null)
    }

    @Test
    fun chatChannelListAndUserList() {
        IrcServer.start()
        // The peer joins #radio first, so the channel is already listed with a member when this
        // user searches and joins later.
        IrcPeer(uniqueNick("aa")).use { peer ->
            peer.join("#radio")
            compose.logIn(uniqueNick("zz"))
            waitForText("Topic #general: General chat for everyone")

            compose.onNodeWithText(s.inputHint).performTextInput("hello world")
            compose.onNodeWithContentDescription(s.btnSend).performClick()
            waitForText("hello world")

            compose.onNodeWithText(s.cmdList).performClick()
            waitForText("#radio", substring = true)
            assertTrue(shows("General chat for everyone"))
            compose.onNodeWithText(s.searchHint).performTextInput("radio")
            // With the filter "radio", the count reads one channel and #general's topic drops out
            // of the list.
            compose.onNodeWithText(s.channelCountTemplate.format(1)).assertExists()
            assertTrue(!shows("General chat for everyone"))
            compose.onNodeWithText(s.btnJoin).performClick()
            waitForText("Topic #radio: Radio nets and schedules")

            compose.onNodeWithContentDescription(s.usersInChannel.format("#radio")).performClick()
            waitForText(peer.nick, substring = true)
            // The first tagUser entry is taken; the text "nick: " appearing afterwards shows that
            // the tag inserted the peer's nick.
            compose.onAllNodesWithText(s.tagUser)[0].performClick()
            waitForText("${peer.nick}: ")

            compose.onNodeWithContentDescription(s.usersInChannel.format("#radio")).performClick()
            waitForText(s.privateMessage)
            compose.onAllNodesWithText(s.privateMessage)[0].performClick()
            waitForText(s.channelWelcome.format(peer.nick))
            // Closing the private tab must remove every node showing the peer's nick, as the wait
            // below checks.
            compose.onNodeWithContentDescription("${s.btnClose} ${peer.nick}").performClick()
            compose.waitUntil(5_000) { !shows(peer.nick) }
        }
    }

    @Test
    fun notificationTapOpensItsChannelInTheRunningActivity() {
        IrcServer.start()
        // Granting the permission allows the app to post notifications under Robolectric, so the
        // notification list can be checked below.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = shadowOf(compose.activity.getSystemService(NotificationManager::class.java))
        val me = uniqueNick("tp")
        compose.logIn(me)
        waitForText("Topic #general: General chat for everyone")
        IrcPeer(uniqueNick("tq")).use { peer ->
            peer.send("PRIVMSG $me :are you there")
            // The message arrives while #general is open, so the peer's nick shows but the message
            // text stays hidden until its channel is opened.
            waitForText(peer.nick)
            compose.waitUntil(5_000) { manager.allNotifications.isNotEmpty() }
            // single() also asserts that exactly one notification was posted; its content intent
            // must name the peer's nick as target_channel.
            val tap = shadowOf(manager.allNotifications.single().contentIntent).savedIntent
            assertEquals(peer.nick, tap.getStringExtra("target_channel"))
            assertTrue(!shows("are you there"))

            // As Android hands a tap to the running activity (SINGLE_TOP)
            compose.runOnUiThread {
                // onNewIntent is protected in Activity, so reflection is used to call it on the
                // live activity with the tapped intent.
                Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                    .apply { isAccessible = true }
                    .invoke(compose.activity, tap)
            }
            waitForText("are you there")
        }
    }

    @Test
    fun settingsApplyAtOnceAndAreKept() {
        compose.onNodeWithContentDescription(s.menuSettings).performClick()
        compose.onNodeWithText("English").performScrollTo().performClick()
        val en = MorseLocalization.getStrings(AppLanguage.EN)
        waitForText(en.settingsDone)
        compose.onNodeWithText(en.settingsDark).performScrollTo().performClick()
        compose.onNodeWithText(en.settingsMentionOnly).performScrollTo().performClick()
        compose.onNodeWithText(en.settingsDone).performClick()
        waitForText(en.btnConnect)

        val prefs = AppPreferences(ApplicationProvider.getApplicationContext<Context>())
        assertEquals(AppLanguage.EN, prefs.language)
        assertEquals(AppThemeMode.DARK, prefs.themeMode)
        assertTrue(prefs.notificationSettings.mentionsOnly)
    }

    @Test
    fun backStepsThenDisconnects() {
        IrcServer.start()
        val app = shadowOf(compose.activity.application)
        val nick = uniqueNick("bk")
        // Ticking remember before logging in is what makes the form refill after the disconnect,
        // as checked below.
        compose.onNodeWithText(s.labelRemember).performScrollTo().performClick()
        compose.logIn(nick)
        waitForText("Topic #general: General chat for everyone")
        // nextStartedService removes the intent from Robolectric's queue, so this intent can be
        // read only once.
        val started = app.nextStartedService
        assertEquals(IrcService::class.java.name, started.component?.className)
        assertEquals(nick, started.getStringExtra("nick"))

        compose.onNodeWithText(s.cmdList).performClick()
        waitForText(s.sheetTitle)
        // The first back closes the channel list sheet, the second returns from *Status to
        // #general, and the third opens the disconnect dialog.
        pressBack()
        compose.waitUntil(5_000) { !shows(s.sheetTitle) }

        compose.onNodeWithText("*Status").performClick()
        compose.waitUntil(5_000) { !shows("Topic #general: General chat for everyone") }
        pressBack()
        waitForText("Topic #general: General chat for everyone")

        pressBack()
        waitForText(s.dialogDisconnectTitle)
        compose.onNodeWithText(s.dialogDisconnectConfirm).performClick()
        waitForText(s.btnConnect)
        // The login was remembered, so nick, ident and username come back filled.
        assertEquals(3, compose.onAllNodesWithText(nick).fetchSemanticsNodes().size)
        // IrcViewModel stops the service a second after the QUIT.
        var stopped: Intent? = null
        compose.waitUntil(5_000) {
            // Each pass advances the main looper's clock by 500 ms and runs whatever fell due, so
            // the delayed stop runs after about two passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            stopped = app.nextStoppedService
            stopped != null
        }
        assertEquals(IrcService::class.java.name, stopped?.component?.className)
    }

    @Test
    fun closingTheAppEndsTheConnection() {
        IrcServer.start()
        val app = shadowOf(compose.activity.application)
        val me = uniqueNick("cl")
        IrcPeer(uniqueNick("cp")).use { peer ->
            peer.join("#general")
            compose.logIn(me)
            // The peer shares #general, so it sees this user's JOIN now and, once the activity is
            // destroyed, its QUIT.
            peer.await { it.startsWith(":$me!") && " JOIN " in it }
            // Destroying the activity stands in for the user closing the app; the service must
            // then send QUIT and be stopped.
            compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
            peer.await { it.startsWith(":$me!") && " QUIT " in it }
            assertEquals(IrcService::class.java.name, app.nextStoppedService?.component?.className)
        }
    }

    @Test
    fun failedConnectionReturnsToLoginWithItsText() {
        // With the server down, the connection attempt fails; restarting it in finally brings the
        // server back even if an assertion throws.
        IrcServer.stop()
        try {
            compose.logIn(uniqueNick("er"))
            waitForText(s.connErrorToast)
            compose.onNodeWithText(s.btnConnect).assertExists()
        } finally {
            IrcServer.start()
        }
    }
}
