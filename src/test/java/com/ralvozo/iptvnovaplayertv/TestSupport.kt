/*
 * Helpers for Robolectric Compose UI tests that run against XtreamStubServer. StubServerRule first
 * clears the app's static database, repository, ViewModel-factory and media-cache state, then
 * starts a server whose url the test feeds to addXtreamAccount. The other helpers wait on the
 * Compose tree for rows or the player screen, read the playing stream URL from the view hierarchy,
 * and save screenshots.
 */
package com.ralvozo.iptvnovaplayertv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ralvozo.iptvnovaplayertv.data.local.AppDatabase
import com.ralvozo.iptvnovaplayertv.data.local.LocalRepository
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import android.view.View
import android.view.ViewGroup
import com.ralvozo.iptvnovaplayertv.stubs.XtreamStubServer
import com.ralvozo.iptvnovaplayertv.utils.ExoPlayerCacheManager
import org.junit.rules.ExternalResource
import java.io.File

/** Starts the stand-in Xtream server on 127.0.0.1 (free port) around each test. */
class StubServerRule : ExternalResource() {
    /**
     * Set only in before(), so reading url before the rule has run throws.
     */
    lateinit var server: XtreamStubServer
    /**
     * Read on each access, so it gives the port chosen at start; after after() it throws, because
     * stop() clears the server.
     */
    val url get() = server.url
    /**
     * Singletons are reset before the server starts, so no state from the last test reaches this
     * one.
     */
    override fun before() { resetAppSingletons(); server = XtreamStubServer().start() }
    override fun after() { server.stop() }
}

/** Robolectric keeps static fields between tests: drop the app's database and repository singletons, so each test starts empty. */
fun resetAppSingletons() {
    // Both classes must declare a static field named INSTANCE, or getDeclaredField throws and
    // every test fails in setup.
    for (cls in listOf(AppDatabase::class.java, LocalRepository::class.java)) {
        val field = cls.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as? AppDatabase)?.close()
        field.set(null, null)
    }
    // AndroidViewModels get their application from a static factory made in the first test; the player's media
    // cache keeps the first test's folder.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    ExoPlayerCacheManager.release()
    // Built at once on this test's application, before anything left from the last test can build it on that one's.
    val app = ApplicationProvider.getApplicationContext<Context>()
    AppDatabase.getInstance(app)
}

/** Draws the activity's window into target/screenshots/NAME.png (tests run with GraphicsMode NATIVE). */
fun saveScreenshot(activity: Activity, name: String): File {
    val file = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
    // On the UI thread runOnUiThread runs the block at once, so the file is written before the
    // return; from another thread it may be written later.
    activity.runOnUiThread {
        val view = activity.window.decorView
        // createBitmap throws on a zero size, so a view not yet laid out (0x0) gives a blank 1x1
        // image.
        val bmp = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // PNG is lossless, so the quality argument has no effect.
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    return file
}

/** Adds an Xtream account through the login screen and waits for the end of its sync (Home, or the sync error). */
@OptIn(ExperimentalTestApi::class)
fun AndroidComposeTestRule<*, out ComponentActivity>.addXtreamAccount(
    url: String, user: String = "demo", pass: String = "demo", name: String = "Salon", expectHome: Boolean = true
) {
    // Fields are found by their exact French labels; onNodeWithText fails if no node or more than
    // one node matches.
    onNodeWithText("Nom du profil").performTextInput(name)
    onNodeWithText("URL du serveur").performTextInput(url)
    onNodeWithText("Nom d'utilisateur").performTextInput(user)
    onNodeWithText("Mot de passe").performTextInput(pass)
    onNodeWithText("Se connecter").performClick()
    // Waits up to 60 s for the Home logout button or the error dialog's close button; otherwise
    // waitUntilAtLeastOneExists throws a timeout.
    waitUntilAtLeastOneExists(hasText(if (expectHome) "Déconnexion" else "Fermer"), 60_000)
}

/** Scrolls the first scrollable list to [text], again until its row is there (rows fed by Room flows come late). */
fun AndroidComposeTestRule<*, *>.scrollUntilShown(text: String, timeoutMs: Long = 10_000) = waitUntil(timeoutMs) {
    // performScrollToNode throws while the row is not yet in the list; runCatching turns that into
    // false, so waitUntil tries again until the timeout.
    runCatching { onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess
}

/** The stream URL of the PlayerScreen's player, once that screen shows. */
fun AndroidComposeTestRule<*, out ComponentActivity>.playedUrl(): String {
    waitUntil(10_000) { activity.shownPlayer() != null }
    // Throws a NullPointerException if the player has no current item or the item has no local
    // configuration.
    return activity.shownPlayer()!!.currentMediaItem!!.localConfiguration!!.uri.toString()
}

/** The player of the PlayerScreen on show (found through its PlayerView), or null. */
fun Activity.shownPlayer(): Player? {
    // Depth-first search in child order that returns the first PlayerView found, or null when
    // there is none.
    fun find(v: View): PlayerView? = v as? PlayerView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    // A PlayerView with no player attached also gives null.
    return find(window.decorView)?.player
}
