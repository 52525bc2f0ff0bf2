package com.example

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.AppPreferences
import com.example.data.ConnectionStatus
import com.example.data.MessageType
import com.example.ui.viewmodel.IrcViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class IrcClientTest {

    private fun IrcViewModel.waitForMessage(match: (com.example.data.IrcMessage) -> Boolean) =
        waitFor { messages.value.any(match) }

    @Test
    fun channelAndPrivateMessagesShow() {
        val me = uniqueNick("cm")
        val vm = connectedViewModel(me)
        IrcPeer(uniqueNick("pa")).use { peer ->
            peer.join("#general")
            peer.send("PRIVMSG #general :hello all")
            vm.waitForMessage { it.sender == peer.nick && it.target == "#general" && it.text == "hello all" && it.type == MessageType.CHAT }

            peer.send("PRIVMSG $me :psst")
            vm.waitForMessage { it.target == peer.nick && it.text == "psst" && it.isHighlight }
            assertTrue(peer.nick in vm.joinedChannels.value)
        }
    }

    @Test
    fun ctcpActionsAndRepliesUseTheFraming() {
        val me = uniqueNick("ct")
        val vm = connectedViewModel(me)
        IrcPeer(uniqueNick("pb")).use { peer ->
            peer.join("#general")
            vm.sendMessage("#general", "/me waves")
            peer.await { it.endsWith("PRIVMSG #general :\u0001ACTION waves\u0001") }

            peer.send("PRIVMSG $me :\u0001VERSION\u0001")
            peer.await { it.endsWith("NOTICE ${peer.nick} :\u0001VERSION ChatNet v0.1\u0001") }
            peer.send("PRIVMSG $me :\u0001PING 12345\u0001")
            peer.await { it.endsWith("NOTICE ${peer.nick} :\u0001PING 12345\u0001") }
            peer.send("PRIVMSG $me :\u0001CLIENTINFO\u0001")
            peer.await { "\u0001CLIENTINFO " in it && "ACTION" in it }
            peer.send("PRIVMSG $me :\u0001TIME\u0001")
            peer.await { "NOTICE ${peer.nick} :\u0001TIME " in it }

            // An incoming ACTION is shown as one, never as plain chat.
            peer.send("PRIVMSG #general :\u0001ACTION dances\u0001")
            vm.waitForMessage { it.type == MessageType.ACTION && it.text == "dances" && it.sender == peer.nick }
            assertFalse(vm.messages.value.any { it.type == MessageType.CHAT && it.text.contains("\u0001") })
        }
    }

    @Test
    fun slashCommandsReachTheServer() {
        val me = uniqueNick("sc")
        val vm = connectedViewModel(me)
        IrcPeer(uniqueNick("pc")).use { peer ->
            vm.sendMessage("#general", "/join radio")
            waitFor { "#radio" in vm.joinedChannels.value && vm.activeChannel.value == "#radio" }

            vm.sendMessage("#radio", "/msg ${peer.nick} over here")
            peer.await { it.endsWith("PRIVMSG ${peer.nick} :over here") }
            assertEquals(peer.nick, vm.activeChannel.value)

            vm.sendMessage(peer.nick, "/nick ${me}x")
            waitFor { vm.currentNick.value == "${me}x" }

            vm.sendMessage("#radio", "/part #radio")
            waitFor { "#radio" !in vm.joinedChannels.value }
        }
    }

    @Test
    fun noticesMotdAndServerErrorsAreRouted() {
        IrcServer.start()
        IrcPeer(uniqueNick("pn")).use { peer ->
            // Members seen in NAMES route a private notice to their channel.
            peer.join("#general")
            val me = uniqueNick("nt")
            val vm = connectedViewModel(me)
            vm.waitForMessage { it.sender == "MOTD" && it.text.contains("Welcome to the ChatNet test server") }
            waitFor { vm.channelUsers.value["#general"].orEmpty().any { it.nick == peer.nick } }
            peer.send("NOTICE $me :psst")
            vm.waitForMessage { it.type == MessageType.NOTICE && it.target == "#general" && it.text == "psst" && it.isHighlight }

            peer.join("#locked")
            peer.send("MODE #locked +i")
            peer.await { "MODE #locked +i" in it }
            vm.sendMessage("#general", "/join #locked")
            vm.waitForMessage { it.target == "*Status" && it.text.startsWith("⚠️ Gagal bergabung ke #locked") }
            vm.sendMessage("#general", "/whois nobody42")
            vm.waitForMessage { it.target == "*Status" && it.type == MessageType.SYSTEM && it.text == "No such nick or channel name" }
        }
    }

    @Test
    fun linesSentInARowKeepTheirOrder() {
        val me = uniqueNick("or")
        val vm = connectedViewModel(me)
        IrcPeer(uniqueNick("po")).use { peer ->
            peer.join("#general")
            for (n in 1..12) vm.sendMessage("#general", "line $n")
            for (n in 1..12) assertTrue(peer.await { it.startsWith(":$me!") && " PRIVMSG " in it }.endsWith(":line $n"))
        }
    }

    @Test
    fun nickInUseIsRetriedWithUnderscore() {
        IrcServer.start()
        IrcPeer(uniqueNick("nu")).use { peer ->
            val vm = connectedViewModel(peer.nick)
            assertEquals(peer.nick + "_", vm.currentNick.value)
            assertEquals(ConnectionStatus.CONNECTED, vm.connectionStatus.value)
        }
    }

    @Test
    fun serverPingIsAnswered() {
        val vm = connectedViewModel(uniqueNick("pg"))
        // ngircd pings after 5 idle seconds and drops a client that does not answer in 5 more.
        Thread.sleep(12_000)
        assertEquals(ConnectionStatus.CONNECTED, vm.connectionStatus.value)
        IrcPeer(uniqueNick("pd")).use { peer ->
            vm.sendMessage("#general", "/msg ${peer.nick} still here")
            peer.await { it.endsWith(":still here") }
        }
    }

    @Test
    fun rememberedLoginIsKeptOnlyWhenAsked() {
        val me = uniqueNick("rm")
        connectedViewModel(me, remember = true)
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val prefs = AppPreferences(context)
        assertTrue(prefs.rememberCredentials)
        assertEquals(me, prefs.savedNick)
        assertEquals(me, prefs.savedUsername)

        connectedViewModel(uniqueNick("rn"), remember = false)
        val after = AppPreferences(context)
        assertFalse(after.rememberCredentials)
        assertEquals("", after.savedNick)
    }
}
