package com.example

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import com.example.irc.IrcColorParser
import org.junit.Assert.assertEquals
import org.junit.Test

class IrcColorParserTest {
    private val base = Color(0xFF101010)

    private fun AnnotatedString.styleOf(part: String): SpanStyle {
        val start = text.indexOf(part)
        return spanStyles.single { it.start <= start && start < it.end }.item
    }

    @Test
    fun paletteColoursWithBackgroundAndReset() {
        val parsed = IrcColorParser.parse("\u000304,08warn\u000F plain", base)
        assertEquals("warn plain", parsed.text)
        assertEquals(Color(0xFFD61A1A), parsed.styleOf("warn").color)
        assertEquals(Color(0xFFFFD700), parsed.styleOf("warn").background)
        assertEquals(base, parsed.styleOf("plain").color)
        assertEquals(Color.Unspecified, parsed.styleOf("plain").background)
        // A bare \u0003 ends the colour; codes past the extended palette give no colour.
        assertEquals(base, IrcColorParser.parse("\u000312a\u0003b", base).styleOf("b").color)
        assertEquals(Color(0xFFCCCCCC), IrcColorParser.getColorByIndex(98))
        assertEquals(Color.Unspecified, IrcColorParser.getColorByIndex(99))
    }

    @Test
    fun boldAndUnderlineToggle() {
        val parsed = IrcColorParser.parse("\u0002bold\u0002 \u001Funder\u001F\u0002\u001Fboth", base)
        assertEquals(FontWeight.Bold, parsed.styleOf("bold").fontWeight)
        assertEquals(null, parsed.styleOf(" ").fontWeight)
        assertEquals(TextDecoration.Underline, parsed.styleOf("under").textDecoration)
        assertEquals(FontWeight.Bold, parsed.styleOf("both").fontWeight)
        assertEquals(TextDecoration.Underline, parsed.styleOf("both").textDecoration)
    }

    @Test
    fun reverseSwapsColours() {
        val coloured = IrcColorParser.parse("\u000304,02\u0016swap", base).styleOf("swap")
        assertEquals(Color(0xFF0038A8), coloured.color)
        assertEquals(Color(0xFFD61A1A), coloured.background)
        val plain = IrcColorParser.parse("\u0016swap", base).styleOf("swap")
        assertEquals(base, plain.color)
        assertEquals(Color(0xFF333333), plain.background)
    }

    @Test
    fun hexColours() {
        val parsed = IrcColorParser.parse("\u0004FF8000,0000FForange\u0004ABCnone", base)
        assertEquals(Color(255, 128, 0), parsed.styleOf("orange").color)
        assertEquals(Color(0, 0, 255), parsed.styleOf("orange").background)
        // Fewer than six digits clear the colour.
        assertEquals(base, parsed.styleOf("none").color)
    }

    @Test
    fun contrastFallbacksFollowThemeAndSelf() {
        fun fg(raw: String, dark: Boolean, self: Boolean = false) = IrcColorParser.parse(raw, base, dark, self).styleOf("x").color
        assertEquals(Color(0xFF222222), fg("\u000300x", dark = false))
        assertEquals(Color(0xFFFFFFFF), fg("\u000300x", dark = false, self = true))
        assertEquals(Color(0xFFF0F0F0), fg("\u000301x", dark = true))
        assertEquals(Color(0xFF1A1A1A), fg("\u000301x", dark = false))
        assertEquals(Color(0xFFD49000), fg("\u000308x", dark = false))
        // With a background the palette colour stays.
        assertEquals(Color(0xFFFFFFFF), fg("\u000300,01x", dark = false))
    }
}
