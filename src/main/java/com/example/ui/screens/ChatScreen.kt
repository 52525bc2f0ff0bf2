/*
 * Draws the connected chat view: a top bar with the nick and status, a tab for each open
 * conversation, the messages of the active tab and an input row. All conversation state comes from
 * the caller. The screen holds only the input text and the scroll state, and reports tab
 * selection, closing, sending and nick taps through callbacks. Every recomposition filters the
 * full message list down to the active tab. MessageRow then picks each line's prefix, colors and
 * background from its type and its self and highlight flags.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.ConnectionStatus
import com.example.data.IrcMessage
import com.example.data.IrcUser
import com.example.data.MessageType
import com.example.irc.IrcClient
import com.example.irc.IrcColorParser
import com.example.localization.AppLanguage
import com.example.localization.MorseLocalization

// Own messages sit on a dark bubble in both themes; IrcColorParser treats isSelf like a dark theme.
private val SelfBubble = Color(0xFF1F4F52)
/**
 * A fixed green for join prefixes in both themes, whereas the other prefixes take their colors
 * from the color scheme.
 */
private val JoinColor = Color(0xFF2E7D32)

@Composable
fun ChatScreen(
    currentNick: String,
    activeChannel: String,
    joinedChannels: Set<String>,
    messages: List<IrcMessage>,
    channelUsers: Map<String, List<IrcUser>>,
    connectionStatus: ConnectionStatus,
    currentLanguage: AppLanguage,
    onSendMessage: (target: String, text: String) -> Unit,
    onSelectChannel: (String) -> Unit,
    onOpenChannelList: () -> Unit,
    onOpenUserList: () -> Unit,
    onOpenSettings: () -> Unit,
    onDisconnect: () -> Unit,
    onStartQuery: (String) -> Unit,
    onClosePrivate: (String) -> Unit,
    pendingTagNick: String?,
    onClearPendingTag: () -> Unit
) {
    val s = remember(currentLanguage) { MorseLocalization.getStrings(currentLanguage) }
    // A background luminance below one half counts as a dark theme. The flag is passed to
    // IrcColorParser through each MessageRow.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    var input by rememberSaveable { mutableStateOf("") }

    // A nick tagged in the user list lands in the input once.
    LaunchedEffect(pendingTagNick) {
        // Calling onClearPendingTag sets the key back to null, which runs this effect once more
        // with nothing to do. Without that reset, tagging the same nick a second time would not
        // change the key, and the effect would not run.
        if (pendingTagNick != null) {
            // For example, empty input and the nick bob give "bob: ", while the input "hi  " gives
            // "hi bob ".
            input = if (input.isBlank()) "$pendingTagNick: " else "${input.trimEnd()} $pendingTagNick "
            onClearPendingTag()
        }
    }

    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
        // Top bar
        Row(
            modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primaryContainer).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(painterResource(R.drawable.img_app_icon), contentDescription = null, modifier = Modifier.size(36.dp))
            Column(modifier = Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text(currentNick, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onPrimaryContainer)
                // When connected, the line shows the size of the active tab's user list followed
                // by s.cmdStatus; a tab with no entry in channelUsers, such as a query, shows 0.
                // In any other state the raw enum name, such as CONNECTING, is shown instead.
                val status = if (connectionStatus == ConnectionStatus.CONNECTED) {
                    "${channelUsers[activeChannel]?.size ?: 0} ${s.cmdStatus}"
                } else {
                    connectionStatus.name
                }
                Text(status, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onPrimaryContainer)
            }
            TextButton(onClick = onOpenChannelList) { Text(s.cmdList) }
            IconButton(onClick = onOpenUserList) {
                Icon(Icons.Filled.Person, contentDescription = s.usersInChannel.format(activeChannel))
            }
            IconButton(onClick = onOpenSettings) {
                Icon(Icons.Filled.Settings, contentDescription = s.menuSettings)
            }
            IconButton(onClick = onDisconnect) {
                Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = s.menuDisconnect)
            }
        }

        // Tabs: *Status first, then channels and queries in the order they were opened
        val tabs = joinedChannels.sortedBy { it != IrcClient.STATUS_CHANNEL }
        // sortedBy on a Boolean puts false before true, so only *Status moves to the front. The
        // sort is stable, so the other tabs keep the iteration order of joinedChannels. If
        // activeChannel is not among the tabs, index 0 is selected instead of -1.
        val selectedTab = tabs.indexOf(activeChannel).coerceAtLeast(0)
        ScrollableTabRow(
            selectedTabIndex = selectedTab,
            edgePadding = 0.dp,
            // The tabs and the selection can change in one frame; the indicator waits for both.
            indicator = { positions ->
                positions.getOrNull(selectedTab)?.let { TabRowDefaults.SecondaryIndicator(Modifier.tabIndicatorOffset(it)) }
            }
        ) {
            tabs.forEach { name ->
                Tab(selected = name == activeChannel, onClick = { onSelectChannel(name) }) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.heightIn(min = 48.dp).padding(horizontal = 12.dp)) {
                        Text(name)
                        // *Status cannot be closed.
                        if (name != IrcClient.STATUS_CHANNEL) {
                            // Every tab except *Status closes through onClosePrivate, whether it
                            // holds a channel or a query.
                            IconButton(onClick = { onClosePrivate(name) }) {
                                Icon(Icons.Filled.Close, contentDescription = "${s.btnClose} $name", modifier = Modifier.size(16.dp))
                            }
                        }
                    }
                }
            }
        }

        // Messages of the active tab only
        val visible = messages.filter { it.target == activeChannel }
        // One list state is shared by all tabs, so switching tabs does not bring back a tab's
        // earlier position. The effect below moves to the last line instead.
        val listState = rememberLazyListState()
        // Keyed on the message count and the tab, so the list jumps without animation to the last
        // line when this tab gets a new line or the user switches tabs. This happens even if the
        // user had scrolled up. A message to another tab leaves the scroll as it is.
        LaunchedEffect(visible.size, activeChannel) {
            if (visible.isNotEmpty()) listState.scrollToItem(visible.size - 1)
        }
        // An empty tab shows welcome text in place of the list, with the same weight, so the input
        // row stays at the bottom.
        if (visible.isEmpty()) {
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(s.channelWelcome.format(activeChannel), style = MaterialTheme.typography.titleMedium)
                Text(s.channelWelcomeDesc, style = MaterialTheme.typography.bodySmall)
            }
        } else {
            LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp)) {
                items(visible) { msg -> MessageRow(msg, dark, onStartQuery) }
            }
        }

        HorizontalDivider()
        // Input
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                placeholder = { Text(s.inputHint) },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            IconButton(
                onClick = {
                    if (input.isNotBlank()) {
                        // The input goes as typed, spaces included, to the active tab. Only an
                        // all-blank input is refused. The field is cleared right after the
                        // callback returns, without waiting for any result of the send.
                        onSendMessage(activeChannel, input)
                        input = ""
                    }
                }
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = s.btnSend)
            }
        }
    }
}

