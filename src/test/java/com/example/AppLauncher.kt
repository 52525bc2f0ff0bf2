package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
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
        println("=== Login screen ===\n" + compose.onRoot().printToString(Int.MAX_VALUE))
        compose.logIn(System.getProperty("nick", "guest"))
        compose.waitUntil(15_000) { compose.onAllNodesWithText("#general", substring = true).fetchSemanticsNodes().size > 1 }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("General chat", substring = true).fetchSemanticsNodes().isNotEmpty() }
        println("=== Chat screen ===\n" + compose.onRoot().printToString(Int.MAX_VALUE))
    }
}
