/*
 * Turns IRC text carrying formatting control characters into a Compose AnnotatedString. parse
 * walks the raw string once, toggling bold, italic, underline, strikethrough, monospace and
 * reverse flags and reading numbered or six-digit hex colours, and it cuts the text into StyledRun
 * snapshots whenever that state changes. A second pass turns each run into a SpanStyle, first
 * adjusting a few palette colours for contrast against the theme and then swapping colours for
 * reverse video. getColorByIndex maps a colour number to the base palette or the extended table,
 * and parse uses it for every numbered colour.
 */
package com.example.irc

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

object IrcColorParser {
    /**
     * Base palette for colour numbers 0 through 15, indexed directly by the number; the contrast
     * fallbacks in parse key off numbers 0, 1 and 8 of this table.
     */
    private val MIRC_COLORS = arrayOf(
        Color(0xFFFFFFFF), // 0 White
        Color(0xFF1A1A1A), // 1 Black
        Color(0xFF0038A8), // 2 Blue (Dark)
        Color(0xFF008A00), // 3 Green (Dark)
        Color(0xFFD61A1A), // 4 Red (Light)
        Color(0xFF8B2500), // 5 Red (Dark)
        Color(0xFF990099), // 6 Magenta (Purple)
        Color(0xFFE67300), // 7 Orange
        Color(0xFFFFD700), // 8 Yellow
        Color(0xFF00D800), // 9 Green (Light)
        Color(0xFF008E8E), // 10 Cyan (Teal)
        Color(0xFF00C8C8), // 11 Light Cyan
        Color(0xFF1E6BFF), // 12 Blue
        Color(0xFFFF2A8D), // 13 Magenta (Pink)
        Color(0xFF757575), // 14 Grey
        Color(0xFFCCCCCC)  // 15 Light Grey
    )

    /**
     * Extended palette of 83 entries for colour numbers 16 through 98, stored from position 0, so
     * number 16 reads the first entry and 98 the last.
     */
    private val EXTENDED_COLORS = arrayOf(
        Color(0xFF470000), Color(0xFF472100), Color(0xFF474700), Color(0xFF324700),
        Color(0xFF004700), Color(0xFF00472C), Color(0xFF004747), Color(0xFF002C47),
        Color(0xFF000047), Color(0xFF2C0047), Color(0xFF470047), Color(0xFF47002C),
        Color(0xFF740000), Color(0xFF743A00), Color(0xFF747400), Color(0xFF517400),
        Color(0xFF007400), Color(0xFF007449), Color(0xFF007474), Color(0xFF004974),
        Color(0xFF000074), Color(0xFF490074), Color(0xFF740074), Color(0xFF740049),
        Color(0xFFB60000), Color(0xFFB65C00), Color(0xFFB6B600), Color(0xFF7FB600),
        Color(0xFF00B600), Color(0xFF00B673), Color(0xFF00B6B6), Color(0xFF0073B6),
        Color(0xFF0000B6), Color(0xFF7300B6), Color(0xFFB600B6), Color(0xFFB60073),
        Color(0xFFFF0000), Color(0xFFFF8200), Color(0xFFFFFF00), Color(0xFFB2FF00),
        Color(0xFF00FF00), Color(0xFF00FFA1), Color(0xFF00FFFF), Color(0xFF00A1FF),
        Color(0xFF0000FF), Color(0xFFA100FF), Color(0xFFFF00FF), Color(0xFFFF00A1),
        Color(0xFFFF4747), Color(0xFFFFA347), Color(0xFFFFFF47), Color(0xFFC8FF47),
        Color(0xFF47FF47), Color(0xFF47FFB8), Color(0xFF47FFFF), Color(0xFF47B8FF),
        Color(0xFF4747FF), Color(0xFFB847FF), Color(0xFFFF47FF), Color(0xFFFF47B8),
        Color(0xFFFF9191), Color(0xFFFFC991), Color(0xFFFFFF91), Color(0xFFE0FF91),
        Color(0xFF91FF91), Color(0xFF91FFD4), Color(0xFF91FFFF), Color(0xFF91D4FF),
        Color(0xFF9191FF), Color(0xFFD491FF), Color(0xFFFF91FF), Color(0xFFFF91D4),
        Color(0xFF000000), Color(0xFF141414), Color(0xFF222222), Color(0xFF2D2D2D),
        Color(0xFF3C3C3C), Color(0xFF4B4B4B), Color(0xFF606060), Color(0xFF7B7B7B),
        Color(0xFF969696), Color(0xFFB1B1B1), Color(0xFFCCCCCC)
    )

    /**
     * Returns Color.Unspecified for negative numbers and for anything from 99 up; parse reads at
     * most two digits, so the highest number it can pass is 99, which yields Unspecified and
     * leaves the span with no colour of its own.
     */
    fun getColorByIndex(index: Int): Color {
        return when (index) {
            in 0..15 -> MIRC_COLORS[index]
            in 16..98 -> {
                if (index - 16 < EXTENDED_COLORS.size) {
                    EXTENDED_COLORS[index - 16]
                } else {
                    Color.Unspecified
                }
            }
            else -> Color.Unspecified
        }
    }

