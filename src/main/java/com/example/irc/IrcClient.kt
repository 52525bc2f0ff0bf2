/*
 * Runs one IRC session over a plain TCP socket and exposes its state to the UI as Kotlin flows.
 * connect opens the socket, sends the registration lines and then reads server lines one by one
 * into parseIrcLine. The parser turns those lines into changes to the status, nick, window,
 * user-list and channel-list flows, and into IrcMessage entries added through addMessage. All
 * outgoing traffic, whether from UI calls, the heartbeat or the parser, goes through sendRaw,
 * which queues each line on a single-threaded write dispatcher. The socket, reader and writer
 * fields are shared by the read loop, that write queue and cleanup. Window names follow one rule:
 * names starting with '#' are channels, STATUS_CHANNEL collects server output, and any other name
 * is a private query.
 */
package com.example.irc

import android.util.Log
import com.example.data.ConnectionStatus
import com.example.data.IrcChannelInfo
import com.example.data.IrcMessage
import com.example.data.IrcUser
import com.example.data.MessageType
import com.example.data.WebNotice
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds a single connection at a time; calling connect again while CONNECTING or CONNECTED does
 * nothing, so disconnect must run first to switch sessions.
 */
class IrcClient {

    companion object {
        private const val TAG = "ChatNetIrcClient"
        const val SERVER_HOST = "irc.chatnet.example"
        const val SERVER_PORT = 6667
        /**
         * Joined automatically after the 001 welcome, and used as the fallback window when leaving
         * a channel would leave no window at all.
         */
        const val DEFAULT_CHANNEL = "#general"
        /**
         * Starts with '*' rather than '#', so every "startsWith('#')" check treats it as neither a
         * channel nor a nick it could message.
         */
        const val STATUS_CHANNEL = "*Status"
    }

    /**
     * These three are set by the connect coroutine and nulled by cleanup; sendRaw reads writer
     * only when its queued coroutine runs, so a line queued while writer is null is never written.
     */
    private var socket: Socket? = null
    private var reader: BufferedReader? = null
    private var writer: BufferedWriter? = null

    /**
     * SupervisorJob keeps one failed child, such as a failing emit or the heartbeat, from
     * cancelling the read loop and the other coroutines in this scope.
     */
    private val clientScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    // Lines are written one at a time, in the order they were sent
    @OptIn(ExperimentalCoroutinesApi::class)
    private val writeDispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * Kept so a new connect can cancel a previous read loop before starting its own.
     */
    private var connectionJob: Job? = null
    /**
     * Cancelled and nulled by cleanup, so the heartbeat ends with the connection.
     */
    private var pingJob: Job? = null

    // Flows for UI state
    private val _connectionStatus = MutableStateFlow(ConnectionStatus.DISCONNECTED)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()

    private val _currentNick = MutableStateFlow("")
    val currentNick: StateFlow<String> = _currentNick.asStateFlow()

    /**
     * Window list for the UI; holds '#' channels, query nicks and STATUS_CHANNEL, with no
     * duplicates because it is a set.
     */
    private val _joinedChannels = MutableStateFlow<Set<String>>(setOf(STATUS_CHANNEL))
    val joinedChannels: StateFlow<Set<String>> = _joinedChannels.asStateFlow()

    /**
     * Not checked against joinedChannels; setActiveChannel and openQuery may point it at any name.
     */
    private val _activeChannel = MutableStateFlow(STATUS_CHANNEL)
    val activeChannel: StateFlow<String> = _activeChannel.asStateFlow()

    // Chat messages of all channels
    private val _messages = MutableStateFlow<List<IrcMessage>>(emptyList())
    /**
     * Capped at 1000 entries by addMessage; cleared by connect and disconnect but not by cleanup.
     */
    val messages: StateFlow<List<IrcMessage>> = _messages.asStateFlow()

    // Discovered channels from LIST command (/list)
    private val _channelList = MutableStateFlow<List<IrcChannelInfo>>(emptyList())
    val channelList: StateFlow<List<IrcChannelInfo>> = _channelList.asStateFlow()

    // Loading status for channel discovery
    private val _isFetchingChannelList = MutableStateFlow(false)
    val isFetchingChannelList: StateFlow<Boolean> = _isFetchingChannelList.asStateFlow()

    // Users inside each joined channel (to show OPs, voiced users and members)
    private val _channelUsers = MutableStateFlow<Map<String, List<IrcUser>>>(emptyMap())
    /**
     * Filled only when a 366 end-of-names reply arrives, keyed by the channel name as the server
     * sent it.
     */
    val channelUsers: StateFlow<Map<String, List<IrcUser>>> = _channelUsers.asStateFlow()

    // Broadcast of each new message
    private val _incomingMessageEvent = MutableSharedFlow<IrcMessage>()
    /**
     * Has no replay or buffer, so emit suspends until current subscribers take the value, and
     * messages emitted with no subscriber are lost.
     */
    val incomingMessageEvent: SharedFlow<IrcMessage> = _incomingMessageEvent.asSharedFlow()

    // Temporary collections for compiling LIST (322) and NAMES (353) replies
    private val tempChannelList = Collections.synchronizedList(mutableListOf<IrcChannelInfo>())
    /**
     * Not synchronized; it is touched only by the 353 and 366 branches of parseIrcLine, which run
     * on the single read-loop coroutine, while tempChannelList is also cleared from
     * requestChannelList on the caller's thread.
     */
    private val tempUsersMap = mutableMapOf<String, MutableList<IrcUser>>()

