/*
 * Checks MorseApiHandler against a MockWebServer. It tests how each response shape becomes
 * WebNotice items, and which fetched notices raise a system notification. It also checks that a
 * connected view model shows the handler's default welcome notice as a broadcast message. Each
 * fetch queues exactly one response and then requests it, so calls pair one to one with queued
 * bodies.
 */
package com.example

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.api.MorseApiHandler
import com.example.data.MessageType
import com.example.data.WebNotice
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WebNoticesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()

    @After
    fun stopServer() = server.shutdown()

    /**
     * runBlocking lets the suspending fetchNotices run inside plain test code; the URL points at
     * the mock server, which answers with the queued status and body.
     */
    private fun MorseApiHandler.fetch(body: String, code: Int = 200): Result<List<WebNotice>> = runBlocking {
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        fetchNotices(server.url("/api/handler/").toString())
    }

    @Test
    fun everyResponseShapeBecomesNotices() {
        val handler = MorseApiHandler(app)
        // The bare number 7 is skipped, and subject and content stand in for title and message.
        val array = handler.fetch("""[{"id":"a","title":"A","message":"m"}, 7, {"id":"b","subject":"B","content":"c"}]""").getOrThrow()
        assertEquals(listOf("a" to "m", "b" to "c"), array.map { it.id to it.message })
        assertEquals("B", array[1].title)

        for (key in listOf("data", "notices", "announcements")) {
            assertEquals("$key-1", handler.fetch("""{"$key":[{"id":"$key-1","text":"t"}]}""").getOrThrow().single().id)
        }

        // A lone object becomes one notice, with _id, body and level read as id, message and
        // level.
        val single = handler.fetch("""{"_id":"x","title":"T","body":"B","level":"warn"}""").getOrThrow().single()
        assertEquals(listOf("x", "T", "B", "warn"), listOf(single.id, single.title, single.message, single.level))

        val text = "Net tonight at 20:00 " + "z".repeat(300)
        assertEquals(text, handler.fetch(text).getOrThrow().single().message)
        val malformed = "{\"id\": " + "y".repeat(300)
        // Text that starts like JSON but cannot be parsed is cut to its first 200 characters,
        // while the plain text above keeps all 321 of its characters.
        assertEquals(malformed.take(200), handler.fetch(malformed).getOrThrow().single().message)

        assertTrue(handler.fetch("down", code = 503).isFailure)
    }

    @Test
    fun onlyNoticesNewAfterTheFirstLoadAlert() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        val manager = shadowOf(notifications)
        val handler = MorseApiHandler(app)
        // The first load only records the notices already present, so notice 1 raises no alert.
        handler.fetch("""[{"id":"1","title":"First","message":"m"}]""")
        assertTrue(manager.allNotifications.isEmpty())

        handler.fetch("""[{"id":"1","title":"First","message":"m"},{"id":"2","title":"Second","message":"n"}]""")
        // Only notice 2 is new relative to the first load, so exactly one notification, titled
        // Second, is posted.
        assertEquals(listOf("Second"), manager.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) })

        // Text, and notices without an id, alert once each: fetched again they are not new.
        for ((body, last) in listOf("Net tonight" to "Pemberitahuan Radio.Example",
                """[{"title":"Third","message":"o"},{"title":"Fourth","message":"p"}]""" to "Fourth")) {
            // Clearing before each fetch makes allNotifications show only what that fetch posted.
            notifications.cancelAll()
            handler.fetch(body)
            // For the two notices without an id, one notification remains, titled after the later
            // notice; plain text gets the fixed title given in the pair.
            assertEquals(listOf(last), manager.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
            notifications.cancelAll()
            handler.fetch(body)
            assertTrue(manager.allNotifications.isEmpty())
        }
    }

    @Test
    fun chatShowsTheWelcomeBroadcastAfterConnecting() {
        val welcome = MorseApiHandler(app).getDefaultWelcomeNotice()
        val vm = connectedViewModel(uniqueNick("wb"))
        // The broadcast text is expected as the welcome title in brackets, then a space and its
        // message.
        waitFor { vm.messages.value.any { it.type == MessageType.API_BROADCAST && it.text == "[${welcome.title}] ${welcome.message}" } }
    }
}
