package com.example

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.irc.IrcClient
import com.example.localization.AppLanguage
import com.example.localization.MorseLocalization
import com.example.ui.viewmodel.IrcViewModel
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.Socket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * The real IRC server of the tests: Debian's ngircd with src/test/resources/ngircd.conf, started
 * once for the test JVM and stopped when it ends. The app reaches it under its own host name,
 * which surefire's hosts file points at this machine.
 */
object IrcServer {
    private var process: Process? = null

    init {
        Runtime.getRuntime().addShutdownHook(Thread { stop() })
    }

    private fun isUp() = runCatching { Socket(IrcClient.SERVER_HOST, IrcClient.SERVER_PORT).close() }.isSuccess

    @Synchronized
    fun start() {
        if (isUp()) return
        val conf = File("src/test/resources/ngircd.conf").absoluteFile
        process = ProcessBuilder("ngircd", "-n", "-f", conf.path)
            .redirectErrorStream(true)
            .redirectOutput(File("target/ngircd.log"))
            .start()
        repeat(100) {
            if (isUp()) return
            Thread.sleep(100)
        }
        error("ngircd did not start, see target/ngircd.log")
    }

    @Synchronized
    fun stop() {
        process?.destroy()
        process?.waitFor()
        process = null
    }
}

/**
 * ViewModelProvider's AndroidViewModelFactory keeps the first Application it is given in a static,
 * while each Robolectric test has an Application of its own: forget it before the activity starts.
 */
class FreshViewModelFactory : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }
}

// NICKLEN is 9 on the server.
fun uniqueNick(prefix: String) = prefix + Random.nextInt(36 * 36 * 36 * 36).toString(36)

/** Runs the main looper, with its clock, until the condition holds. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** A view model as MainActivity holds it, logged in and in #general. */
fun connectedViewModel(nick: String, password: String = "", remember: Boolean = false): IrcViewModel {
    IrcServer.start()
    val viewModel = IrcViewModel(ApplicationProvider.getApplicationContext())
    viewModel.connect(nick, nick, nick, password, remember)
    waitFor { viewModel.activeChannel.value == "#general" }
    return viewModel
}

/** Fills the login form (default language) as a user would and taps connect. */
fun ComposeTestRule.logIn(nick: String) {
    val s = MorseLocalization.getStrings(AppLanguage.ID)
    onNodeWithText(s.labelNick).performTextInput(nick)
    onNodeWithText(s.labelIdent).performTextInput(nick)
    onNodeWithText(s.labelUsername).performTextInput(nick)
    onNodeWithText(s.btnConnect).performScrollTo().performClick()
}

/** A second user on the server: a plain socket that speaks IRC lines. */
class IrcPeer(val nick: String) : AutoCloseable {
    private val socket = Socket(IrcClient.SERVER_HOST, IrcClient.SERVER_PORT)
    private val writer = socket.getOutputStream().bufferedWriter()
    private val lines = LinkedBlockingQueue<String>()

    init {
        thread(isDaemon = true) {
            runCatching {
                socket.getInputStream().bufferedReader().forEachLine { line ->
                    if (line.startsWith("PING ")) send("PONG " + line.substring(5)) else lines.add(line)
                }
            }
        }
        send("NICK $nick")
        send("USER $nick 0 * :Peer $nick")
        await { " 001 " in it }
    }

    fun join(channel: String) {
        send("JOIN $channel")
        await { " 366 " in it }
    }

    fun send(line: String) = synchronized(writer) {
        writer.write(line + "\r\n")
        writer.flush()
    }

    /** The next line from the server that matches, skipping the others. */
    fun await(timeoutMs: Long = 10_000, match: (String) -> Boolean): String {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val line = lines.poll((end - System.currentTimeMillis()).coerceAtLeast(0), TimeUnit.MILLISECONDS)
                ?: throw AssertionError("$nick got no matching line")
            if (match(line)) return line
        }
    }

    override fun close() {
        runCatching { send("QUIT") }
        socket.close()
    }
}
