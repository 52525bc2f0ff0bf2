/*
 * Hosts the whole IRC chat interface in one Compose tree driven by an IrcViewModel. The view
 * model's state flows are collected, and each change recomposes the screen. The connection status
 * picks the login screen or the chat screen. Channel list, user list, settings and disconnect
 * overlays are drawn on top, opened and closed through view-model flags or local state. The
 * activity itself adds three things: it asks for notification permission, opens a channel named in
 * the intent's "target_channel" extra, and reports foreground visibility to the view model from
 * onStart and onStop.
 */
package com.example

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.ConnectionStatus
import com.example.irc.IrcClient
import com.example.localization.MorseLocalization
import com.example.ui.screens.ChannelListDialog
import com.example.ui.screens.ChatScreen
import com.example.ui.screens.LoginScreen
import com.example.ui.screens.SettingsDialog
import com.example.ui.screens.UserListSheet
import com.example.ui.theme.MorseAsiaTheme
import com.example.ui.viewmodel.IrcViewModel

/**
 * Every UI action goes through the view model. The only exception is the channel-list refresh,
 * which calls viewModel.ircClient directly.
 */
class MainActivity : ComponentActivity() {
    /**
     * viewModels() scopes the view model to this activity, so connection state and the show flags
     * survive a configuration change such as rotation.
     */
    private val viewModel: IrcViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // collectAsStateWithLifecycle collects only while the activity is at least STARTED.
            // These values are frozen while it is stopped and catch up on return.
            val themeMode by viewModel.themeMode.collectAsStateWithLifecycle()
            val currentLanguage by viewModel.language.collectAsStateWithLifecycle()
            val connectionStatus by viewModel.connectionStatus.collectAsStateWithLifecycle()
            val currentNick by viewModel.currentNick.collectAsStateWithLifecycle()
            val activeChannel by viewModel.activeChannel.collectAsStateWithLifecycle()
            val joinedChannels by viewModel.joinedChannels.collectAsStateWithLifecycle()
            val messages by viewModel.messages.collectAsStateWithLifecycle()
            val channelUsers by viewModel.channelUsers.collectAsStateWithLifecycle()
            val channelList by viewModel.channelList.collectAsStateWithLifecycle()
            val isFetchingChannelList by viewModel.isFetchingChannelList.collectAsStateWithLifecycle()
            val notifSettings by viewModel.notificationSettings.collectAsStateWithLifecycle()

            // These overlay flags live in the view model, unlike showExitConfirmDialog and
            // pendingTagNick below, which are plain remember state and reset when the activity is
            // recreated.
            val showChannelList by viewModel.showChannelList.collectAsStateWithLifecycle()
            val showSettings by viewModel.showSettings.collectAsStateWithLifecycle()
            val showUserList by viewModel.showUserList.collectAsStateWithLifecycle()

            // Keyed on currentLanguage, so the string table is looked up again only when the
            // language changes, not on every recomposition.
            val strings = remember(currentLanguage) {
                MorseLocalization.getStrings(currentLanguage)
            }

