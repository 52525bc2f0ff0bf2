package com.example.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.IrcUser
import com.example.localization.AppLanguage
import com.example.localization.MorseLocalization

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserListSheet(
    activeChannel: String,
    users: List<IrcUser>,
    currentLanguage: AppLanguage,
    onDismiss: () -> Unit,
    onTagUser: (String) -> Unit,
    onQueryUser: (String) -> Unit
) {
    val s = remember(currentLanguage) { MorseLocalization.getStrings(currentLanguage) }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Text(
            s.usersInChannel.format(activeChannel) + " (${users.size})",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 16.dp)
        )
        // The users come already ordered: operators, then voiced users, then by name.
        LazyColumn(modifier = Modifier.padding(16.dp)) {
            items(users) { user ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    val mark = if (user.isOp) "@" else if (user.isVoice) "+" else ""
                    Text(mark + user.nick, fontWeight = if (user.isOp) FontWeight.Bold else null, modifier = Modifier.weight(1f))
                    TextButton(onClick = { onTagUser(user.nick) }) { Text(s.tagUser) }
                    TextButton(onClick = { onQueryUser(user.nick) }) { Text(s.privateMessage) }
                }
                HorizontalDivider()
            }
        }
    }
}
