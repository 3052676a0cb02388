/*
 * These tests open movie and series details from the home screen after a sync with the stub
 * server. They check the shown info, the URL handed to the player, the resume dialog built from
 * saved progress, the season switching, and the favorites that reach the watchlist. One test stops
 * the stub server so that a series info request fails and its error text is shown.
 */
package com.ralvozo.iptvnovaplayertv

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralvozo.iptvnovaplayertv.data.local.LocalRepository
import com.ralvozo.iptvnovaplayertv.data.local.entity.WatchProgress
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DetailScreensTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * open scrolls the first scrollable container until the title is on screen, clicks the first
     * node with that text, then waits for text that only the detail screen shows.
     */
    private fun open(title: String, waitFor: String) {
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(title))
        compose.onAllNodesWithText(title).onFirst().performClick()
        compose.waitUntilAtLeastOneExists(hasText(waitFor, substring = true), 10_000)
    }

    @Test
    fun movieDetailShowsItsVodInfoAndPlaysItsStream() {
        compose.addXtreamAccount(stub.url)
        open("Le Dîner", "Un dîner entre amis vire au règlement de comptes.")
        // The meta line and the people and genre texts all come from the stub's VOD info.
        listOf("★ 8.3  •  2021  •  00:00:10", "Sara Klein", "Hugo Lenoir", "Comédie").forEach { compose.onNodeWithText(it).assertExists() }
        saveScreenshot(compose.activity, "movie-detail")
        compose.onNodeWithText("Lecture").performClick()
        // The played URL has the form server/movie/username/password/id.extension.
        assertEquals("${stub.url}/movie/demo/demo/2103.mp4", compose.playedUrl())
    }

    @Test
    fun resumableProgressAsksToResumeOrRestart() {
        compose.addXtreamAccount(stub.url)
        // The profile id comes from the activity's NavigationViewModel, so the progress is saved
        // under the active profile.
        val profileId = ViewModelProvider(compose.activity)[NavigationViewModel::class.java].profileId
        runBlocking {
            // 6,000 ms of 10,000 ms gives the "Arrêté à 00:06" and "60% regardé" texts checked
            // below.
            LocalRepository.getInstance(compose.activity).saveProgress(
                WatchProgress(profileId, "movie_2103", "Le Dîner", "", "", 6_000, 10_000, "movie"))
        }
        open("Le Dîner", "Un dîner entre amis vire au règlement de comptes.")
        compose.onNodeWithText("Lecture").performClick()
        compose.onNodeWithText("Arrêté à 00:06").assertExists()
        compose.onNodeWithText("60% regardé").assertExists()
        compose.onNodeWithText("↺  Recommencer").performClick()
        compose.playedUrl()
        // Recommencer must start the player near zero.
        compose.runOnIdle { assertTrue(compose.activity.shownPlayer()!!.currentPosition < 1_000) }

        Espresso.pressBack()                     // nothing saved under 5 s: the progress stays
        // Back on fresh details: the progress is read again before the plot loads; "Lecture" only asks once it is read.
        compose.waitUntilAtLeastOneExists(hasText("Un dîner entre amis vire au règlement de comptes."), 10_000)
        compose.onNodeWithText("Lecture").performClick()
        compose.onNodeWithText("▶  Reprendre").performClick()
        compose.playedUrl()
        // Reprendre must seek to at least the saved 6,000 ms.
        compose.runOnIdle { assertTrue(compose.activity.shownPlayer()!!.currentPosition >= 6_000) }
    }

    @Test
    fun seriesDetailListsEpisodesPerSeasonPlaysOneAndShowsAFailedLoad() {
        compose.addXtreamAccount(stub.url)
        // Season 1 is shown first, so waiting for S01E03 shows the episode list loaded.
        open("Les Gardiens", "Les Gardiens S01E03")
        compose.onNodeWithText("Les Gardiens S01E01").assertExists()
        compose.onNodeWithText("Les Gardiens S02E01").assertDoesNotExist()
        saveScreenshot(compose.activity, "series-detail")
        compose.onNodeWithText("Saison 2").performClick()
        compose.waitUntilAtLeastOneExists(hasText("Les Gardiens S02E02"), 5_000)
        compose.onNodeWithText("Les Gardiens S01E01").assertDoesNotExist()
        compose.onNodeWithText("Les Gardiens S02E02").performClick()
        // Episode URLs have the form server/series/username/password/episode id.extension.
        assertEquals("${stub.url}/series/demo/demo/30010202.mp4", compose.playedUrl())

        Espresso.pressBack()
        compose.waitUntilAtLeastOneExists(hasText("← Retour"), 10_000)
        compose.onNodeWithText("← Retour").performClick()
        // The stub server stops after the first series has loaded, so the next series' info
        // request cannot connect.
        stub.server.stop()
        open("Bureau 404", "Failed to connect")        // get_series_info fails: its error is shown
    }

    @Test
    fun favoritesToggledOnDetailsShowInTheWatchlist() {
        compose.addXtreamAccount(stub.url)
        open("Le Dîner", "Ajouter aux Favoris")
        compose.onNodeWithText("Ajouter aux Favoris").performClick()
        compose.waitUntilAtLeastOneExists(hasText("Retirer des Favoris"), 5_000)
        compose.onNodeWithText("← Retour").performClick()
        open("Les Gardiens", "Ajouter aux Favoris")
        compose.onNodeWithText("Ajouter aux Favoris").performClick()
        compose.waitUntilAtLeastOneExists(hasText("Retirer des Favoris"), 5_000)
        compose.onNodeWithText("Retirer des Favoris").performClick()   // toggled twice: not a favorite
        compose.waitUntilAtLeastOneExists(hasText("Ajouter aux Favoris"), 5_000)
        // The watchlist shows the stored favorites: the movie stays, and the series toggled twice
        // is gone.
        compose.onNodeWithText("+ WATCHLIST").performClick()
        compose.waitUntilAtLeastOneExists(hasText("Le Dîner"), 10_000)
        compose.onNodeWithText("Les Gardiens").assertDoesNotExist()
    }
}
