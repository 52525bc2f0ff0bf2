package com.example.localization

/**
 * All fields except the last two have no default and must be given at every construction, so
 * adding another field without a default breaks each existing instance. The last two fall back to
 * the same fixed text in every instance unless passed. Being a data class, equality and copy()
 * cover every field, so two sets differing in one string are unequal.
 */
data class UiStrings(
    // Top Bar
    val appTitle: String,
    val bannerSubtitle: String,

    // Login
    val userIdentity: String,
    val userSub: String,
    val nickLabel: String,
    val nickPlaceholder: String,
    val nickHelper: String,
    val nickRequired: String,
    val identLabel: String,
    val identPlaceholder: String,
    val identHelper: String,
    val identRequired: String,
    val usernameLabel: String,
    val usernamePlaceholder: String,
    val usernameHelper: String,
    val usernameRequired: String,
    val passwordLabel: String,
    val passwordPlaceholder: String,
    val passwordHelper: String,
    val rememberMe: String,
    val connectBtn: String,
    val connectingBtn: String,
    val connectionFailed: String,

    // Dashboard Navigation
    val listChannels: String,
    val usersOnline: String,

    // Settings Panel
    val settingsTitle: String,
    val disconnect: String,
    val disconnectConfirmTitle: String,
    val disconnectConfirmMsg: String,
    val cancel: String,
    val yesDisconnect: String,

    // Quick Chat Panel
    val inputPlaceholder: String,
    val send: String,
    val close: String,

    // Channel List
    val join: String,
    val open: String,
    val channelListTitle: String,
    val channelListSub: String,
    val channelRestriction: String,
    val searchChannel: String,
    val noChannels: String,
    val channelsFound: String,
    val loadingChannels: String,

    // Theme
    val themeTitle: String,
    val themeSystem: String,
    val themeLight: String,
    val themeDark: String,

    // Notifications
    val notifTitle: String,
    val notifEnable: String,
    val notifEnableSub: String,
    val notifSound: String,
    val notifVibrate: String,
    val notifMentions: String,
    val notifMentionsSub: String,

    // Language
    val languageTitle: String,

    // Done / welcome
    val done: String,
    val welcomeTo: String,
    val welcomeSub: String,
    val usersInChannel: String,

    // Modal Kontekstual
    val tagUser: String = "Sebut Nick (Tag)",
    val privateMessage: String = "Pesan Pribadi (PM)"
)
