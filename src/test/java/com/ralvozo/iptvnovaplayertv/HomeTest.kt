/*
 * Checks the Home screen's rows, which draw on rows the test writes straight into AppDatabase and
 * on the stub server's catalogue. It also covers a stale saved session, the parental lock and
 * logout. Three rules run in order: the stub server, then a TestWatcher that writes a last session
 * into the "app_settings" preferences for savedSession tests only, then the compose rule that
 * launches MainActivity. The activity can read that session only because its rule starts last. The
 * row helper scrolls Home's list to a row title and waits for an item inside that row.
 */
package com.ralvozo.iptvnovaplayertv

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralvozo.iptvnovaplayertv.data.local.AppDatabase
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedMovie
import com.ralvozo.iptvnovaplayertv.data.local.entity.FavoriteItem
import com.ralvozo.iptvnovaplayertv.data.local.entity.WatchProgress
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    /** savedSession* tests start with a session left in the preferences for a profile that no longer exists. */
    @get:Rule(order = 1) val savedSession = object : TestWatcher() {
        override fun starting(d: Description) {
            // commit() writes synchronously, so the values are stored before starting() returns.
            if (d.methodName.startsWith("savedSession")) ApplicationProvider.getApplicationContext<Context>()
                .getSharedPreferences("app_settings", 0).edit().putLong("last_profile_id", 7).putString("last_server_url", stub.url)
                .putString("last_username", "demo").putString("last_password", "demo").commit()
        }
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    private val db get() = AppDatabase.getInstance(compose.activity)
    /**
     * single() throws unless exactly one profile is stored, so an extra or missing profile fails
     * the test here.
     */
    private fun profile() = runBlocking { db.profileDao().getAllProfilesSuspend().single() }

    /** Scrolls Home's list to the row titled [title], then waits for [item] in it. */
    private fun row(title: String, item: String) {
        // Home's list may not be composed yet, so this first waits for any scrollable node.
        compose.waitUntilAtLeastOneExists(hasScrollToNodeAction(), 10_000)
        compose.scrollUntilShown(title)
        compose.waitUntilAtLeastOneExists(hasText(item), 10_000)
    }

    @Test
    fun homeShowsTheCatalogueInItsRowsAndOpensAWatchedMovie() {
        compose.addXtreamAccount(stub.url)
        val id = profile().id
        // Seeds, under the new profile's id, a favorite series, progress at 60 000 of 600 000 ms
        // (a tenth of the movie) and one cached movie with a poster URL on the stub.
        runBlocking {
            db.favoriteDao().add(FavoriteItem(id, "series_3002", "Ville Lumière", "", "", "series"))
            db.watchProgressDao().upsert(WatchProgress(id, "movie_2102", "Vacances en Folie", "", "", 60_000, 600_000, "movie"))
            db.contentCacheDao().insertMovies(listOf(CachedMovie(id, 2201, "Océans Profonds", "${stub.url}/o.jpg", "8.9", "12")))
        }
        compose.waitUntilAtLeastOneExists(hasText("▶ Lecture"), 10_000)   // the hero: the first movie with a poster
        saveScreenshot(compose.activity, "home")
        row("Continuer à regarder", "Vacances en Folie")
        row("Tendances (Favoris)", "Ville Lumière")
        row("Top 10", "Film 21")            // best rating 8.9
        row("Films récents", "Film 01")
        row("Séries récentes", "Bureau 404")
        row("Chaînes en direct", "Adult Zone")

        // The first scrollable node is Home's list. The card is scrolled into view before it is
        // clicked, and opening it shows the movie's description.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Vacances en Folie"))
        compose.onNodeWithText("Vacances en Folie").performClick()
        compose.waitUntilAtLeastOneExists(hasText("Une famille part en vacances et tout déraille."), 10_000)
    }

    @Test
    fun savedSessionWithoutItsProfileLoadsHomeFromTheNetwork() {
        // No account is added here, and the saved profile 7 is not stored, so Home has to load
        // from the network; hence the longer 30 s wait.
        compose.waitUntilAtLeastOneExists(hasText("Top 10"), 30_000)
        row("Films récents", "Film 01")
        row("Chaînes en direct", "Sport 1 HD")
    }

    @Test
    fun lockedProfileHidesAdultItemsAndTopBarNavigates() {
        compose.addXtreamAccount(stub.url)
        // The lock is written straight to the stored profile. Going to Movies and back below makes
        // Home compose again after that write.
        runBlocking { db.profileDao().update(profile().copy(isParentalLocked = true)) }
        compose.onNodeWithText("MOVIES").performClick()
        compose.waitUntilAtLeastOneExists(hasText("CATÉGORIES"), 10_000)
        compose.onNodeWithText("HOME").performClick()
        row("Chaînes en direct", "Ciné Club")
        // The unlocked first test finds "Adult Zone" in the same row.
        compose.onNodeWithText("Adult Zone").assertDoesNotExist()
    }

    @Test
    fun logoutReturnsToLoginAndForgetsTheSession() {
        compose.addXtreamAccount(stub.url)
        compose.onNodeWithText("Déconnexion").performClick()
        compose.waitUntilAtLeastOneExists(hasText("Qui regarde ?"), 10_000)
        val navVm = ViewModelProvider(compose.activity)[NavigationViewModel::class.java]
        // Compared as one list so that a failure shows all three values; 0L, "" and "" are what
        // logout leaves.
        assertEquals(listOf(0L, "", ""), listOf(navVm.profileId, navVm.serverUrl, navVm.username))
        // The key is removed, not just emptied, so the next start has no session to restore.
        assertFalse(compose.activity.getSharedPreferences("app_settings", 0).contains("last_profile_id"))
    }
}
