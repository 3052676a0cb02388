/*
 * Drives the Settings screen, reached from the top bar's profile item after an account is added.
 * It covers display size applied and persisted, the language choice, the version, top bar reach at
 * the largest size, a content resync from the stub server, and the parental switch and PIN. Most
 * checks read the result back from outside the screen, through a fresh NavigationViewModel or the
 * stored profile, so they show what a later start would see. The scrollTo helper works on the
 * first scrollable node.
 */
package com.ralvozo.iptvnovaplayertv

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ralvozo.iptvnovaplayertv.data.local.AppDatabase
import com.ralvozo.iptvnovaplayertv.data.local.LocalRepository
import com.ralvozo.iptvnovaplayertv.stubs.XtreamStubServer
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * single() throws unless exactly one profile is stored. Each call reads the database again, so
     * it can be polled.
     */
    private fun profile() = runBlocking { AppDatabase.getInstance(compose.activity).profileDao().getAllProfilesSuspend().single() }
    private fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text, substring = true), 10_000)
    private fun scrollTo(text: String) = compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring = true))

    private fun openSettings() {
        compose.addXtreamAccount(stub.url)
        compose.onNodeWithText("Salon").performClick()               // the top bar's profile item
        waitFor("⚙️ Paramètres")
    }

    @Test
    fun sizeIsAppliedAtOnceAndPersistedLanguageIsSelectedVersionShown() {
        openSettings()
        saveScreenshot(compose.activity, "settings")
        val title = compose.onNodeWithText("⚙️ Paramètres")
        // The title's height in root coordinates stands for the text scale.
        val before = title.getBoundsInRoot().let { it.bottom - it.top }
        compose.onNodeWithText("Grande").performClick()
        compose.waitForIdle()
        val after = title.getBoundsInRoot().let { it.bottom - it.top }
        // Going from 0.85 to 1.2 is about 1.41 times, so the 1.3 threshold leaves margin.
        assertTrue("$before -> $after", after > before * 1.3f)          // LocalUIScale 0.85 -> 1.2
        // A new instance built on the application rather than the activity's own, so the value has
        // to come from storage.
        assertEquals(1.2f, NavigationViewModel(compose.activity.application).uiScale)   // read again at the next start
        // The selected choice carries a "✓" on the same node as its label.
        compose.onNode(hasText("Grande") and hasText("✓")).assertExists()

        scrollTo("English")
        compose.onNode(hasText("Français") and hasText("✓")).assertExists()
        compose.onNodeWithText("English").performClick()
        compose.onNode(hasText("English") and hasText("✓")).assertExists()
        // Only one language is marked at a time.
        compose.onNode(hasText("Français") and hasText("✓")).assertDoesNotExist()
        scrollTo("Version")
        compose.onNodeWithText("Version 1.0.0", substring = true).assertExists()

        // At the largest size every top bar item still leads to its screen, and the profile item back to Settings.
        scrollTo("Très Grande")
        compose.onNodeWithText("Très Grande").performClick()
        compose.onNodeWithText("←").performClick()
        // At this size the top bar item may lie off screen, so it is scrolled into view before the
        // click.
        compose.onNodeWithText("MULTI-VIEW").performScrollTo().performClick()
        waitFor("Slot 4")
        Espresso.pressBack()
        val profileItem = compose.onNodeWithText("Salon").assertIsDisplayed()
        // Wider than tall means the name was not wrapped or squeezed.
        assertTrue(profileItem.getBoundsInRoot().let { it.right - it.left > it.bottom - it.top })    // full size, the name on one line
        profileItem.performClick()
        waitFor("⚙️ Paramètres")
        compose.onNodeWithText("Moyenne").performClick()
        // "Moyenne" stores 1.0, read back the same way.
        assertEquals(1.0f, NavigationViewModel(compose.activity.application).uiScale)
    }

    @Test
    fun refreshResyncsTheProfileFromTheServerWithItsProgress() {
        openSettings()
        // Reflection reaches the stub's private catalogue, a Gson JsonObject it serves from, so a
        // channel can be added after the account has loaded.
        val catalogue = XtreamStubServer::class.java.getDeclaredField("catalogue").apply { isAccessible = true }.get(stub.server) as JsonObject
        // The new channel, 1099 in category "2", can only reach the database through a resync.
        catalogue.getAsJsonArray("live_streams").add(JsonParser.parseString("""{"stream_id":1099,"name":"Nouvelle Chaîne","category_id":"2"}"""))
        scrollTo("Mettre à jour le contenu")
        compose.onNodeWithText("🔄 Mettre à jour le contenu").performClick()
        waitFor("Synchronisation terminée")
        saveScreenshot(compose.activity, "settings-sync")
        // The message is transient, and the screen must still be Settings once it is gone.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Synchronisation terminée", substring = true)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("⚙️ Paramètres").assertExists()
        val repo = LocalRepository.getInstance(compose.activity)
        // A search against storage finds exactly the added channel.
        runBlocking { assertEquals(listOf("Nouvelle Chaîne"), repo.searchChannels(profile().id, "Nouvelle").map { it.name }) }
    }

    @Test
    fun parentalSwitchAndPinAreSavedOnTheProfileAndHideAdultCategories() {
        openSettings()
        scrollTo("Verrouillage Parental")
        // onNode needs exactly one toggleable node, here the parental switch.
        compose.onNode(isToggleable()).performClick()
        // Polls the database until the switch is saved on the profile.
        compose.waitUntil(5_000) { profile().isParentalLocked }
        // Robolectric loops on a text field in a dialog when the window is wider than 320dp (robolectric#8460).
        RuntimeEnvironment.setQualifiers("+w320dp")
        compose.onNodeWithText("Définir / Modifier le PIN").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("1234")
        compose.onNodeWithText("Enregistrer").performClick()
        // The PIN is stored as typed.
        compose.waitUntil(5_000) { profile().parentalPin == "1234" }
        // The PIN row then reports the PIN as set.
        waitFor("Défini")
        scrollTo("Modifier code")
        compose.onNodeWithText("Modifier code").performClick()        // the lock card's own PIN entry keeps the lock on
        compose.onNode(hasSetTextAction()).performTextInput("5678")
        compose.onNodeWithText("Enregistrer").performClick()
        // Restores the wider window once the second dialog is done.
        RuntimeEnvironment.setQualifiers("+w960dp")
        compose.waitUntil(5_000) { profile().parentalPin == "5678" }
        // Changing the code from the lock card left the lock on.
        assertTrue(profile().isParentalLocked)

        compose.onNodeWithText("←").performClick()
        compose.onNodeWithText("★ Chaînes").performClick()
        waitFor("Divertissement")
        // With the lock saved, Live TV no longer lists the adult category.
        compose.onNodeWithText("Adultes XXX").assertDoesNotExist()
    }
}