    /**
     * One stretch of text with a snapshot of every flag and colour in force when it was read;
     * fgCode and bgCode keep the palette number so the rendering pass can apply contrast
     * fallbacks, and they stay null for hex colours.
     */
    private data class StyledRun(
        val text: String,
        val fgColor: Color?,
        val bgColor: Color?,
        val fgCode: Int?,
        val bgCode: Int?,
        val bold: Boolean,
        val italic: Boolean,
        val underline: Boolean,
        val strikethrough: Boolean,
        val monospace: Boolean,
        val reverse: Boolean
    )

    fun parse(
        raw: String,
        defaultColor: Color,
        isDarkTheme: Boolean = false,
        isSelf: Boolean = false
    ): AnnotatedString {
        /**
         * Early return for empty input; the loop below would produce the same empty result.
         */
        if (raw.isEmpty()) return AnnotatedString("")

        val runs = mutableListOf<StyledRun>()
        val currentText = StringBuilder()
        var currentFg: Color? = null
        var currentBg: Color? = null
        var currentFgCode: Int? = null
        var currentBgCode: Int? = null
        var isBold = false
        var isItalic = false
        var isUnderline = false
        var isStrikethrough = false
        var isMonospace = false
        var isReverse = false

        /**
         * Saves the pending text as a run under the current style and clears the buffer; every
         * control character calls it before changing state, so each run has one uniform style, and
         * nothing is saved when the buffer is empty, so back-to-back codes add no empty spans.
         */
        fun flushRun() {
            if (currentText.isNotEmpty()) {
                runs.add(
                    StyledRun(
                        currentText.toString(), 
                        currentFg, 
                        currentBg, 
                        currentFgCode,
                        currentBgCode,
                        isBold, 
                        isItalic, 
                        isUnderline, 
                        isStrikethrough,
                        isMonospace,
                        isReverse
                    )
                )
                currentText.clear()
            }
        }

        var i = 0
        val len = raw.length
        /**
         * The index is advanced by hand because colour codes consume a variable number of
         * characters and hex parsing can step back.
         */
        while (i < len) {
            val c = raw[i]
            when (c) {
                '\u0002' -> { // Bold
                    flushRun()
                    isBold = !isBold
                    i++
                }
                '\u001D' -> { // Italic
                    flushRun()
                    isItalic = !isItalic
                    i++
                }
                '\u001F' -> { // Underline
                    flushRun()
                    isUnderline = !isUnderline
                    i++
                }
                '\u001E' -> { // Strikethrough
                    flushRun()
                    isStrikethrough = !isStrikethrough
                    i++
                }
                '\u0011' -> { // Monospace
                    flushRun()
                    isMonospace = !isMonospace
                    i++
                }
                '\u0016' -> { // Reverse
                    flushRun()
                    isReverse = !isReverse
                    i++
                }
                '\u000F' -> { // Reset
                    // Reset clears both colours and every flag, so the following text falls back
                    // to defaultColor with no background.
                    flushRun()
                    currentFg = null
                    currentBg = null
                    currentFgCode = null
                    currentBgCode = null
                    isBold = false
                    isItalic = false
                    isUnderline = false
                    isStrikethrough = false
                    isMonospace = false
                    isReverse = false
                    i++
                }
                '\u0003' -> { // Mirc color \x03
                    flushRun()
                    i++ // skip \x03
                    var fgStr = ""
                    // Reads at most two digits, so \x0312345 gives colour 12 and leaves 345 as
                    // text; a leading zero is accepted, so 04 and 4 pick the same colour.
                    while (i < len && raw[i].isDigit() && fgStr.length < 2) {
                        fgStr += raw[i]
                        i++
                    }
                    // A background is read only when a comma is directly followed by a digit;
                    // otherwise the comma stays as text and any earlier background is kept, so
                    // \x034 after \x031,2 changes only the foreground.
                    if (fgStr.isNotEmpty()) {
                        val fgIndex = fgStr.toInt()
                        currentFgCode = fgIndex
                        currentFg = getColorByIndex(fgIndex)

                        // Check for bg
                        if (i < len && raw[i] == ',' && (i + 1 < len && raw[i + 1].isDigit())) {
                            i++ // skip comma
                            var bgStr = ""
                            while (i < len && raw[i].isDigit() && bgStr.length < 2) {
                                bgStr += raw[i]
                                i++
                            }
                            val bgIndex = bgStr.toInt()
                            currentBgCode = bgIndex
                            currentBg = getColorByIndex(bgIndex)
                        }
                    } else {
                        // A colour code with no digits after it clears both foreground and
                        // background, as the reset does for colours.
                        currentFg = null
                        currentBg = null
                        currentFgCode = null
                        currentBgCode = null
                    }
                }
                '\u0004' -> { // Hex color \x04
                    flushRun()
                    i++ // skip \x04
                    var fgHex = ""
                    // A hex colour needs exactly six hex digits; with fewer, the index is moved
                    // back so those characters are read again as plain text, and both colours are
                    // cleared.
                    while (i < len && fgHex.length < 6 && isHexChar(raw[i])) {
                        fgHex += raw[i]
                        i++
                    }
                    if (fgHex.length == 6) {
                        currentFg = parseHexColor(fgHex)
                        currentFgCode = null

                        // Check for bg
                        if (i < len && raw[i] == ',' && (i + 6 < len && isHexChar(raw[i + 1]))) {
                            // Reached only when the comma has room for six characters after it and
                            // the first is hex; for \x04ff0000,00ffxyz the foreground is set, four
                            // hex digits are read, and the index steps back five places so
                            // ,00ffxyz is kept as text.
                            i++ // skip comma
                            var bgHex = ""
                            while (i < len && bgHex.length < 6 && isHexChar(raw[i])) {
                                bgHex += raw[i]
                                i++
                            }
                            if (bgHex.length == 6) {
                                currentBg = parseHexColor(bgHex)
                                currentBgCode = null
                            } else {
                                i -= bgHex.length + 1 // not a colour: the comma and letters stay text
                            }
                        }
                    } else {
                        i -= fgHex.length // not a colour: the letters stay text
                        currentFg = null
                        currentBg = null
                        currentFgCode = null
                        currentBgCode = null
                    }
                }
                else -> {
                    currentText.append(c)
                    i++
                }
            }
        }
        /**
         * This last flush keeps the text that follows the final control character.
         */
        flushRun()

        // Convert runs to AnnotatedString
        val builder = AnnotatedString.Builder()
        for (run in runs) {
            // Dynamic contrast fallbacks
            var fgResolved = run.fgColor
            var bgResolved = run.bgColor

            // Fallbacks apply only to runs with no background and only to palette numbers 0, 1 and
            // 8: white and yellow are darkened when neither isDarkTheme nor isSelf is set, and
            // black is lightened when either is set; hex colours carry no fgCode and are never
            // adjusted.
            if (bgResolved == null) {
                if (run.fgCode == 0) {
                    // White (fgCode 0) fallback
                    if (!isDarkTheme && !isSelf) {
                        fgResolved = Color(0xFF222222) // Dark Grey
                    }
                } else if (run.fgCode == 1) {
                    // Black (fgCode 1) fallback
                    if (isDarkTheme || isSelf) {
                        fgResolved = Color(0xFFF0F0F0) // Light Grey/White
                    }
                } else if (run.fgCode == 8) {
                    // Yellow (fgCode 8) fallback
                    if (!isDarkTheme && !isSelf) {
                        fgResolved = Color(0xFFD49000) // Dark Gold
                    }
                }
            }

            // Handle reverse and standard IRC fallbacks
            if (run.reverse) {
                // Reverse swaps the colours after the fallbacks; a missing background becomes
                // defaultColor text and a missing foreground becomes a dark grey background, so
                // reversed uncoloured text shows as defaultColor on 0xFF333333.
                val temp = fgResolved
                fgResolved = bgResolved ?: defaultColor
                bgResolved = temp ?: Color(0xFF333333)
            }

            val finalFg = fgResolved ?: defaultColor
            // A Color.Unspecified background leaves the span without a background fill.
            val finalBg = bgResolved ?: Color.Unspecified

            // Handle text decorations
            val textDecoration = when {
                // Both decorations are combined into one value because SpanStyle holds a single
                // textDecoration.
                run.underline && run.strikethrough -> TextDecoration.combine(listOf(TextDecoration.Underline, TextDecoration.LineThrough))
                run.underline -> TextDecoration.Underline
                run.strikethrough -> TextDecoration.LineThrough
                else -> null
            }

            val spanStyle = SpanStyle(
                color = finalFg,
                background = finalBg,
                fontWeight = if (run.bold) FontWeight.Bold else null,
                fontStyle = if (run.italic) FontStyle.Italic else null,
                fontFamily = if (run.monospace) FontFamily.Monospace else null,
                textDecoration = textDecoration
            )

            // Each run is pushed and popped on its own, so styles never nest or carry over into
            // the next run.
            val pushIndex = builder.pushStyle(spanStyle)
            builder.append(run.text)
            builder.pop(pushIndex)
        }

        return builder.toAnnotatedString()
    }

    /**
     * Accepts ASCII hex digits in either letter case.
     */
    private fun isHexChar(c: Char): Boolean {
        return (c in '0'..'9') || (c in 'a'..'f') || (c in 'A'..'F')
    }

    /**
     * Splits six hex digits into red, green and blue bytes; the three-Int Color constructor gives
     * full opacity, and any parse failure yields Color.Unspecified.
     */
    private fun parseHexColor(hex: String): Color {
        return try {
            val r = hex.substring(0, 2).toInt(16)
            val g = hex.substring(2, 4).toInt(16)
            val b = hex.substring(4, 6).toInt(16)
            Color(r, g, b)
        } catch (e: Exception) {
            Color.Unspecified
        }
    }
}