    // Saved credentials
    private var savedNick = ""
    /**
     * savedPassword is used twice: as the PASS line at registration and again as the NickServ
     * IDENTIFY after 001.
     */
    private var savedIdent = ""
    private var savedUsername = ""
    private var savedPassword = ""

    /**
     * Connect to the ChatNet IRC server
     */
    fun connect(nick: String, ident: String, username: String, password: String = "") {
        // The check and the later CONNECTING assignment are not atomic, so two callers racing here
        // can both pass.
        if (_connectionStatus.value == ConnectionStatus.CONNECTING || _connectionStatus.value == ConnectionStatus.CONNECTED) {
            return
        }

        // Reset caches on new login session connect
        _messages.value = emptyList()
        // Clears every window's state from the last session, because the server will resend joins
        // and names for the new one.
        _channelUsers.value = emptyMap()
        _joinedChannels.value = setOf(STATUS_CHANNEL)
        _activeChannel.value = STATUS_CHANNEL

        // Format credentials
        savedNick = nick.trim()
        // Example of the fallback: nick "Guest_42" with a blank ident gives "guest42", because
        // underscores are dropped here although the explicit-ident path keeps them.
        savedIdent = if (ident.isBlank()) {
            // The same nick-derived value is used when filtering an explicit ident leaves nothing,
            // for example when the ident is "@@@".
            nick.lowercase().filter { it.isLetterOrDigit() }
        } else {
            // Anything after @ (e.g. in an e-mail address) is ignored
            ident.trim().substringBefore("@").filter { it.isLetterOrDigit() || it == '-' || it == '_' }
                .let { if (it.isBlank()) nick.lowercase().filter { c -> c.isLetterOrDigit() } else it }
        }
        // Becomes the realname in the USER line, so it may contain spaces; it is sent after the
        // trailing colon.
        savedUsername = (if (username.isBlank()) nick else username).trim()
        savedPassword = password.trim()

        // Set before the server confirms the nick, so a 433 or a NICK echo later may change it.
        _currentNick.value = savedNick
        _connectionStatus.value = ConnectionStatus.CONNECTING

        addSystemMessage("Menghubungkan ke ChatNet Network ($SERVER_HOST:$SERVER_PORT)...", STATUS_CHANNEL)

        // Cancelling an old job makes its catch block see isActive false, so a deliberate cancel
        // is not reported as a connection error.
        connectionJob?.cancel()
        connectionJob = clientScope.launch(Dispatchers.IO) {
            try {
                // Connect with a 15 second timeout
                val newSocket = Socket().apply {
                    // Stability settings
                    tcpNoDelay = true
                    // keepAlive turns on TCP-level probes, and the 20-second PING heartbeat adds
                    // traffic at the IRC level on top of them.
                    keepAlive = true
                    // With no read timeout, readLine blocks until data, end of stream or a socket
                    // close from cleanup wakes it.
                    soTimeout = 0 // Infinite read timeout
                    // Linger on close: close may block for up to 3 seconds while unsent data, such
                    // as a QUIT, is still being delivered.
                    setSoLinger(true, 3)
                    connect(InetSocketAddress(SERVER_HOST, SERVER_PORT), 15000)
                }

                // The fields are assigned before the first sendRaw so the queued registration
                // lines find a non-null writer.
                socket = newSocket
                reader = BufferedReader(InputStreamReader(newSocket.getInputStream(), StandardCharsets.UTF_8))
                writer = BufferedWriter(OutputStreamWriter(newSocket.getOutputStream(), StandardCharsets.UTF_8))

                // Send standard IRC REGISTRATION commands
                if (savedPassword.isNotEmpty()) {
                    // PASS must come before NICK and USER for the server to accept it during
                    // registration, which is why the password is checked first.
                    sendRaw("PASS $savedPassword")
                }
                sendRaw("NICK $savedNick")
                // Example: ident "guest42" and username "Guest User" give "USER guest42 0 * :Guest
                // User".
                sendRaw("USER $savedIdent 0 * :$savedUsername")

                // Start PING heartbeat loop
                startPingHeartbeat()

                // Read loop
                while (isActive) {
                    // A null from readLine means the server closed the stream; the loop ends
                    // normally and finally sets DISCONNECTED.
                    val line = reader?.readLine() ?: break
                    // Each line is parsed on this IO coroutine before the next is read, so parser
                    // state such as tempUsersMap sees one line at a time.
                    parseIrcLine(line)
                }
            } catch (e: Exception) {
                // After a disconnect or a new connect cancels this job, the exception from the
                // closed socket is ignored instead of being shown as an error.
                if (isActive) {
                    Log.e(TAG, "IRC Connection error", e)
                    addSystemMessage("Koneksi terputus: ${e.localizedMessage ?: e.message}")
                    // ERROR survives the finally block below; only a status other than ERROR is
                    // replaced with DISCONNECTED.
                    _connectionStatus.value = ConnectionStatus.ERROR
                }
            } finally {
                // This may run after disconnect has already called cleanup; cleanup null-checks
                // each field, so the second call finds nothing left to close.
                cleanup()
                if (_connectionStatus.value != ConnectionStatus.ERROR) {
                    _connectionStatus.value = ConnectionStatus.DISCONNECTED
                }
            }
        }
    }

