package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.localization.AppLanguage
import com.example.localization.MorseLocalization
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Starts the app as a user would (README): MainActivity under Robolectric, logged in to the local
 * ngircd as -Dnick (default "guest"), printing what the screen shows. Not part of the test suite.
 */
@RunWith(AndroidJUnit4::class)
class AppLauncher {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        IrcServer.start()
        val s = MorseLocalization.getStrings(AppLanguage.ID)
        println("=== Login screen ===\n" + compose.onRoot().printToString(Int.MAX_VALUE))
        val nick = System.getProperty("nick", "guest")
        compose.onNodeWithText(s.labelNick).performTextInput(nick)
        compose.onNodeWithText(s.labelIdent).performTextInput(nick)
        compose.onNodeWithText(s.labelUsername).performTextInput(nick)
        compose.onNodeWithText(s.btnConnect).performScrollTo().performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("#general", substring = true).fetchSemanticsNodes().size > 1 }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("General chat", substring = true).fetchSemanticsNodes().isNotEmpty() }
        println("=== Chat screen ===\n" + compose.onRoot().printToString(Int.MAX_VALUE))
    }
}
