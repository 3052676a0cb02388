/*
 * These tests check the movie and series browse screens after a real sync from the stub server:
 * sidebar categories with item counts, paged loading of the grid, A–Z and rating sorts, search,
 * and opening an item. A few small helpers find nodes by text or scroll action. The sidebar's
 * category list is the first scrollable node and the grid the second. Extra favorites, categories
 * and movies are written straight into Room before the screen is opened.
 */
package com.ralvozo.iptvnovaplayertv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralvozo.iptvnovaplayertv.data.local.AppDatabase
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedCategory
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedMovie
import com.ralvozo.iptvnovaplayertv.data.local.entity.FavoriteItem
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrowseTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 10_000)

    /** The sidebar row of category [name] showing [count] items. */
    private fun category(name: String, count: Int) = compose.onNode(hasText(name) and hasText("($count) "))

    /** The grid (after the sidebar's category list). */
    private fun grid() = compose.onAllNodes(hasScrollToIndexAction())[1]

    /** Asserts the grid's first cell (top left) is [name]. */
    private fun SemanticsNodeInteraction.startsWith(name: String) {
        performScrollToIndex(0)
        // A cell may hold its title itself or in a child, so either match counts.
        onChildren().onFirst().assert(hasText(name) or hasAnyDescendant(hasText(name)))
    }

    @Test
    fun moviesShowCategoriesWithCountsPageSortSearchAndOpenAMovie() {
        compose.addXtreamAccount(stub.url)
        val db = AppDatabase.getInstance(compose.activity)
        val profileId = runBlocking { db.profileDao().getAllProfilesSuspend().single().id }
        runBlocking {
            // This favorite gives the Favoris category one item, and that category is listed and
            // selected first.
            db.favoriteDao().add(FavoriteItem(profileId, "movie_2102", "Vacances en Folie", "", "", "movie"))
            db.contentCacheDao().insertCategories(listOf(CachedCategory(profileId, "99", "Classiques", "movie")))   // three pages
            // Movies 9001 to 9061 all go into the new category, which is one more than two pages.
            db.contentCacheDao().insertMovies((1..61).map { CachedMovie(profileId, 9000 + it, "Classique $it", categoryId = "99") })
        }
        compose.onNodeWithText("MOVIES").performClick()
        waitFor("1 / 1 éléments")                                   // favorites first, so selected
        compose.onNodeWithText("Vacances en Folie").assertExists()
        listOf("❤️ Favoris" to 1, "Action" to 35, "Comédie" to 3, "Documentaires" to 2, "Films Adultes XXX" to 1)
            .forEach { (n, c) -> category(n, c).assertExists() }

        category("Action", 35).performClick()
        waitFor("35 / 35 éléments")                                 // 30, then the next page as the grid nears its end
        saveScreenshot(compose.activity, "movies-browse")
        // Index 34 is the last of the 35 items, so it exists only if the second page was loaded.
        grid().performScrollToIndex(34)
        compose.onNodeWithText("Film 35").assertExists()
        compose.onNodeWithText("Z → A").performClick()
        grid().startsWith("Film 35")
        compose.onNodeWithText("⭐ Note ↓").performClick()
        grid().startsWith("Film 21")                                // 8.9, the best rating

        compose.onNode(hasSetTextAction()).performTextInput("Film 3")
        waitFor("6 / 35 éléments")                                  // Film 30..35
        compose.onNode(hasSetTextAction()).performTextClearance()
        waitFor("35 / 35 éléments")                                 // the whole category again

        category("Classiques", 61).performClick()
        waitFor("60 / 61 éléments")                                 // the first page fills the grid to near its end: the second,
        // The pause gives any extra page load a chance to start, so the next line proves none did.
        Thread.sleep(500); compose.waitForIdle()
        compose.onNodeWithText("60 / 61 éléments").assertExists()   // the third only as the grid nears the new end
        // Scrolling to the last loaded cell brings in the remaining item.
        grid().performScrollToIndex(59)
        waitFor("61 / 61 éléments")

        category("Comédie", 3).performClick()
        waitFor("3 / 3 éléments")
        // The cell must have the grid as parent, so the same title elsewhere on screen is not
        // matched.
        val cell = compose.onNode(hasAnyDescendant(hasText("Le Dîner")) and hasParent(hasScrollToIndexAction()))
        cell.performSemanticsAction(SemanticsActions.RequestFocus)  // a cell opens with the remote's OK key
        // The OK key on the focused cell opens the detail screen, which shows the movie's plot.
        cell.performKeyInput { pressKey(Key.DirectionCenter) }
        waitFor("Un dîner entre amis vire au règlement de comptes.")
    }

    @Test
    fun seriesShowCategoriesWithCountsSortSearchAndOpenASeries() {
        compose.addXtreamAccount(stub.url)
        compose.onNodeWithText("SERIES").performClick()
        waitFor("1 / 1 éléments")                                   // Animation, first by name
        listOf("Animation" to 1, "Séries Comédie" to 1, "Séries Drame" to 2).forEach { (n, c) -> category(n, c).assertExists() }
        compose.onNodeWithText("Les Petits Robots").assertExists()

        category("Séries Drame", 2).performClick()
        waitFor("2 / 2 éléments")
        saveScreenshot(compose.activity, "series-browse")
        // Without a sort choice, the category lists Les Gardiens before Ville Lumière; the reverse
        // sort swaps them.
        grid().startsWith("Les Gardiens")
        compose.onNodeWithText("Z → A").performClick()
        grid().startsWith("Ville Lumière")

        compose.onNode(hasSetTextAction()).performTextInput("bureau")
        waitFor("1 / 2 éléments")                                   // searched in every category
        compose.onNodeWithText("Bureau 404").assertExists()
        compose.onNode(hasSetTextAction()).performTextClearance()
        waitFor("2 / 2 éléments")
        // Once the search is cleared, the grid shows only the selected Drame category again, which
        // does not contain Bureau 404.
        compose.onNodeWithText("Bureau 404").assertDoesNotExist()

        compose.onNodeWithText("Les Gardiens").performClick()
        // The series' plot shows that the detail screen opened and its info loaded.
        waitFor("Une équipe de sauveteurs veille sur la côte.")
    }
}
