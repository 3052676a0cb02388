/*
 * These Robolectric tests drive MainActivity through its visible texts to add, refuse, pick and
 * delete accounts, with a stub IPTV server behind the app. After each flow, they check what was
 * stored by reading the Room database directly through AppDatabase and LocalRepository. One test
 * checks parseM3uUrl on its own, splitting M3U links into server, username and password.
 */
package com.ralvozo.iptvnovaplayertv

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralvozo.iptvnovaplayertv.data.local.AppDatabase
import com.ralvozo.iptvnovaplayertv.data.local.LocalRepository
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedChannel
import com.ralvozo.iptvnovaplayertv.data.local.entity.Profile
import com.ralvozo.iptvnovaplayertv.ui.screens.ParsedM3u
import com.ralvozo.iptvnovaplayertv.ui.screens.parseM3uUrl
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountsTest {
    /**
     * Order 0 makes the stub server the outer rule, so its URL is up before the activity launches
     * and stays up until the activity is gone.
     */
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use fetches the database singleton through the current activity.
     */
    private val db get() = AppDatabase.getInstance(compose.activity)
    /**
     * The DAO call suspends, so runBlocking waits for the list on the test thread.
     */
    private fun profiles() = runBlocking { db.profileDao().getAllProfilesSuspend() }

    @Test
    fun addingAnXtreamAccountSyncsAndOpensHome() {
        compose.addXtreamAccount(stub.url)
        // Films récents appears only on the home screen, which shows the sync finished and
        // navigation happened.
        compose.onNodeWithText("Films récents").assertExists()
        val p = profiles().single()
        // single() also fails if the sync saved zero or several profiles. The three fields are
        // compared as one list so a mismatch shows them all together.
        assertEquals(listOf("Salon", stub.url, true), listOf(p.displayName, p.serverUrl, p.isSynced))
        val repo = LocalRepository.getInstance(compose.activity)
        runBlocking {
            // These are the channel, movie and series counts the sync stored for this profile from
            // the stub's catalog.
            assertEquals(listOf(11, 41, 4), listOf(repo.countChannels(p.id), repo.countMovies(p.id), repo.countSeries(p.id)))
        }
    }

    @Test
    fun emptyFieldIsRefusedAndWrongPasswordShowsDismissableError() {
        compose.onNodeWithText("URL du serveur").performTextInput(stub.url)
        compose.onNodeWithText("Nom d'utilisateur").performTextInput("demo")
        compose.onNodeWithText("Se connecter").performClick()   // no password
        compose.onNodeWithText("L'URL du serveur, le nom d'utilisateur et le mot de passe sont obligatoires").assertExists()
        // The refused form must not have created a profile.
        assertEquals(0, profiles().size)

        // The fields are cleared because the helper types into them again, and typed text is
        // appended.
        compose.onNodeWithText("URL du serveur").performTextClearance()
        compose.onNodeWithText("Nom d'utilisateur").performTextClearance()
        // expectHome = false, since a wrong password must stop on the sync error rather than reach
        // the home screen.
        compose.addXtreamAccount(stub.url, pass = "faux", expectHome = false)
        compose.onNodeWithText("Échec de la synchronisation").assertExists()
        saveScreenshot(compose.activity, "sync-error")
        // Closing the error must lead back to the login form and remove the message.
        compose.onNodeWithText("Fermer").performClick()
        compose.onNodeWithText("Se connecter").assertExists()
        compose.onNodeWithText("Échec de la synchronisation").assertDoesNotExist()
    }

    @Test
    fun m3uUrlGivesServerAndCredentials() {
        // Scheme, host and port become the server; username and password come from the query
        // string, and other parameters are ignored.
        assertEquals(ParsedM3u("http://h.tv:8080", "u", "p"), parseM3uUrl("http://h.tv:8080/get.php?username=u&password=p&type=m3u_plus"))
        // Surrounding spaces are trimmed, a missing scheme becomes http, and the values are
        // percent-decoded ("%20" → space, "%26" → "&").
        assertEquals(ParsedM3u("http://h.tv", "u s", "p&q"), parseM3uUrl(" h.tv/get.php?username=u%20s&password=p%26q "))
        // A link without a password, or without any credentials, gives null.
        assertNull(parseM3uUrl("http://h.tv:8080/get.php?username=u&type=m3u_plus"))
        assertNull(parseM3uUrl("http://h.tv/playlist.m3u"))
    }

    @Test
    fun m3uSourceRefusesUrlWithoutCredentialsThenSyncsToHome() {
        compose.onNodeWithText("Ajouter une source M3U").performClick()
        compose.onNodeWithText("URL M3U").performTextInput("${stub.url}/get.php?username=demo&type=m3u_plus")
        compose.onNodeWithText("Se connecter").performClick()
        compose.onNodeWithText("URL M3U invalide : nom d'utilisateur ou mot de passe manquant").assertExists()
        saveScreenshot(compose.activity, "login-m3u")
        assertEquals(0, profiles().size)

        // The text is appended to the field's earlier URL, which completes it with a password.
        compose.onNodeWithText("URL M3U").performTextInput("&password=demo")
        compose.onNodeWithText("Se connecter").performClick()
        // A full sync runs before the home screen appears, hence the longer wait.
        compose.waitUntilAtLeastOneExists(hasText("Déconnexion"), 60_000)
        val p = profiles().single()
        // The profile's display name is taken from the username in the link.
        assertEquals(listOf("demo", stub.url, "demo", "demo"), listOf(p.displayName, p.serverUrl, p.username, p.password))
    }

    @Test
    fun savedProfileCanBeDeletedOrChosen() {
        // Two profiles are inserted straight into the database, and the ids returned by insert are
        // kept.
        val (salon, cuisine) = runBlocking {
            listOf("Salon", "Cuisine").map { db.profileDao().insert(Profile(displayName = it, serverUrl = stub.url, username = "demo", password = "demo")) }
        }
        runBlocking {
            // Each profile gets one cached channel, so deletion and choice can be told apart by
            // which channel remains.
            db.contentCacheDao().insertChannels(listOf(CachedChannel(salon, 1, "Chaîne du salon"), CachedChannel(cuisine, 2, "Chaîne de la cuisine")))
        }
        compose.waitUntilAtLeastOneExists(hasText("Qui regarde ?"), 10_000)
        compose.onNodeWithText("Cuisine").assertExists()
        saveScreenshot(compose.activity, "login-profiles")

        compose.onAllNodesWithText("Supprimer")[0].performClick()   // sorted by name: Cuisine first
        // Deletion completes asynchronously, so the test polls until Cuisine has left the list.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Cuisine").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf(salon), profiles().map { it.id })
        // Deleting the profile also removes its cached channels.
        runBlocking { assertEquals(0, db.contentCacheDao().countChannels(cuisine)) }

        compose.onNodeWithText("Salon").performClick()
        // Choosing Salon shows only Salon's cached channel, and Déconnexion confirms the home
        // screen.
        compose.waitUntilAtLeastOneExists(hasText("Chaîne du salon"), 10_000)
        compose.onNodeWithText("Déconnexion").assertExists()
    }
}
