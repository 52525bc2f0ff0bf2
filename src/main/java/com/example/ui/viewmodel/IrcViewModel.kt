/*
 * Connects the chat screens to an IrcClient: it exposes the client's state flows unchanged, holds
 * preference-backed settings and screen-visibility flags as state flows, and forwards user actions
 * to the client. Two coroutines start at construction. The first posts a welcome notice and then
 * polls for new notices for as long as the status stays CONNECTED. The second turns incoming chat
 * and notice messages into notifications. connect saves or clears credentials before it starts the
 * foreground service and the client, while disconnect and onCleared close the connection and stop
 * that service.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.api.MorseApiHandler
import com.example.data.AppPreferences
import com.example.data.AppThemeMode
import com.example.data.ConnectionStatus
import com.example.data.MessageType
import com.example.data.NotificationSettings
import com.example.irc.IrcClient
import com.example.localization.AppLanguage
import com.example.notification.MorseNotificationManager
import com.example.service.IrcService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class IrcViewModel(application : Application) : AndroidViewModel(application) {

    /**
     * Read once at construction to seed the theme, language and notification flows; later changes
     * go through the update methods, which write both.
     */
    val prefs = AppPreferences(application)

    // Core IRC engine
    val ircClient = IrcClient()

    private val apiHandler = MorseApiHandler(application)

    // Observable State from core client
    val connectionStatus = ircClient.connectionStatus
    val currentNick = ircClient.currentNick
    val joinedChannels = ircClient.joinedChannels
    val activeChannel = ircClient.activeChannel
    val messages = ircClient.messages
    val channelList = ircClient.channelList
    val isFetchingChannelList = ircClient.isFetchingChannelList
    val channelUsers = ircClient.channelUsers

    // Preferences & Themes
    private val _themeMode = MutableStateFlow(prefs.themeMode)
    val themeMode: StateFlow<AppThemeMode> = _themeMode.asStateFlow()

    private val _language = MutableStateFlow(prefs.language)
    val language: StateFlow<AppLanguage> = _language.asStateFlow()

    private val _notificationSettings = MutableStateFlow(prefs.notificationSettings)
    val notificationSettings: StateFlow<NotificationSettings> = _notificationSettings.asStateFlow()

    // Navigation & UI state
    private val _showChannelList = MutableStateFlow(false)
    val showChannelList: StateFlow<Boolean> = _showChannelList.asStateFlow()

    private val _showSettings = MutableStateFlow(false)
    val showSettings: StateFlow<Boolean> = _showSettings.asStateFlow()

    private val _showUserList = MutableStateFlow(false)
    val showUserList: StateFlow<Boolean> = _showUserList.asStateFlow()

    // Is the app in the foreground?
    var isAppInForeground: Boolean = true

    init {
        // While connected: the welcome notice, then the web notices, each shown once
        viewModelScope.launch {
            // collectLatest cancels the running block on each new status, so the endless poll loop
            // ends when the status leaves CONNECTED. A later CONNECTED posts the welcome again
            // with a fresh shownIds.
            connectionStatus.collectLatest { status ->
                if (status == ConnectionStatus.CONNECTED) {
                    val welcome = apiHandler.getDefaultWelcomeNotice()
                    ircClient.addBroadcastMessage(welcome)
                    // Seeded with the welcome id so a fetched notice carrying the same id is not
                    // posted twice; add returns false for an id already present, so the filter
                    // keeps only unseen notices.
                    val shownIds = mutableSetOf(welcome.id)
                    while (true) {
                        // A failed fetch posts nothing and the loop still waits and tries again.
                        apiHandler.fetchNotices(welcome.url).onSuccess { notices ->
                            notices.filter { shownIds.add(it.id) }.forEach { ircClient.addBroadcastMessage(it) }
                        }
                        // 5 × 60,000 ms = 300,000 ms, so one poll every five minutes.
                        delay(5 * 60_000L)
                    }
                }
            }
        }
        // Collect incoming messages and trigger Morse notifications
        viewModelScope.launch {
            ircClient.incomingMessageEvent.collect { msg ->
                // Don't notify for self messages
                if (!msg.isSelf && (msg.type == MessageType.CHAT || msg.type == MessageType.NOTICE)) {
                    // Read per message, so a settings change applies from the next incoming
                    // message.
                    val config = _notificationSettings.value
                    val shouldNotify = when {
                        // With mentionsOnly, only highlights notify, whether or not the app is in
                        // the foreground.
                        config.mentionsOnly -> msg.isHighlight
                        else -> {
                            // Default: notify for any message unless it's the active channel AND app is visible
                            !(isAppInForeground && msg.target == activeChannel.value && !msg.isHighlight)
                        }
                    }

                    // Example: foreground, target "#a", active channel "#a", no highlight gives
                    // false; the same message in the background, or with a highlight, gives true.
                    if (shouldNotify) {
                        MorseNotificationManager.showMessageNotification(
                            application,
                            msg.sender,
                            msg.text,
                            msg.target,
                            config
                        )
                    }
                }
            }
        }
    }

    fun connect(nick: String, ident: String, username: String, password: String, remember: Boolean) {
        // With remember set, all four fields are stored, password included; otherwise any saved
        // credentials are cleared.
        if (remember) {
            prefs.setNick(nick)
            prefs.setIdent(ident)
            prefs.setUsername(username)
            prefs.setPassword(password)
            prefs.setRememberCredentials(true)
        } else {
            prefs.clearSavedCredentials()
            prefs.setRememberCredentials(false)
        }

        // The service is started before the client begins connecting.
        IrcService.start(getApplication(), nick)
        ircClient.connect(nick, ident, username, password)
    }

    fun disconnect() {
        // The client disconnects at once, while the service stops only after the one-second delay
        // below.
        ircClient.disconnect("Leaving chat.example IRC")
        // This coroutine runs in viewModelScope, so if the ViewModel is cleared during the delay
        // it is cancelled before stop runs. onCleared then stops the service.
        viewModelScope.launch {
            // Wait before stopping the foreground service
            delay(1000)
            IrcService.stop(getApplication())
        }
    }

    fun sendMessage(target: String, text: String) {
        ircClient.sendChatMessage(target, text)
    }

    fun openChannelList() {
        // The flag is set before the request, so the list screen opens while the client fills
        // channelList.
        _showChannelList.value = true
        ircClient.requestChannelList()
    }

    fun closeChannelList() {
        // This only hides the screen and does not call the client.
        _showChannelList.value = false
    }

    fun joinChannel(channel: String) {
        ircClient.joinChannel(channel)
    }

    fun partChannel(channel: String) {
        ircClient.partChannel(channel)
    }

    fun setActiveChannel(channel: String) {
        ircClient.setActiveChannel(channel)
    }

    fun openQuery(nick: String) {
        ircClient.openQuery(nick)
    }

    fun closeQueryOrPart(channelOrNick: String) {
        ircClient.closeQueryOrPart(channelOrNick)
    }

    fun setShowSettings(show: Boolean) {
        _showSettings.value = show
    }

    fun setShowUserList(show: Boolean) {
        _showUserList.value = show
    }

    fun updateTheme(newTheme: AppThemeMode) {
        // Persisted first, then emitted, so observers and the stored value agree.
        prefs.themeMode = newTheme
        _themeMode.value = newTheme
    }

    fun updateLanguage(newLang: AppLanguage) {
        prefs.language = newLang
        _language.value = newLang
    }

    fun updateNotificationSettings(settings: NotificationSettings) {
        prefs.notificationSettings = settings
        _notificationSettings.value = settings
    }

    override fun onCleared() {
        super.onCleared()
        // Nothing reaches this client once the view model is gone: close its connection too
        ircClient.disconnect("Leaving chat.example IRC")
        // Stopped here directly, because a delayed stop launched by disconnect is cancelled along
        // with viewModelScope.
        IrcService.stop(getApplication())
    }
}