            // Notification permission request launcher (Android 13+)
            val notificationPermissionLauncher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.RequestPermission(),
                onResult = { isGranted ->
                }
            )

            // Request the notification permission on first composition if not yet granted
            LaunchedEffect(Unit) {
                // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). On older
                // versions nothing is requested.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // LaunchedEffect(Unit) runs again each time setContent builds a new
                    // composition, for example after rotation. This check keeps an already granted
                    // permission from being requested again.
                    val hasPermission = ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED
                    if (!hasPermission) {
                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
            }

            // Open the channel passed in the launch intent, if any
            LaunchedEffect(intent) {
                // intent is the activity's launch intent, which Kotlin sees as nullable. A missing
                // extra and a null intent both give null here.
                val targetChannel = intent?.getStringExtra("target_channel")
                // isNullOrBlank drops a missing, empty or whitespace-only name, so a bad extra
                // leaves the active channel unchanged.
                if (!targetChannel.isNullOrBlank()) {
                    viewModel.setActiveChannel(targetChannel)
                }
            }

            // Dialogs states
            var showExitConfirmDialog by remember { mutableStateOf(false) }
            // Set by the user list's tag action and handed to ChatScreen, which clears it through
            // onClearPendingTag. A null value means no tag is waiting.
            var pendingTagNick by remember { mutableStateOf<String?>(null) }

            // Back closes overlays first, then returns to #general, then asks to confirm disconnection
            BackHandler(enabled = connectionStatus == ConnectionStatus.CONNECTED) {
                if (showChannelList) {
                    viewModel.closeChannelList()
                } else if (showUserList) {
                    viewModel.setShowUserList(false)
                } else if (showSettings) {
                    viewModel.setShowSettings(false)
                } else if (activeChannel != IrcClient.DEFAULT_CHANNEL) {
                    viewModel.setActiveChannel(IrcClient.DEFAULT_CHANNEL)
                } else {
                    showExitConfirmDialog = true
                }
            }

            MorseAsiaTheme(themeMode = themeMode) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // DISCONNECTED and ERROR show the login screen. Every other status, CONNECTED
                    // included, shows the chat screen.
                    if (connectionStatus == ConnectionStatus.DISCONNECTED || connectionStatus == ConnectionStatus.ERROR) {
                        // Show Login Screen
                        LoginScreen(
                            connectionStatus = connectionStatus,
                            prefs = viewModel.prefs,
                            currentLanguage = currentLanguage,
                            onChangeLanguage = { viewModel.updateLanguage(it) },
                            onConnect = { nick, ident, username, password, remember ->
                                viewModel.connect(nick, ident, username, password, remember)
                            },
                            onOpenSettings = { viewModel.setShowSettings(true) }
                        )
                    } else {
                        // Show Chat Screen
                        ChatScreen(
                            currentNick = currentNick,
                            activeChannel = activeChannel,
                            joinedChannels = joinedChannels,
                            messages = messages,
                            channelUsers = channelUsers,
                            connectionStatus = connectionStatus,
                            currentLanguage = currentLanguage,
                            onSendMessage = { target, text ->
                                viewModel.sendMessage(target, text)
                            },
                            onSelectChannel = { chanName ->
                                viewModel.setActiveChannel(chanName)
                            },
                            onOpenChannelList = {
                                viewModel.openChannelList()
                            },
                            onOpenUserList = {
                                viewModel.setShowUserList(true)
                            },
                            onOpenSettings = {
                                viewModel.setShowSettings(true)
                            },
                            onDisconnect = {
                                showExitConfirmDialog = true
                            },
                            onStartQuery = { nick ->
                                viewModel.openQuery(nick)
                            },
                            onClosePrivate = { chanName ->
                                viewModel.closeQueryOrPart(chanName)
                            },
                            pendingTagNick = pendingTagNick,
                            onClearPendingTag = { pendingTagNick = null }
                        )
                    }

                    // Overlay Modals and BottomSheets
                    if (showChannelList) {
                        // The overlays below sit in the same Surface as whichever screen is shown.
                        // Settings can therefore open over the login screen as well as the chat
                        // screen.
                        ChannelListDialog(
                            channelList = channelList,
                            joinedChannels = joinedChannels,
                            isFetching = isFetchingChannelList,
                            currentLanguage = currentLanguage,
                            onDismiss = { viewModel.closeChannelList() },
                            onRefresh = { viewModel.ircClient.requestChannelList() },
                            onJoinChannel = { channel ->
                                // The server ignores a JOIN to a joined channel, so that one is only selected.
                                if (channel in joinedChannels) viewModel.setActiveChannel(channel) else viewModel.joinChannel(channel)
                                viewModel.closeChannelList()
                            }
                        )
                    }

                    // The user list is built from the active channel at the time of composition.
                    // Switching channels while it is open shows the new channel's users.
                    if (showUserList) {
                        // channelUsers is keyed by channel name. A channel with no entry yet shows
                        // an empty list rather than failing.
                        val usersInActive = channelUsers[activeChannel] ?: emptyList()
                        // Both actions close the sheet before acting. Tagging hands the nick to
                        // ChatScreen through pendingTagNick. Querying opens a private conversation
                        // through the view model.
                        UserListSheet(
                            activeChannel = activeChannel,
                            users = usersInActive,
                            currentLanguage = currentLanguage,
                            onDismiss = { viewModel.setShowUserList(false) },
                            onTagUser = { nick ->
                                viewModel.setShowUserList(false)
                                pendingTagNick = nick
                            },
                            onQueryUser = { nick ->
                                viewModel.setShowUserList(false)
                                viewModel.openQuery(nick)
                            }
                        )
                    }

                    // Theme, language and notification changes are sent straight to the view
                    // model. themeMode, currentLanguage and notifSettings then flow back through
                    // the collected state and recompose the tree.
                    if (showSettings) {
                        SettingsDialog(
                            themeMode = themeMode,
                            currentLanguage = currentLanguage,
                            notifSettings = notifSettings,
                            prefs = viewModel.prefs,
                            onDismiss = { viewModel.setShowSettings(false) },
                            onUpdateTheme = { viewModel.updateTheme(it) },
                            onUpdateLanguage = { viewModel.updateLanguage(it) },
                            onUpdateNotifications = { viewModel.updateNotificationSettings(it) }
                        )
                    }

                    // Disconnect confirmation dialog
                    if (showExitConfirmDialog) {
                        // Only this dialog's buttons and onDismissRequest clear
                        // showExitConfirmDialog. The confirm button therefore clears it before
                        // calling disconnect.
                        AlertDialog(
                            onDismissRequest = { showExitConfirmDialog = false },
                            title = {
                                Text(text = strings.dialogDisconnectTitle)
                            },
                            text = {
                                Text(text = strings.dialogDisconnectDesc)
                            },
                            confirmButton = {
                                TextButton(
                                    onClick = {
                                        showExitConfirmDialog = false
                                        viewModel.disconnect()
                                    }
                                ) {
                                    // The error color marks disconnecting as the destructive
                                    // choice, set apart from the plain cancel button.
                                    Text(text = strings.dialogDisconnectConfirm, color = MaterialTheme.colorScheme.error)
                                }
                            },
                            dismissButton = {
                                TextButton(
                                    onClick = { showExitConfirmDialog = false }
                                ) {
                                    Text(text = strings.dialogDisconnectCancel)
                                }
                            }
                        )
                    }
                }
            }
        }
    }

    // A notification tap while this activity runs arrives here rather than in onCreate's intent.
    override fun onNewIntent(intent: Intent) {
        // The new intent is used only here, with the same blank filter as the launch path. It is
        // not stored as the activity's intent, so the LaunchedEffect keyed on intent does not see
        // it.
        super.onNewIntent(intent)
        // A missing or blank "target_channel" does nothing. Otherwise the named channel becomes
        // active even while an overlay is open.
        intent.getStringExtra("target_channel")?.takeIf { it.isNotBlank() }?.let { viewModel.setActiveChannel(it) }
    }

    override fun onStart() {
        super.onStart()
        // The flag is set in onStart and cleared in onStop, so it is true exactly while the
        // activity is started, which is what the view model reads as being in the foreground.
        viewModel.isAppInForeground = true
    }

    override fun onStop() {
        super.onStop()
        // Cleared after super.onStop(), which also pauses the lifecycle-aware collection above.
        // The view model keeps running while the UI stops observing.
        viewModel.isAppInForeground = false
    }
}
