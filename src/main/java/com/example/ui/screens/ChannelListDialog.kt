/*
 * Shows the server's channel list in a dialog that covers most of the screen, filtered as the user
 * types, with a join or open button for each channel. The list, the set of joined channels and the
 * fetching flag all come from the caller. The dialog itself holds only the search text and reports
 * refresh, join and dismiss through callbacks. The filter runs again on every recomposition, so a
 * refreshed list shows up at once under the current query.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.IrcChannelInfo
import com.example.irc.IrcColorParser
import com.example.localization.AppLanguage
import com.example.localization.MorseLocalization

@Composable
fun ChannelListDialog(
    channelList: List<IrcChannelInfo>,
    joinedChannels: Set<String>,
    isFetching: Boolean,
    currentLanguage: AppLanguage,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
    onJoinChannel: (String) -> Unit
) {
    // Keyed on the language, so the string table is looked up again only when the language
    // changes, not on every recomposition.
    val s = remember(currentLanguage) { MorseLocalization.getStrings(currentLanguage) }
    // rememberSaveable keeps the typed query across rotation and process restore.
    var query by rememberSaveable { mutableStateOf("") }
    // The query matches the name or the topic, ignoring case, so a word that appears only in a
    // channel's topic still finds that channel.
    val filtered = channelList.filter {
        it.name.contains(query, ignoreCase = true) || it.topic.contains(query, ignoreCase = true)
    }

    // usePlatformDefaultWidth = false lifts the platform's cap on dialog width, so the Surface can
    // take 95% of the screen width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(shape = MaterialTheme.shapes.large, modifier = Modifier.fillMaxWidth(0.95f).fillMaxHeight(0.9f)) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(s.sheetTitle, style = MaterialTheme.typography.titleLarge)
                        Text(s.sheetSubtitle, style = MaterialTheme.typography.labelMedium)
                    }
                    // Disabled during a fetch, so no second refresh can be requested while one is
                    // still in progress.
                    IconButton(onClick = onRefresh, enabled = !isFetching) {
                        Icon(Icons.Filled.Refresh, contentDescription = s.cmdList)
                    }
                }
                Text(s.sheetDesc, style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = { Text(s.searchHint) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // The order of the cases matters: while fetching, the spinner replaces both the
                // empty message and the count, even if a partial list is present. For example,
                // with 40 channels of which 3 match and no fetch running, channelCountTemplate is
                // formatted with 3.
                when {
                    isFetching -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CircularProgressIndicator()
                        Text(s.fetchingList)
                    }
                    filtered.isEmpty() -> Text(s.emptySearch)
                    else -> Text(s.channelCountTemplate.format(filtered.size), style = MaterialTheme.typography.labelLarge)
                }
                // weight(1f) gives the list whatever height is left after the header, the search
                // field and the close button, so the close button stays on screen however long the
                // list is.
                LazyColumn(modifier = Modifier.weight(1f)) {
                    items(filtered) { channel ->
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                // Name and user count share one bold line, for example "#help  👤
                                // 42".
                                Text("${channel.name}  👤 ${channel.userCount}", fontWeight = FontWeight.Bold)
                                // A blank topic gets no second line. Any other topic goes through
                                // IrcColorParser.parse with onSurfaceVariant as its base color.
                                if (channel.topic.isNotBlank()) {
                                    Text(
                                        IrcColorParser.parse(channel.topic, MaterialTheme.colorScheme.onSurfaceVariant),
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                            // Both buttons call onJoinChannel with the channel name; only the
                            // style and the label differ. The same callback therefore also handles
                            // opening a channel that is already joined.
                            if (channel.name in joinedChannels) {
                                OutlinedButton(onClick = { onJoinChannel(channel.name) }) { Text(s.btnOpen) }
                            } else {
                                Button(onClick = { onJoinChannel(channel.name) }) { Text(s.btnJoin) }
                            }
                        }
                        HorizontalDivider()
                    }
                }
                // Calls the same onDismiss as tapping outside the dialog or pressing back.
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text(s.btnClose) }
            }
        }
    }
}