@Composable
private fun MessageRow(msg: IrcMessage, dark: Boolean, onStartQuery: (String) -> Unit) {
    val colors = MaterialTheme.colorScheme
    // Own lines sit on the dark SelfBubble, so their text is white in either theme.
    val onBubble = if (msg.isSelf) Color.White else colors.onSurface
    // The prefix names the sender the way IRC clients do for each kind of line.
    val (prefix, prefixColor) = when (msg.type) {
        // A CHAT line from alice shows "<alice>". Own CHAT lines use a fixed light color so they
        // stand out on the dark bubble.
        MessageType.CHAT -> "<${msg.sender}>" to (if (msg.isSelf) Color(0xFF9FE8EA) else colors.primary)
        MessageType.ACTION -> "* ${msg.sender}" to colors.tertiary
        MessageType.NOTICE -> "-${msg.sender}-" to colors.secondary
        MessageType.JOIN -> "→ ${msg.sender}" to JoinColor
        MessageType.PART, MessageType.QUIT -> "← ${msg.sender}" to colors.error
        MessageType.API_BROADCAST -> "📢 ${msg.sender}" to colors.onTertiaryContainer
        // TOPIC and SYSTEM lines have an empty prefix, which makes the row skip the prefix Text.
        MessageType.TOPIC, MessageType.SYSTEM -> "" to colors.onSurfaceVariant
    }
    // CHAT, ACTION, NOTICE, JOIN, PART and QUIT use onBubble. SYSTEM, TOPIC and API_BROADCAST keep
    // their own fixed scheme colors.
    val textColor = when (msg.type) {
        MessageType.SYSTEM -> colors.onSurfaceVariant
        MessageType.TOPIC -> colors.primary
        MessageType.API_BROADCAST -> colors.onTertiaryContainer
        else -> onBubble
    }
    // The order settles overlaps: a broadcast keeps its container color even if it is marked as
    // self or highlight, and an own line never shows the highlight color.
    val background = when {
        msg.type == MessageType.API_BROADCAST -> colors.tertiaryContainer
        msg.isSelf -> SelfBubble
        msg.isHighlight -> colors.errorContainer
        else -> Color.Transparent
    }
    // Nicks of other users open a private query when tapped.
    val isUser = !msg.isSelf && msg.type in listOf(MessageType.CHAT, MessageType.ACTION, MessageType.NOTICE, MessageType.JOIN)
    // clip comes before background, so the fill follows the rounded corners. The inner padding
    // comes after both, keeping the text off the edge of the fill.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(background)
            .padding(horizontal = 6.dp, vertical = 3.dp)
    ) {
        // Only the prefix can be tapped, and only on isUser lines. The sender is passed to
        // onStartQuery as it stands.
        if (prefix.isNotEmpty()) {
            Text(
                prefix,
                color = prefixColor,
                fontWeight = FontWeight.Bold,
                modifier = (if (isUser) Modifier.clickable { onStartQuery(msg.sender) } else Modifier).padding(end = 6.dp)
            )
        }
        // ACTION and SYSTEM lines are set in italics; all other lines use the default style.
        Text(
            IrcColorParser.parse(msg.text, textColor, dark, msg.isSelf),
            fontStyle = if (msg.type == MessageType.ACTION || msg.type == MessageType.SYSTEM) FontStyle.Italic else null
        )
    }
}
