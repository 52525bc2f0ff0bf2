/*
 * Builds the login form: a language menu and a settings button, a banner with the fixed server
 * address, four fields, a remember checkbox and the connect button. The fields start from
 * AppPreferences only when remembering was on, and after that live in saveable state, so typing
 * never writes to preferences. onConnect receives the trimmed values and the remember flag, and
 * what gets stored is left to the caller. Nick, ident and username must not be blank, and their
 * errors appear only after the first press of connect.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.AppPreferences
import com.example.data.ConnectionStatus
import com.example.localization.AppLanguage
import com.example.localization.MorseLocalization

@Composable
fun LoginScreen(
    connectionStatus: ConnectionStatus,
    prefs: AppPreferences,
    currentLanguage: AppLanguage,
    onChangeLanguage: (AppLanguage) -> Unit,
    onConnect: (nick: String, ident: String, username: String, password: String, remember: Boolean) -> Unit,
    onOpenSettings: () -> Unit
) {
    val s = remember(currentLanguage) { MorseLocalization.getStrings(currentLanguage) }
    // The form starts from the remembered login, if any.
    val remembered = remember { prefs.rememberCredentials }
    // rememberSaveable runs these initializers only the first time, so after rotation or process
    // restore the typed values win over the stored ones. With remembering off, every field starts
    // empty even if older values are still stored.
    var nick by rememberSaveable { mutableStateOf(if (remembered) prefs.savedNick else "") }
    var ident by rememberSaveable { mutableStateOf(if (remembered) prefs.savedIdent else "") }
    var username by rememberSaveable { mutableStateOf(if (remembered) prefs.savedUsername else "") }
    var password by rememberSaveable { mutableStateOf(if (remembered) prefs.savedPassword else "") }
    // The checkbox starts in the stored state, so leaving it checked keeps remembering on for the
    // next login.
    var remember by rememberSaveable { mutableStateOf(remembered) }
    // Required-field errors show only after a connect attempt.
    var attempted by rememberSaveable { mutableStateOf(false) }
    // Plain remember rather than rememberSaveable, so an open language menu is closed again after
    // rotation.
    var languageMenu by remember { mutableStateOf(false) }
    // Only CONNECTING disables the button, so the user can try again from ERROR or DISCONNECTED.
    val connecting = connectionStatus == ConnectionStatus.CONNECTING

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            Box {
                TextButton(onClick = { languageMenu = true }) { Text(currentLanguage.displayName) }
                DropdownMenu(expanded = languageMenu, onDismissRequest = { languageMenu = false }) {
                    // The choice goes straight to onChangeLanguage. The labels change once the
                    // caller passes back a different currentLanguage, because s is keyed on it.
                    AppLanguage.entries.forEach { language ->
                        DropdownMenuItem(
                            text = { Text(language.displayName) },
                            onClick = {
                                languageMenu = false
                                onChangeLanguage(language)
                            }
                        )
                    }
                }
            }
            IconButton(onClick = onOpenSettings) {
                Icon(Icons.Filled.Settings, contentDescription = s.menuSettings)
            }
        }

        // Banner
        Card(modifier = Modifier.fillMaxWidth()) {
            Image(
                painter = painterResource(R.drawable.img_morse_banner),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().height(96.dp)
            )
            Column(modifier = Modifier.padding(12.dp)) {
                Text(stringResource(R.string.app_full_title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(s.appSubtitle, style = MaterialTheme.typography.titleSmall)
                Text(s.appTagline, style = MaterialTheme.typography.bodySmall)
                // The address and port come from string resources, and no field on the form
                // changes them.
                Text(
                    stringResource(R.string.server_address) + ":" + stringResource(R.string.server_port),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }

        Text(s.connectTitle, style = MaterialTheme.typography.titleMedium)
        // A blank connectDesc is skipped, so an empty Text does not take up the column's spacing.
        if (s.connectDesc.isNotBlank()) Text(s.connectDesc, style = MaterialTheme.typography.bodySmall)

        // A required field shows its error only when attempted is true and the field is blank. For
        // example, pressing connect with the nick "  " shows errorNickRequired, and typing one
        // letter removes the error on the next recomposition.
        LoginField(nick, { nick = it }, s.labelNick, s.placeholderNick, s.hintNick, if (attempted && nick.isBlank()) s.errorNickRequired else null)
        LoginField(ident, { ident = it }, s.labelIdent, s.placeholderIdent, s.hintIdent, if (attempted && ident.isBlank()) s.errorIdentRequired else null)
        LoginField(username, { username = it }, s.labelUsername, s.placeholderUsername, s.hintUsername, if (attempted && username.isBlank()) s.errorUsernameRequired else null)
        // The password never shows an error, because the connect check below does not require it.
        LoginField(password, { password = it }, s.labelPassword, s.placeholderPassword, s.hintPassword, null, isPassword = true)

        // toggleable on the whole row makes the label tappable too. The Checkbox gets a null
        // handler so a tap is handled only once and the row is read out as a single checkbox.
        Row(
            modifier = Modifier.toggleable(value = remember, role = Role.Checkbox, onValueChange = { remember = it }),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(checked = remember, onCheckedChange = null)
            Text(s.labelRemember)
        }

        // Shown whenever the status is ERROR, including when the screen first appears after a
        // failed connect.
        if (connectionStatus == ConnectionStatus.ERROR) {
            Text(s.connErrorToast, color = MaterialTheme.colorScheme.error)
        }

        Button(
            onClick = {
                attempted = true
                if (nick.isNotBlank() && ident.isNotBlank() && username.isNotBlank()) {
                    // Nick, ident and username are trimmed, but the password is passed as typed,
                    // so any leading or trailing spaces stay in it.
                    onConnect(nick.trim(), ident.trim(), username.trim(), password, remember)
                }
            },
            enabled = !connecting,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (connecting) s.btnConnecting else s.btnConnect)
        }
    }
}

@Composable
private fun LoginField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    hint: String,
    error: String?,
    isPassword: Boolean = false
) {
    // The supporting text is the error if there is one, otherwise the hint. A blank hint becomes
    // null through ifBlank, so no empty supporting line is reserved. isError turns red only when
    // an error string is given.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        supportingText = (error ?: hint.ifBlank { null })?.let { { Text(it) } },
        isError = error != null,
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}
