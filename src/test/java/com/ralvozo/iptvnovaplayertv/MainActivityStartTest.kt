/*
 * Launches MainActivity with no account stored and checks that it opens on the Xtream account
 * form.
 */
package com.ralvozo.iptvnovaplayertv

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity comes up on the login screen (also the README's start command, with its screenshot). */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityStartTest {
    /**
     * Order 0 starts the stub server before the activity launches.
     */
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnLoginScreen() {
        compose.onNodeWithText("Ajouter un compte Xtream").assertExists()
        compose.onNodeWithText("URL du serveur").assertExists()
        // Waits for composition and layout to settle so that the screenshot shows the finished
        // screen.
        compose.waitForIdle()
        saveScreenshot(compose.activity, "login")
    }
}
