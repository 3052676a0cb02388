/*
 * Runs the app's favorites list and search screen end to end under Robolectric, with MainActivity
 * working against the server that StubServerRule starts. The first test writes three favorites
 * straight through LocalRepository under the signed-in profile's id. It then walks the type tabs,
 * opens each kind and removes one, checking both the screen and the stored rows. The second test
 * drives a bare FavoriteViewModel through a profile switch to check that no state of the new
 * profile carries the old one's favorites. The third types queries into the search field and
 * checks the minimum length, the no-result message and what a result opens.
 */
package com.ralvozo.iptvnovaplayertv

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralvozo.iptvnovaplayertv.data.local.LocalRepository
import com.ralvozo.iptvnovaplayertv.data.local.entity.FavoriteItem
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.FavoriteViewModel
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FavoritesSearchTest {
    /**
     * Order 0 makes the stub rule the outer one. Its server is up before the compose rule launches
     * MainActivity and is stopped only after the activity is gone.
     */
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Substring match, so a count such as "3 éléments" is found inside a longer label; gives up
     * after 10 s.
     */
    private fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text, substring = true), 10_000)

    @Test
    fun favoritesOfEachTypeShowUnderTheirTabOpenAndAreRemoved() {
        compose.addXtreamAccount(stub.url)
        val channel = "Monde Info +100%"                              // "+" and "%" reach the player's title as they are
        // Read from the activity-scoped NavigationViewModel, so the favorites below are stored
        // under the profile the screens show.
        val profileId = ViewModelProvider(compose.activity)[NavigationViewModel::class.java].profileId
        runBlocking {   // as the movie detail, series detail and Live TV toggles save them
            val repo = LocalRepository.getInstance(compose.activity)
            // Each item is toggled once, and the count of three awaited below shows that each ends
            // up stored. Ids join the type and the stream id, and the movie and the channel keep
            // the stub stream URLs that playback later uses.
            repo.toggleFavorite(FavoriteItem(profileId, "movie_2103", "Le Dîner", "", "${stub.url}/movie/demo/demo/2103.mp4", "movie"))
            repo.toggleFavorite(FavoriteItem(profileId, "series_3001", "Les Gardiens", "", "", "series"))
            repo.toggleFavorite(FavoriteItem(profileId, "channel_1012", channel, "", "${stub.url}/live/demo/demo/1012.ts", "channel"))
        }
        compose.onNodeWithText("+ WATCHLIST").performClick()
        waitFor("3 éléments")
        saveScreenshot(compose.activity, "favorites")
        val titles = listOf("Le Dîner", "Les Gardiens", channel)
        // The tabs come in the same order as titles, so tab i must show titles[i] and neither of
        // the other two; for example "Séries" shows only "Les Gardiens".
        listOf("Films", "Séries", "Chaînes").forEachIndexed { i, tab ->
            compose.onNodeWithText(tab).performClick()
            waitFor("1 éléments")
            titles.forEachIndexed { j, t -> if (i == j) compose.onNodeWithText(t).assertExists() else compose.onNodeWithText(t).assertDoesNotExist() }
        }

        compose.onNodeWithText(channel).performClick()                // a channel plays
        assertEquals("${stub.url}/live/demo/demo/1012.ts", compose.playedUrl())
        compose.onNodeWithText(channel).assertExists()
        // Back leaves the player for the favorites screen, whose header is awaited before the tabs
        // are used again.
        Espresso.pressBack()
        waitFor("Mes Favoris")
        // The last tab picked was "Chaînes", which lists only the channel; "Tout" brings the
        // series and the movie back.
        compose.onNodeWithText("Tout").performClick()
        compose.onNodeWithText("Les Gardiens").performClick()         // a series opens its detail
        // The series detail is up once its third episode is listed.
        waitFor("Les Gardiens S01E03")
        compose.onNodeWithText("← Retour").performClick()
        waitFor("3 éléments")
        compose.onNodeWithText("Le Dîner").performClick()             // a movie opens its detail
        waitFor("Un dîner entre amis vire au règlement de comptes.")
        compose.onNodeWithText("← Retour").performClick()

        waitFor("3 éléments")
        // Picks the one clickable node that has an ancestor carrying the title "Le Dîner".
        compose.onNode(hasClickAction() and hasAnyAncestor(hasText("Le Dîner"))).performClick()   // its remove button
        waitFor("2 éléments")
        compose.onNodeWithText("Le Dîner").assertDoesNotExist()
        // Checks storage as well as the screen, so the removal must reach the database. Sorting
        // makes the check independent of the order allFavorites returns; "Les Gardiens" sorts
        // before "Monde Info +100%".
        runBlocking { assertEquals(listOf("Les Gardiens", channel), LocalRepository.getInstance(compose.activity).allFavorites(profileId).first().map { it.title }.sorted()) }
    }

    @Test
    fun aReinitializedFavoritesModelGetsNothingFromTheEarlierProfile() {
        val repo = LocalRepository.getInstance(compose.activity)
        // Profile 1 holds one favorite before the model is even built, so its load for profile 1
        // has something to show.
        runBlocking { repo.toggleFavorite(FavoriteItem(1, "movie_2103", "Le Dîner", "", "", "movie")) }
        // Built directly rather than through a ViewModelProvider, so it starts with no profile and
        // no earlier state.
        val vm = FavoriteViewModel()
        val seen = mutableListOf<String>()                             // every loaded state of profile 2, as it is set
        // With Dispatchers.Unconfined the collector starts at once on the calling thread and runs
        // on each emission as it arrives, without waiting for the main looper to be drained.
        vm.state.onEach { s -> if (s.profileId == 2L && !s.isLoading) seen += s.favorites.map { it.title } }.launchIn(CoroutineScope(Dispatchers.Unconfined))
        // Robolectric's main looper is paused, so each poll first runs the work posted to it, then
        // reports whether the current load has finished. waitUntil repeats this until it holds or
        // 5 s pass.
        val loaded = { shadowOf(Looper.getMainLooper()).idle(); !vm.state.value.isLoading }
        vm.initialize(1, repo)
        compose.waitUntil(5_000, loaded)
        // Switches to profile 2, which has no favorites.
        vm.initialize(2, repo)
        compose.waitUntil(5_000, loaded)
        runBlocking { repo.toggleFavorite(FavoriteItem(1, "movie_2101", "Le Grand Rire", "", "", "movie")) }   // profile 1 changes
        // The sleep leaves time for the database change to reach any flow still observing profile
        // 1. loaded() then drains the main looper; its result is not needed.
        Thread.sleep(300); loaded()
        // Profile 2 has no favorites, so each of its loaded states adds nothing. seen stays empty
        // unless one of them carried a title, and that title could only be one of profile 1's.
        assertEquals(emptyList<String>(), seen)
    }

    @Test
    fun searchFindsEachKindUnderTwoCharactersNothingAndResultsOpen() {
        compose.addXtreamAccount(stub.url)
        compose.onNodeWithText("SEARCH").performClick()
        // The search screen's only editable node; the same interaction is reused for the queries
        // below.
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("it")                                   // a channel, a movie, a series
        waitFor("Les Petits Robots")
        // Each result kind gets its own section header. "Musique Hits" and "Nuit Rose" both
        // contain "it", alongside the series awaited above.
        listOf("📡 Live TV", "Musique Hits", "🎬 Films", "Nuit Rose", "🎭 Séries").forEach { compose.onNodeWithText(it).assertExists() }
        saveScreenshot(compose.activity, "search")

        field.performTextClearance(); field.performTextInput("i")      // one character: nothing searched
        // Earlier results go away asynchronously, so the checks below wait until "Musique Hits" is
        // gone.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Musique Hits")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Saisissez au moins 2 caractères").assertExists()
        compose.onNodeWithText("Aucun résultat", substring = true).assertDoesNotExist()
        // Appended to the "i" already there, this gives "izz": three characters, so it is
        // searched, matches nothing, and the message quotes it.
        field.performTextInput("zz")
        waitFor("Aucun résultat pour « izz »")

        // "rose" finds "Nuit Rose", so matching ignores case.
        field.performTextClearance(); field.performTextInput("rose")
        waitFor("Nuit Rose")
        compose.onNodeWithText("Nuit Rose").performClick()             // a movie opens its detail
        waitFor("Réservé aux adultes.")
        compose.onNodeWithText("← Retour").performClick()
        // The query is expected to be "musique" alone; typed after a kept "rose" it could not
        // match "Musique Hits".
        compose.onNode(hasSetTextAction()).performTextInput("musique")
        waitFor("Musique Hits")
        compose.onNodeWithText("Musique Hits").performClick()          // a channel plays
        assertEquals("${stub.url}/live/demo/demo/1023.ts", compose.playedUrl())
    }
}
