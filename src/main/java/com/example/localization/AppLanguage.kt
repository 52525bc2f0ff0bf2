package com.example.localization

/**
 * The languages of MorseLocalization.getStrings, each with the name it shows in its own script.
 */
enum class AppLanguage(val displayName: String) {
    EN("English"),
    ID("Bahasa Indonesia"),
    MS("Bahasa Melayu"),
    JA("日本語"),
    KO("한국어"),
    ZH("中文"),
    TH("ไทย"),
    VI("Tiếng Việt"),
    TL("Tagalog"),
    HI("हिन्दी")
}