    /**
     * Sends a PING every 20 seconds while connected to keep the connection alive
     */
    private fun startPingHeartbeat() {
        // A second connect replaces the heartbeat instead of running two at once.
        pingJob?.cancel()
        pingJob = clientScope.launch(Dispatchers.IO) {
            while (isActive) {
                delay(20_000)
                // Nothing is sent before the 001 welcome sets CONNECTED, so the loop idles during
                // registration.
                if (_connectionStatus.value == ConnectionStatus.CONNECTED) {
                    // The current time in milliseconds gives a token that differs on each ping;
                    // the server's PONG reply is not handled by any branch of the parser.
                    val pingToken = System.currentTimeMillis().toString()
                    sendRaw("PING $pingToken")
                }
            }
        }
    }

    /**
     * Disconnect from IRC server
     */
    fun disconnect(quitMessage: String = "Leaving ChatNet IRC") {
        // Runs on the write dispatcher, so the QUIT is written after every line already queued by
        // sendRaw.
        clientScope.launch(writeDispatcher) {
            try {
                // From DISCONNECTED or ERROR no QUIT is sent, but the finally block still cleans
                // up and clears messages.
                if (_connectionStatus.value == ConnectionStatus.CONNECTED || _connectionStatus.value == ConnectionStatus.CONNECTING) {
                    _connectionStatus.value = ConnectionStatus.DISCONNECTING
                    writer?.apply {
                        // Written directly rather than through sendRaw, so it is not queued behind
                        // itself and is flushed before the delay.
                        write("QUIT :$quitMessage\r\n")
                        flush()
                    }
                    // Waits 1.2 seconds before cleanup closes the socket, giving the server a
                    // window to receive the QUIT.
                    delay(1200)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error in disconnect", e)
            } finally {
                cleanup()
                // DISCONNECTED is set even when the read loop already set ERROR, because this runs
                // later or after it.
                _connectionStatus.value = ConnectionStatus.DISCONNECTED
                _messages.value = emptyList()
            }
        }
    }

    /**
     * Tears down the socket in a fixed order: flush pending output, half-close the output side,
     * then close the streams and the socket, each step wrapped so one failure does not skip the
     * rest.
     */
    private fun cleanup() {
        pingJob?.cancel()
        pingJob = null
        try {
            writer?.flush()
        } catch (e: Exception) {}
        try {
            // shutdownOutput sends the end-of-stream to the server while the input side is still
            // open.
            socket?.shutdownOutput()
        } catch (e: Exception) {}
        try {
            reader?.close()
            writer?.close()
            socket?.close()
        } catch (e: Exception) {
            // Ignore close errors
        }
        reader = null
        writer = null
        socket = null
        // Windows reset to just the status window; messages and channelUsers are left for
        // disconnect or the next connect to clear.
        _joinedChannels.value = setOf(STATUS_CHANNEL)
        _activeChannel.value = STATUS_CHANNEL
    }

    /**
     * Raw IRC command sender
     */
    fun sendRaw(line: String) {
        // Keep passwords out of the log
        val logLine = if (line.startsWith("PASS ") || line.contains("IDENTIFY ", ignoreCase = true)) {
            // Replaces the last space-separated word with ****, for example "PRIVMSG NickServ
            // :IDENTIFY abc" becomes "PRIVMSG NickServ :IDENTIFY ****"; the real line is still the
            // one written.
            line.substringBeforeLast(' ') + " ****"
        } else {
            line
        }
        // Returns right away; the write happens later on the one-at-a-time dispatcher, and
        // failures are only logged.
        clientScope.launch(writeDispatcher) {
            try {
                writer?.apply {
                    write("$line\r\n")
                    flush()
                    Log.d(TAG, "SENT: $logLine")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error sending line: $logLine", e)
            }
        }
    }

    /**
     * Sends a public or private message. Also supports slash commands!
     */
    fun sendChatMessage(target: String, messageText: String) {
        // Trimming also means a line of only spaces is dropped, and a "/" after leading spaces
        // still counts as a command.
        val cleanText = messageText.trim()
        if (cleanText.isEmpty()) return

        if (cleanText.startsWith("/")) {
            handleSlashCommand(cleanText)
        } else {
            // Send standard PRIVMSG
            sendRaw("PRIVMSG $target :$cleanText")
            // Insert sender's own message into view
            val selfMsg = IrcMessage(
                sender = _currentNick.value,
                target = target,
                text = cleanText,
                type = MessageType.CHAT,
                isSelf = true
            )
            // The local echo is added right away, without waiting for the queued write, because
            // the server does not send a client's own PRIVMSG back to it.
            addMessage(selfMsg)
        }
    }

    /**
     * Translates slashes into raw IRC requests
     */
    private fun handleSlashCommand(commandStr: String) {
        // Everything after the first space stays one parameter; "/msg bob hi there" gives cmd
        // "MSG" and param "bob hi there".
        val body = commandStr.substring(1)
        val args = body.split(" ", limit = 2)
        val cmd = args[0].uppercase()
        val param = if (args.size > 1) args[1] else ""

        when (cmd) {
            "JOIN" -> {
                // "/join android" and "/join #android" both join "#android".
                val chan = if (param.startsWith("#")) param else "#$param"
                joinChannel(chan)
            }
            "PART" -> {
                // A bare "/part" leaves the window being viewed, even when that window is a query
                // or the status window.
                val chan = if (param.isNotBlank()) param else _activeChannel.value
                partChannel(chan)
            }
            "ME" -> {
                val target = _activeChannel.value
                sendRaw("PRIVMSG $target :\u0001ACTION $param\u0001")
                addMessage(IrcMessage(
                    sender = _currentNick.value,
                    target = target,
                    text = param,
                    type = MessageType.ACTION,
                    isSelf = true
                ))
            }
            "NICK" -> {
                if (param.isNotBlank()) {
                    // Only asks the server; currentNick changes when the server echoes NICK back
                    // to the parser.
                    sendRaw("NICK $param")
                }
            }
            "LIST" -> {
                requestChannelList()
            }
            "QUIT" -> {
                // "/quit" with no text sends the reason "Quit".
                disconnect(param.ifBlank { "Quit" })
            }
            "MSG" -> {
                val parts = param.split(" ", limit = 2)
                // A message with no text, such as "/msg bob", is ignored.
                if (parts.size == 2) {
                    val targetNick = parts[0]
                    openQuery(targetNick)
                    // openQuery runs first, so the reply window exists and is active before the
                    // echo is added.
                    sendRaw("PRIVMSG $targetNick :${parts[1]}")
                    addMessage(IrcMessage(
                        sender = _currentNick.value,
                        target = targetNick,
                        text = parts[1],
                        type = MessageType.CHAT,
                        isSelf = true
                    ))
                }
            }
            "QUERY" -> {
                if (param.isNotBlank()) {
                    // Opens the window locally only; no line goes to the server.
                    openQuery(param.trim())
                }
            }
            "CTCP" -> {
                val parts = param.split(" ", limit = 2)
                if (parts.size == 2) {
                    val targetUser = parts[0]
                    val ctcpCmd = parts[1].uppercase()
                    sendRaw("PRIVMSG $targetUser :\u0001$ctcpCmd\u0001")
                }
            }
            "VERSION" -> {
                addSystemMessage("ChatNet IRC Client v0.1 • Android (RFC 1459/2812)")
                if (param.isNotBlank()) {
                    // With a nick it asks that user's client via CTCP; without one it sends the
                    // server VERSION command.
                    sendRaw("PRIVMSG $param :\u0001VERSION\u0001")
                } else {
                    sendRaw("VERSION")
                }
            }
            "WHO" -> {
                // With no argument it queries the active window, which may be a channel or a nick.
                val target = if (param.isNotBlank()) param else _activeChannel.value
                sendRaw("WHO $target")
            }
            "MOTD" -> {
                sendRaw("MOTD")
            }
            "NOTICE" -> {
                val parts = param.split(" ", limit = 2)
                if (parts.size == 2) {
                    val targetName = parts[0]
                    val msgText = parts[1]
                    sendRaw("NOTICE $targetName :$msgText")
                    addMessage(IrcMessage(
                        sender = _currentNick.value,
                        target = if (targetName.startsWith("#")) targetName else _activeChannel.value,
                        text = msgText,
                        type = MessageType.NOTICE,
                        isSelf = true
                    ))
                }
            }
            else -> {
                // Forward unhandled command as raw line
                sendRaw(commandStr.substring(1))
            }
        }
    }

    /**
     * Open a query (private chat) with a user
     */
    fun openQuery(nick: String) {
        // Strips one '@' and then one '+', in that order: "@+bob" becomes "bob" but "+@bob"
        // becomes "@bob".
        var cleanNick = nick.trim()
        if (cleanNick.startsWith("@")) cleanNick = cleanNick.substring(1)
        if (cleanNick.startsWith("+")) cleanNick = cleanNick.substring(1)
        if (cleanNick.isBlank()) return

        // The set is copied and reassigned because a StateFlow only emits when given a new value.
        val channels = _joinedChannels.value.toMutableSet()
        if (!channels.contains(cleanNick)) {
            channels.add(cleanNick)
            _joinedChannels.value = channels
        }
        // Switches to the window even when it already existed.
        _activeChannel.value = cleanNick
    }

    /**
     * Closes a private message query or parts a channel
     */
    fun closeQueryOrPart(channelOrNick: String) {
        // The status window can never be closed through this method.
        if (channelOrNick == STATUS_CHANNEL) return

        if (channelOrNick.startsWith("#")) {
            // Channels go through partChannel so the server is told; a query window below is only
            // removed locally.
            partChannel(channelOrNick)
        } else {
            // Remove PM
            val channels = _joinedChannels.value.toMutableSet()
            channels.remove(channelOrNick)
            _joinedChannels.value = channels
            // Reset active if needed
            if (_activeChannel.value == channelOrNick) {
                // Falls back to the first channel in insertion order, or the status window when no
                // channel is joined.
                val firstChan = channels.firstOrNull { it.startsWith("#") }
                _activeChannel.value = firstChan ?: STATUS_CHANNEL
            }
        }
    }

    /**
     * Fetches server channel lists via /list
     */
    fun requestChannelList() {
        // Set here as well as on 321, so the loading state shows before the server answers; only
        // 323 clears it.
        _isFetchingChannelList.value = true
        // Clearing here and again on 321 keeps rows from an earlier LIST out of this one.
        tempChannelList.clear()
        addSystemMessage("Meminta daftar channel dari ChatNet (/list)...")
        sendRaw("LIST")
    }

    /**
     * Join Channel
     */
    fun joinChannel(channelName: String) {
        val target = if (channelName.startsWith("#")) channelName else "#$channelName"
        // joinedChannels is not changed here; the window appears when the server echoes JOIN back
        // to the parser.
        sendRaw("JOIN $target")
    }

    /**
     * Leave Channel
     */
    fun partChannel(channelName: String) {
        // The window is removed locally right away; the server's PART echo later removes it again,
        // which changes nothing the second time.
        sendRaw("PART $channelName :Leaving channel")
        val channels = _joinedChannels.value.toMutableSet()
        channels.remove(channelName)
        _joinedChannels.value = channels
        // Choose next window
        if (_activeChannel.value == channelName) {
            // Example: with windows {*Status, #a, #b} and #b active, leaving #b makes *Status
            // active, since the set keeps insertion order.
            _activeChannel.value = channels.firstOrNull() ?: DEFAULT_CHANNEL
        }
    }

    /**
     * Accepts any name and does not add it to joinedChannels.
     */
    fun setActiveChannel(channel: String) {
        _activeChannel.value = channel
    }

    // ============================================
    // IRC PARSER
    // ============================================
    private fun parseIrcLine(rawLine: String) {
        // Every received line is logged before parsing, including lines that no branch below
        // handles.
        Log.d(TAG, "RECV: $rawLine")

        // Standard Ping reply
        if (rawLine.startsWith("PING ")) {
            // The token keeps its colon: "PING :abc" is answered with "PONG :abc".
            val token = rawLine.substring(5)
            sendRaw("PONG $token")
            return
        }

        // Parse components of RFC1459: [:<prefix>] <command> <params> [:<text>]
        var prefix = ""
        // Worked example: ":bob!u@h PRIVMSG #a :hi there" gives prefix "bob!u@h", cmd "PRIVMSG",
        // paramsList ["#a", "hi there"] and senderNick "bob".
        var text = ""
        var cmd = ""
        val paramsList = mutableListOf<String>()

        var rest = rawLine
        if (rest.startsWith(":")) {
            val spaceIdx = rest.indexOf(' ')
            if (spaceIdx != -1) {
                // A line starting with ':' but without a space keeps its ':' and is parsed as if
                // it had no prefix.
                prefix = rest.substring(1, spaceIdx)
                rest = rest.substring(spaceIdx + 1)
            }
        }

        // Searched after the prefix is removed, so a colon inside the prefix, such as in an IPv6
        // host, is not taken as the start of the trailing text.
        val trailingIdx = rest.indexOf(" :")
        if (trailingIdx != -1) {
            text = rest.substring(trailingIdx + 2)
            rest = rest.substring(0, trailingIdx)
        }

        // Filtering out blanks lets runs of spaces between parameters count as one separator.
        val commandParts = rest.split(" ").filter { it.isNotBlank() }
        if (commandParts.isNotEmpty()) {
            cmd = commandParts[0].uppercase()
            if (commandParts.size > 1) {
                paramsList.addAll(commandParts.subList(1, commandParts.size))
            }
        }
        // An empty trailing part such as "TOPIC #a :" still adds an empty last parameter, so
        // parameter positions stay as they are on the wire.
        if (text.isNotEmpty() || trailingIdx != -1) {
            paramsList.add(text)
        }

        // Prefix processing: sender
        val senderNick = prefix.substringBefore('!')

        // Upper-casing the command makes the branches match whatever case the server uses;
        // numerics are compared as three-digit strings.
        when (cmd) {
            // SERVER STATUS CONNECTED
            "001" -> {
                // Only this welcome moves the status to CONNECTED, which also starts the heartbeat
                // pings.
                _connectionStatus.value = ConnectionStatus.CONNECTED
                val welcome = paramsList.lastOrNull() ?: "Terhubung ke ChatNet Network!"
                addSystemMessage(welcome, STATUS_CHANNEL)
                
                // Identification
                if (savedPassword.isNotEmpty()) {
                    sendRaw("PRIVMSG NickServ :IDENTIFY $savedPassword")
                    addSystemMessage("Mengirim autentikasi NickServ...", STATUS_CHANNEL)
                }
                
                // Join default channels
                addSystemMessage("Bergabung otomatis ke $DEFAULT_CHANNEL...", STATUS_CHANNEL)
                joinChannel(DEFAULT_CHANNEL)
            }

            // GREETING, CONFIG, INFO
            "002", "003", "004", "005", "250", "251", "252", "253", "254", "255", "265", "266" -> {
                // Drops the first parameter, the client's own nick, and joins the rest: "005 me
                // CHANTYPES=# NETWORK=X :are supported" shows "CHANTYPES=# NETWORK=X are
                // supported".
                val displayText = if (paramsList.size > 1) paramsList.subList(1, paramsList.size).joinToString(" ") else paramsList.firstOrNull() ?: ""
                if (displayText.isNotBlank()) {
                    addMessage(IrcMessage(
                        sender = "Server",
                        target = STATUS_CHANNEL,
                        text = displayText,
                        type = MessageType.SYSTEM
                    ))
                }
            }

            // LIST REQUEST RESPONSES
            "321" -> {
                // RPL_LISTSTART
                tempChannelList.clear()
                // Set here too so that a LIST the server sends on its own still shows the loading
                // state.
                _isFetchingChannelList.value = true
            }
            "322" -> {
                // RPL_LIST (e.g., :server 322 user #channel <userCount> :<topic>)
                if (paramsList.size >= 3) {
                    // paramsList[0] is our nick, so the channel, count and topic sit at indexes 1,
                    // 2 and 3; a count that is not a number becomes 0.
                    val name = paramsList[1]
                    val users = paramsList[2].toIntOrNull() ?: 0
                    val topic = if (paramsList.size >= 4) paramsList[3] else ""
                    tempChannelList.add(IrcChannelInfo(name, users, topic))
                }
            }
            "323" -> {
                // RPL_LISTEND
                _isFetchingChannelList.value = false
                // Iterating a synchronizedList needs the list's own lock, which is why the sort
                // runs inside synchronized(tempChannelList).
                _channelList.value = synchronized(tempChannelList) { tempChannelList.sortedByDescending { it.userCount } }
                addSystemMessage("Daftar channel ChatNet diperbarui: ${_channelList.value.size} channel ditemukan.")
            }
            "332" -> {
                // RPL_TOPIC (e.g., :server 332 nick #channel :<topic>)
                if (paramsList.size >= 3) {
                    // Index 0 is our nick; the topic goes into the channel's own window.
                    val chan = paramsList[1]
                    val topic = paramsList[2]
                    addMessage(IrcMessage(
                        sender = "Server",
                        target = chan,
                        text = "Topic $chan: $topic",
                        type = MessageType.TOPIC
                    ))
                }
            }
            "353" -> {
                // RPL_NAMREPLY (e.g., :server 353 user = #channel :@op +voice normal)
                if (paramsList.size >= 4) {
                    // Index 1 is the channel type symbol ("=", "*" or "@"), so the channel is at 2
                    // and the names at 3.
                    val channel = paramsList[2]
                    val namesString = paramsList[3]
                    // A large channel arrives as several 353 lines; getOrPut keeps adding to one
                    // list until 366 closes it.
                    val currentUsers = tempUsersMap.getOrPut(channel) { mutableListOf() }
                    val namesArr = namesString.split(" ").filter { it.isNotBlank() }
                    
                    // Only the first prefix character is examined, giving at most one of op or
                    // voice per user.
                    namesArr.forEach { uStr ->
                        var isOp = false
                        var isVoice = false
                        var userNick = uStr
                        if (userNick.startsWith("@")) {
                            isOp = true
                            userNick = userNick.substring(1)
                        } else if (userNick.startsWith("+")) {
                            isVoice = true
                            userNick = userNick.substring(1)
                        }
                        
                        // Duplicates are matched by nick ignoring case, so a name repeated across
                        // 353 lines is stored once.
                        if (currentUsers.none { it.nick.equals(userNick, ignoreCase = true) }) {
                            currentUsers.add(IrcUser(userNick, isOp, isVoice))
                        }
                    }
                }
            }
            "366" -> {
                // RPL_ENDOFNAMES
                if (paramsList.size >= 2) {
                    // Example: names "@zed", "amy" and "+bob" end up sorted as zed, bob, amy.
                    val chan = paramsList[1]
                    val list = tempUsersMap[chan] ?: emptyList()
                    // Operators first, Voice second, then by name
                    val sortedList = list.sortedWith(compareByDescending<IrcUser> { it.isOp }
                        .thenByDescending { it.isVoice }
                        .thenBy { it.nick.lowercase() })
                    // Replaces this channel's whole user list while keeping the entries of every
                    // other channel.
                    val currentState = _channelUsers.value.toMutableMap()
                    currentState[chan] = sortedList
                    _channelUsers.value = currentState
                    // Removing the builder lets a later NAMES request for the same channel start
                    // from empty.
                    tempUsersMap.remove(chan)
                }
            }
            "375", "372", "376" -> {
                // MOTD
                val motdText = paramsList.lastOrNull() ?: ""
                // Start, body and end lines each become a status message, so the MOTD shows line
                // by line in order.
                addMessage(IrcMessage(
                    sender = "MOTD",
                    target = STATUS_CHANNEL,
                    text = motdText,
                    type = MessageType.SYSTEM
                ))
            }

            // ERROR: NICKNAME IN USE
            "433" -> {
                // Index 1 is the nick that was refused; when absent the current nick is used
                // instead.
                val takenNick = paramsList.getOrNull(1) ?: _currentNick.value
                // Each refusal appends one more underscore: "bob" then "bob_" then "bob__".
                val newNick = "${takenNick}_"
                _currentNick.value = newNick
                addSystemMessage("Nick '$takenNick' sudah digunakan. Mencoba ganti ke '$newNick'...")
                sendRaw("NICK $newNick")
            }
            
            // JOIN ERROR RESPONSES (invite only, banned, bad key)
            "473", "474", "475" -> {
                // In these replies index 1 is the channel and the last parameter is the server's
                // reason.
                val chan = paramsList.getOrNull(1) ?: ""
                val reason = paramsList.lastOrNull() ?: "Tidak dapat bergabung"
                addSystemMessage("⚠️ Gagal bergabung ke $chan: $reason")
            }

            // CAPABILITIES (logs CAP replies to the status window)
            "CAP" -> {
                // Simplified Capability negotiation logger
                val subcommand = paramsList.getOrNull(1)?.uppercase() ?: ""
                // Uses index 2 when present, otherwise the last parameter, and otherwise an empty
                // string.
                val capsList = paramsList.getOrNull(2) ?: paramsList.lastOrNull() ?: ""
                val capMsg = when {
                    subcommand == "" -> "Caps supported: $capsList"
                    subcommand == "" -> "Caps set: $capsList"
                    else -> "CAP $subcommand: $capsList"
                }
                // CAP replies are only shown; nothing is sent back to the server.
                addMessage(IrcMessage(
                    sender = "Server",
                    target = STATUS_CHANNEL,
                    text = capMsg,
                    type = MessageType.SYSTEM
                ))
            }

            // JOIN EVENT: When anyone (including yourself) joins channel
            "JOIN" -> {
                // The channel may arrive as a middle or a trailing parameter; trimming and
                // dropping a leading ':' give the bare name either way.
                val target = paramsList.firstOrNull()?.trim() ?: ""
                val channel = if (target.startsWith(":")) target.substring(1) else target
                // A join is ours when the prefix nick matches currentNick ignoring case; only then
                // does a window open and become active.
                if (senderNick.equals(_currentNick.value, ignoreCase = true)) {
                    // It is me!
                    val channels = _joinedChannels.value.toMutableSet()
                    channels.add(channel)
                    _joinedChannels.value = channels
                    _activeChannel.value = channel
                    addSystemMessage("Anda telah bergabung ke $channel", channel)
                } else {
                    addMessage(IrcMessage(
                        sender = senderNick,
                        target = channel,
                        text = "bergabung ke $channel",
                        type = MessageType.JOIN
                    ))
                }
            }

            // NICK EVENT: User becomes new nick
            "NICK" -> {
                val newNick = paramsList.firstOrNull() ?: ""
                // After a 433 retry, currentNick already holds the new name, so the server's
                // confirmation comes from that new name.
                if (senderNick.equals(_currentNick.value, ignoreCase = true)) {
                    _currentNick.value = newNick
                    addSystemMessage("Nick Anda berganti menjadi $newNick")
                } else {
                    addSystemMessage("$senderNick sekarang dikenal sebagai $newNick")
                }
            }

            // PART EVENT
            "PART" -> {
                val chan = paramsList.firstOrNull()?.trim() ?: ""
                val reason = paramsList.getOrNull(1) ?: ""
                // Our own PART from the server repeats partChannel's local removal and picks the
                // next window by the same rule.
                if (senderNick.equals(_currentNick.value, ignoreCase = true)) {
                    val channels = _joinedChannels.value.toMutableSet()
                    channels.remove(chan)
                    _joinedChannels.value = channels
                    if (_activeChannel.value == chan) {
                        _activeChannel.value = channels.firstOrNull() ?: DEFAULT_CHANNEL
                    }
                    addSystemMessage("Anda telah keluar dari $chan", chan)
                } else {
                    addMessage(IrcMessage(
                        sender = senderNick,
                        target = chan,
                        text = if (reason.isNotBlank()) "keluar ($reason)" else "keluar",
                        type = MessageType.PART
                    ))
                }
            }

            // QUIT EVENT
            "QUIT" -> {
                // QUIT names no channel, so the message is shown in whichever window is active
                // when it arrives.
                val reason = paramsList.firstOrNull() ?: ""
                addMessage(IrcMessage(
                    sender = senderNick,
                    target = _activeChannel.value,
                    text = if (reason.isNotBlank()) "Quit ($reason)" else "Quit",
                    type = MessageType.QUIT
                ))
            }

            // PRIVMSG & CTCP REQUESTS
            "PRIVMSG" -> {
                // Lines with fewer than two parameters are dropped; index 0 is the target and
                // index 1 the text.
                if (paramsList.size >= 2) {
                    val target = paramsList[0]
                    val msgBody = paramsList[1]

                    // Detect if message is a CTCP request
                    if (msgBody.startsWith("\u0001") && msgBody.endsWith("\u0001")) {
                        val ctcpStr = msgBody.substring(1, msgBody.length - 1).trim()
                        val ctcpCmd = ctcpStr.substringBefore(' ').uppercase()
                        val ctcpParams = ctcpStr.substringAfter(' ', "")

                        // CTCP commands other than the five listed are dropped without any reply
                        // or message.
                        when (ctcpCmd) {
                            "PING" -> {
                                // Reply to CTCP PING
                                sendRaw("NOTICE $senderNick :\u0001PING $ctcpParams\u0001")
                            }
                            "TIME" -> {
                                // Date.toString uses the device's default time zone for the reply.
                                val now = Date().toString()
                                sendRaw("NOTICE $senderNick :\u0001TIME $now\u0001")
                            }
                            "VERSION" -> {
                                // The CTCP reply text is shorter than the text shown by the local
                                // /version command.
                                sendRaw("NOTICE $senderNick :\u0001VERSION ChatNet v0.1\u0001")
                                addSystemMessage("$senderNick memeriksa VERSION → Membalas: ChatNet v0.1")
                            }
                            "CLIENTINFO" -> {
                                // The listed commands are the ones this when statement answers.
                                sendRaw("NOTICE $senderNick :\u0001CLIENTINFO ACTION CLIENTINFO PING TIME VERSION\u0001")
                            }
                            "ACTION" -> {
                                // Interpret /me!
                                addMessage(IrcMessage(
                                    sender = senderNick,
                                    target = target,
                                    text = ctcpParams,
                                    type = MessageType.ACTION
                                ))
                            }
                        }
                    } else {
                        // Regular text message
                        if (target.startsWith("#")) {
                            // Public channel message
                            val isHighlight = msgBody.contains(_currentNick.value, ignoreCase = true)
                            // isHighlight is true when the body contains our current nick
                            // anywhere, ignoring case, even inside a longer word.
                            addMessage(IrcMessage(
                                sender = senderNick,
                                target = target,
                                text = msgBody,
                                type = MessageType.CHAT,
                                isHighlight = isHighlight
                            ))
                        } else if (target.equals(_currentNick.value, ignoreCase = true)) {
                            // Private Message directed to me! Auto-opens query window!
                            val cleanSender = senderNick.trim().removePrefix("@").removePrefix("+")
                            // A private message adds the sender's query window but leaves
                            // activeChannel unchanged.
                            val channels = _joinedChannels.value.toMutableSet()
                            if (!channels.contains(cleanSender)) {
                                channels.add(cleanSender)
                                _joinedChannels.value = channels
                            }
                            
                            // The message goes into the window named after the sender, not after
                            // the target, which is our own nick.
                            addMessage(IrcMessage(
                                sender = senderNick,
                                target = cleanSender,
                                text = msgBody,
                                type = MessageType.CHAT,
                                isHighlight = true // Always highlight direct PMs
                            ))
                        } else {
                            // Other rooms
                            val isHighlight = msgBody.contains(_currentNick.value, ignoreCase = true)
                            // Covers targets that are neither a '#' channel nor our nick.
                            addMessage(IrcMessage(
                                sender = senderNick,
                                target = target,
                                text = msgBody,
                                type = MessageType.CHAT,
                                isHighlight = isHighlight
                            ))
                        }
                    }
                }
            }

            // NOTICE MESSAGES (Different from PRIVMSG, server usually uses NOTICE)
            "NOTICE" -> {
                if (paramsList.size >= 2) {
                    val target = paramsList[0]
                    val msgBody = paramsList[1]
                    
                    // A sender containing '.' counts as a server, because server names are host
                    // names while nicks have no dots; "*" and "Auth" are targets used before
                    // registration ends.
                    val isFromServer = senderNick.isBlank() || senderNick.contains(".") || senderNick.equals("Server", ignoreCase = true) || target == "*" || target.equals("Auth", ignoreCase = true)

                    // Determine target room:
                    // 1. If target is a channel starting with #, use it.
                    // 2. If it is a server (like *, Auth, or server domain), log in STATUS_CHANNEL.
                    // 3. If the sender is a member of the active channel or another joined channel, log in that channel.
                    // 4. Otherwise use the sender's open query, the first joined channel or STATUS_CHANNEL.
                    val workingTarget = when {
                        // Example: a notice from "amy" while "#a" is active and amy is in #a's
                        // user list goes to "#a"; if amy is in no user list and a query window
                        // "amy" is active, it goes there.
                        target.startsWith("#") -> target
                        isFromServer -> STATUS_CHANNEL
                        else -> {
                            val currentActive = _activeChannel.value
                            if (currentActive.startsWith("#") && _channelUsers.value[currentActive]?.any { it.nick.equals(senderNick, ignoreCase = true) } == true) {
                                currentActive
                            } else {
                                val joinedOpenChannel = _joinedChannels.value.firstOrNull { chan ->
                                    chan.startsWith("#") && _channelUsers.value[chan]?.any { it.nick.equals(senderNick, ignoreCase = true) } == true
                                }
                                if (joinedOpenChannel != null) {
                                    joinedOpenChannel
                                } else if (!currentActive.startsWith("#")) {
                                    if (currentActive.equals(senderNick, ignoreCase = true)) {
                                        senderNick
                                    } else {
                                        _joinedChannels.value.firstOrNull { it.startsWith("#") } ?: STATUS_CHANNEL
                                    }
                                } else {
                                    currentActive
                                }
                            }
                        }
                    }

                    // Server notices are never highlighted; user notices are highlighted when sent
                    // to our nick or when they mention it.
                    val isHighlight = if (isFromServer) false else {
                        target.equals(_currentNick.value, ignoreCase = true) || msgBody.contains(_currentNick.value, ignoreCase = true)
                    }
                    // A blank prefix, such as a notice sent before registration, is shown as
                    // coming from "Server".
                    addMessage(IrcMessage(
                        sender = if (senderNick.isNotBlank()) senderNick else "Server",
                        target = workingTarget,
                        text = msgBody,
                        type = MessageType.NOTICE,
                        isHighlight = isHighlight
                    ))
                }
            }

            else -> {
                // Numeric error replies (400-599) go to the status window
                val numCode = cmd.toIntOrNull()
                // Numeric replies outside 400–599 and unknown word commands fall through without
                // any message.
                if (numCode != null) {
                    if (numCode in 400..599) {
                        // Warning/Error codes
                        val errText = paramsList.lastOrNull() ?: "Error $cmd"
                        // The last parameter usually holds the server's error text, for example
                        // "No such nick/channel".
                        addSystemMessage(errText, STATUS_CHANNEL)
                    }
                }
            }
        }
    }

    /**
     * Every message shown in the UI passes through here, so the list cap and the event broadcast
     * apply to all of them.
     */
    private fun addMessage(msg: IrcMessage) {
        // update retries its lambda when another thread changes the value in between, so appends
        // from the read loop and the UI thread are not lost.
        _messages.update { current ->
            val currentList = current.toMutableList()
            currentList.add(msg)
            // Each add removes at most one entry, which keeps the list at 1000 because it grows by
            // one per call.
            if (currentList.size > 1000) { // Limit size buffer
                currentList.removeAt(0)
            }
            currentList
        }
        
        // Emit incoming message event
        clientScope.launch {
            // Each emit runs in its own coroutine so addMessage never suspends; separate
            // coroutines may deliver events in a different order than the list holds them.
            _incomingMessageEvent.emit(msg)
        }
    }

    /**
     * Public so that callers outside the class can write local notes into any window, the status
     * window by default.
     */
    fun addSystemMessage(text: String, target: String = STATUS_CHANNEL) {
        // Local system messages use a fixed sender name and are never sent to the server.
        val msg = IrcMessage(
            sender = "ChatNet",
            target = target,
            text = text,
            type = MessageType.SYSTEM
        )
        addMessage(msg)
    }

    /**
     * Shows a notice from outside IRC in the window being viewed, with its title in square
     * brackets before the message.
     */
    fun addBroadcastMessage(notice: WebNotice) {
        val bcMsg = IrcMessage(
            sender = "WebAPI",
            target = _activeChannel.value,
            text = "[${notice.title}] ${notice.message}",
            type = MessageType.API_BROADCAST
        )
        // Goes through addMessage, so it also counts toward the 1000-message cap and is sent to
        // event subscribers.
        addMessage(bcMsg)
    }
}
