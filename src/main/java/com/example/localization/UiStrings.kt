/*
 * Gathers every piece of user-visible text the app shows into one immutable value, grouped by
 * screen: top bar, login form, dashboard navigation, settings, quick chat, channel list, theme,
 * notifications, language, welcome text and the contextual modal. Each translation would supply
 * one instance. Because it is a data class, two instances compare by content, and copy() can
 * replace individual strings while keeping the rest.
 */
package com.example.localization

/**
 * All properties must be passed explicitly except the last two. Those fall back to fixed default
 * text, so any instance that omits them shows that same default text whatever language the other
 * strings use. The login section has separate required-field error strings for nick, ident and
 * username.
 */
data class UiStrings(
    // Top Bar
    val appSubtitle: String,
    val appTagline: String,

    // Login
    val connectTitle: String,
    val connectDesc: String,
    val labelNick: String,
    val placeholderNick: String,
    val hintNick: String,
    val errorNickRequired: String,
    val labelIdent: String,
    val placeholderIdent: String,
    val hintIdent: String,
    val errorIdentRequired: String,
    val labelUsername: String,
    val placeholderUsername: String,
    val hintUsername: String,
    val errorUsernameRequired: String,
    val labelPassword: String,
    val placeholderPassword: String,
    val hintPassword: String,
    val labelRemember: String,
    val btnConnect: String,
    val btnConnecting: String,
    val connErrorToast: String,

    // Dashboard Navigation
    val cmdList: String,
    val cmdStatus: String,

    // Settings Panel
    val menuSettings: String,
    val menuDisconnect: String,
    val dialogDisconnectTitle: String,
    val dialogDisconnectDesc: String,
    val dialogDisconnectCancel: String,
    val dialogDisconnectConfirm: String,

    // Quick Chat Panel
    val inputHint: String,
    val btnSend: String,
    val btnClose: String,

    // Channel List
    val btnJoin: String,
    val btnOpen: String,
    val sheetTitle: String,
    val sheetSubtitle: String,
    val sheetDesc: String,
    val searchHint: String,
    val emptySearch: String,
    val channelCountTemplate: String,
    val fetchingList: String,

    // Theme
    val settingsTheme: String,
    val settingsSystem: String,
    val settingsLight: String,
    val settingsDark: String,

    // Notifications
    val settingsNotificationsTitle: String,
    val settingsEnableNotifications: String,
    val settingsEnableNotifDesc: String,
    val settingsNotifSound: String,
    val settingsNotifVibrate: String,
    val settingsMentionOnly: String,
    val settingsMentionOnlyDesc: String,

    // Language
    val settingsLanguage: String,

    // Done / welcome
    val settingsDone: String,
    val channelWelcome: String,
    val channelWelcomeDesc: String,
    val usersInChannel: String,

    // Modal Kontekstual
    val tagUser: String = "Sebut Nick (Tag)",
    val privateMessage: String = "Pesan Pribadi (PM)"
)
