package com.ralvozo.iptvnovaplayertv

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountsTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun addingAnXtreamAccountSyncsAndOpensHome() {
        compose.addXtreamAccount(stub.url)
        compose.waitForIdle()
        saveScreenshot(compose.activity, "home")
        compose.onNodeWithText("Films récents").assertExists()
    }
}
