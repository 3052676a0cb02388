/*
 * Exercises the Live TV screen against the stub catalogue. It covers category rows with their
 * channel counts, a search that narrows the selected category, previous and next moves within the
 * narrowed list, fullscreen playback, the favorites category and the parental lock. Every test
 * adds an account first and opens the screen through the top bar's "★ Chaînes" item. A channel
 * counts as selected once its name appears exactly twice, in the list and in the preview.
 */
package com.ralvozo.iptvnovaplayertv

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralvozo.iptvnovaplayertv.data.local.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveTvTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun openLiveTv() {
        compose.onNodeWithText("★ Chaînes").performClick()
        // The "Suivante ▶" button is awaited as the sign that the screen is up.
        compose.waitUntilAtLeastOneExists(hasText("Suivante ▶"), 10_000)
    }

    /** The category row [name] showing [count] channels. */
    private fun category(name: String, count: Int) = compose.onNode(hasText(name) and hasText(" $count"))

    private fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 10_000)

    /** The selected channel: named in the list and in the preview. */
    private fun shownTwice(name: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(name)).fetchSemanticsNodes().size == 2 }

    @Test
    fun categoriesListTheirChannelsSearchNarrowsThemAndPlayOpensTheStream() {
        compose.addXtreamAccount(stub.url)
        openLiveTv()
        // Counts for an unlocked profile: three channels in each of the first three categories and
        // two in the adult one.
        listOf("Sports" to 3, "Actualités" to 3, "Divertissement" to 3, "Adultes XXX" to 2).forEach { (n, c) -> category(n, c).assertExists() }
        compose.onNodeWithText("Météo Live").assertExists()          // first category (by name), selected at start

        category("Sports", 3).performClick()
        waitFor("Foot Direct")
        compose.onNodeWithText("Météo Live").assertDoesNotExist()
        // "sport" matches "Sport 1 HD" and "Sport 2 HD" despite the case, and drops "Foot Direct"
        // from the Sports list.
        compose.onNode(hasSetTextAction()).performTextInput("sport")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Foot Direct")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Sport 1 HD").assertExists()

        compose.onNodeWithText("Sport 2 HD").performClick()
        shownTwice("Sport 2 HD")                                      // list + preview
        compose.onNodeWithText("EN COURS").assertExists()
        compose.onNodeWithText("◀ Précédente").performClick()         // previous in the searched list
        shownTwice("Sport 1 HD")
        saveScreenshot(compose.activity, "livetv")

        compose.onNodeWithText("▶ Plein écran").performClick()
        // Read right after the click, before waiting for the "EN DIRECT" badge; 1001 is the stream
        // of Sport 1 HD.
        val url = compose.playedUrl()
        waitFor("EN DIRECT")
        assertEquals("${stub.url}/live/demo/demo/1001.ts", url)
    }

    @Test
    fun aToggledFavoriteAppearsUnderTheFavoritesCategory() {
        compose.addXtreamAccount(stub.url)
        openLiveTv()
        compose.onNodeWithText("Monde Info").performClick()
        shownTwice("Monde Info")
        compose.onNodeWithText("Ajouter aux Favoris").performClick()
        waitFor("Retirer des Favoris")

        // Going Home and back opens Live TV again, so its categories are loaded with the new
        // favorite; "Déconnexion" marks that Home is shown.
        compose.onNodeWithText("HOME").performClick()
        waitFor("Déconnexion")
        openLiveTv()
        category("❤️ Favoris", 1).assertExists()                    // first, so selected
        shownTwice("Monde Info")
        // The favorites category lists only the favorite, so the other news channel is absent.
        compose.onNodeWithText("Info 24").assertDoesNotExist()
        compose.onNodeWithText("Retirer des Favoris").performClick()
        // Toggling again removes the favorite, and the button returns to its add label.
        waitFor("Ajouter aux Favoris")
    }

    @Test
    fun aLockedProfileHidesAdultCategories() {
        compose.addXtreamAccount(stub.url)
        val db = AppDatabase.getInstance(compose.activity)
        // The lock is stored before Live TV opens, so the categories load with it already set;
        // "Divertissement" still shows its 3 channels.
        runBlocking { db.profileDao().update(db.profileDao().getAllProfilesSuspend().single().copy(isParentalLocked = true)) }
        openLiveTv()
        category("Divertissement", 3).assertExists()
        compose.onNodeWithText("Adultes XXX").assertDoesNotExist()
    }
}
