/*
 * Stores the theme, language, notification toggles and remembered login fields as separate keys in
 * one private preferences file, and every property getter reads the file again instead of caching.
 * Every setter writes with apply(), which updates the in-memory copy at once and writes to disk in
 * the background. The next read from this object therefore already sees the new value. Enums are
 * stored by their name and read back with valueOf.
 */
package com.example.data

import android.content.Context
import com.example.localization.AppLanguage

enum class AppThemeMode {
    SYSTEM,
    LIGHT,
    DARK
}

data class NotificationSettings(
    val enabled: Boolean = true,
    val sound: Boolean = true,
    val vibrate: Boolean = true,
    val mentionsOnly: Boolean = false
)

/**
 * Settings and remembered login, kept in one SharedPreferences file. The password is only kept
 * when the user asks to remember the login.
 */
class AppPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE)

    /**
     * A stored name that no longer matches an entry makes valueOf throw. runCatching turns that
     * into null, so the getter falls back to SYSTEM instead of crashing. The language getter below
     * works the same way, with ID as its fallback.
     */
    var themeMode: AppThemeMode
        get() = prefs.getString("theme_mode", null)?.let { runCatching { AppThemeMode.valueOf(it) }.getOrNull() }
            ?: AppThemeMode.SYSTEM
        set(value) = prefs.edit().putString("theme_mode", value.name).apply()

    var language: AppLanguage
        get() = prefs.getString("language", null)?.let { runCatching { AppLanguage.valueOf(it) }.getOrNull() }
            ?: AppLanguage.ID
        set(value) = prefs.edit().putString("language", value.name).apply()

    /**
     * The four flags live under separate boolean keys. The setter writes all of them through one
     * editor, so they are committed together. The getter's defaults match the NotificationSettings
     * constructor defaults.
     */
    var notificationSettings: NotificationSettings
        get() = NotificationSettings(
            enabled = prefs.getBoolean("notif_enabled", true),
            sound = prefs.getBoolean("notif_sound", true),
            vibrate = prefs.getBoolean("notif_vibrate", true),
            mentionsOnly = prefs.getBoolean("notif_mentions_only", false)
        )
        set(value) = prefs.edit()
            .putBoolean("notif_enabled", value.enabled)
            .putBoolean("notif_sound", value.sound)
            .putBoolean("notif_vibrate", value.vibrate)
            .putBoolean("notif_mentions_only", value.mentionsOnly)
            .apply()

    val rememberCredentials: Boolean get() = prefs.getBoolean("remember", false)
    /**
     * getString is declared as returning a nullable String, so the elvis keeps each of these
     * properties non-null.
     */
    val savedNick: String get() = prefs.getString("nick", "") ?: ""
    val savedIdent: String get() = prefs.getString("ident", "") ?: ""
    val savedUsername: String get() = prefs.getString("username", "") ?: ""
    val savedPassword: String get() = prefs.getString("password", "") ?: ""

    fun setNick(nick: String) = prefs.edit().putString("nick", nick).apply()
    fun setIdent(ident: String) = prefs.edit().putString("ident", ident).apply()
    fun setUsername(username: String) = prefs.edit().putString("username", username).apply()
    fun setPassword(password: String) = prefs.edit().putString("password", password).apply()
    fun setRememberCredentials(remember: Boolean) = prefs.edit().putBoolean("remember", remember).apply()

    /**
     * The remember flag itself is left as it is, so turning remembering off also takes a call to
     * setRememberCredentials.
     */
    fun clearSavedCredentials() {
        prefs.edit().remove("nick").remove("ident").remove("username").remove("password").apply()
    }
}
