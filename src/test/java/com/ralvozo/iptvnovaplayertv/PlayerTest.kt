/*
 * Plays content from Home in the player screen, using Robolectric's paused main looper as the
 * clock that playback moves by. One test plays a movie, checks the media cache and the progress
 * saved per profile, then the resume prompt. Another works the pause, seek and speed controls, a
 * third checks a live channel's badge, favorite toggle and lock, and the last plays an episode to
 * its end. The player is taken from shownPlayer on the activity and read again at each use.
 */
package com.ralvozo.iptvnovaplayertv

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralvozo.iptvnovaplayertv.data.local.LocalRepository
import com.ralvozo.iptvnovaplayertv.data.local.entity.WatchProgress
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel
import com.ralvozo.iptvnovaplayertv.utils.ExoPlayerCacheManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read again on each access; !! fails the test when no player is shown.
     */
    private val player get() = compose.activity.shownPlayer()!!

    /** Opens [title] from Home, then plays it from its detail (a movie) or at once (a channel). */
    private fun play(title: String, fromDetail: Boolean = true) {
        // A title can appear in several rows, so the first scrollable list is scrolled to it and
        // the first match is clicked.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(title))
        compose.onAllNodesWithText(title).onFirst().performClick()
        if (fromDetail) {
            compose.waitUntilAtLeastOneExists(hasText("Lecture"), 10_000)
            compose.onNodeWithText("Lecture").performClick()
        }
        // Playback counts as started once the shown player reaches STATE_READY.
        compose.waitUntil(10_000) { compose.activity.shownPlayer()?.playbackState == Player.STATE_READY }
    }

    /** Moves the (Robolectric) clock the player plays by. */
    private fun playFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun movieReachesItsDurationAndBackSavesProgressThatHomeAndTheResumeDialogOffer() {
        compose.addXtreamAccount(stub.url)
        val profileId = ViewModelProvider(compose.activity)[NavigationViewModel::class.java].profileId
        val repo = LocalRepository.getInstance(compose.activity)
        // The next profile already has progress on the same movie, so the test can show that
        // playing under profileId neither resumes from it nor overwrites it.
        runBlocking { repo.saveProgress(WatchProgress(profileId + 1, "movie_2103", "Le Dîner", "", "", 9_000, 10_000, "movie")) }   // another profile's
        play("Le Dîner")
        // The stub movie lasts 10 s, shown as "00:10".
        compose.waitUntilAtLeastOneExists(hasText("00:10"), 5_000)      // duration shown
        saveScreenshot(compose.activity, "player")
        // The movie URL is a key in ExoPlayerCacheManager's cache, so the stream went through that
        // cache.
        assertTrue(ExoPlayerCacheManager.getCache(compose.activity).keys.contains("${stub.url}/movie/demo/demo/2103.mp4"))
        playFor(7_000)
        // The position is read on the UI thread; expecting 6 000 ms after 7 000 ms of clock leaves
        // room for playback lagging behind.
        compose.waitUntil(5_000) { compose.runOnIdle { player.currentPosition } >= 6_000 }   // the playback thread has caught up
        Espresso.pressBack()
        compose.waitUntilAtLeastOneExists(hasText("Lecture"), 10_000)
        val saved = runBlocking { repo.getProgress(profileId, "movie_2103") }!!
        assertEquals(10_000L, saved.durationMs)
        // A range rather than exactly 7 000, because the position saved on back depends on when
        // the playback thread last moved.
        assertTrue(saved.positionMs in 6_000..8_000)
        assertEquals(9_000L, runBlocking { repo.getProgress(profileId + 1, "movie_2103") }?.positionMs)   // kept beside it

        compose.onNodeWithText("← Retour").performClick()
        compose.scrollUntilShown("Continuer à regarder")
        compose.onAllNodesWithText("Le Dîner").onFirst().performClick()   // the continue-watching card
        compose.waitUntilAtLeastOneExists(hasText("Un dîner entre amis vire au règlement de comptes."), 10_000)   // progress read by then
        compose.onNodeWithText("Lecture").performClick()
        // The prompt quotes the saved position through formattedPosition, so it must match what
        // was stored on back.
        compose.onNodeWithText("Arrêté à ${saved.formattedPosition}").assertExists()
    }

    @Test
    fun playPauseSeekAndSpeedMoveThePlayer() {
        compose.addXtreamAccount(stub.url)
        play("Le Dîner")
        compose.onNodeWithContentDescription("Pause").performClick()     // paused: the controls stay
        compose.runOnIdle { assertFalse(player.isPlaying) }
        // +10s from near the start lands at 9 000 ms or later within the 10 s movie.
        compose.onNodeWithContentDescription("+10s").performClick()
        compose.runOnIdle { assertTrue(player.currentPosition >= 9_000) }
        compose.onNodeWithContentDescription("-10s").performClick()
        // -10s from under 10 s cannot go below the start, so the position is exactly 0.
        compose.runOnIdle { assertEquals(0L, player.currentPosition) }
        // "1x" opens the speed choices, and picking "1.5x" sets the player's speed.
        compose.onNodeWithText("1x").performClick()
        compose.onNodeWithText("1.5x").performClick()
        compose.runOnIdle { assertEquals(1.5f, player.playbackParameters.speed) }
        // While paused, the play button's description is "Lecture".
        compose.onNodeWithContentDescription("Lecture").performClick()
        compose.runOnIdle { assertTrue(player.isPlaying) }
    }

    @Test
    fun liveShowsEnDirectBecomesAChannelFavoriteAndTheLockHidesTheControlsUntilALongPress() {
        compose.addXtreamAccount(stub.url)
        play("Ciné Club", fromDetail = false)
        // Pausing keeps the controls on screen for the clicks below.
        compose.onNodeWithContentDescription("Pause").performClick()
        compose.onNodeWithContentDescription("Ajouter aux favoris").performClick()
        compose.waitUntilAtLeastOneExists(hasContentDescription("Retirer des favoris"), 5_000)
        val profileId = ViewModelProvider(compose.activity)[NavigationViewModel::class.java].profileId
        val favorites = runBlocking { LocalRepository.getInstance(compose.activity).channelFavorites(profileId).first() }
        // Exactly one channel favorite, with an id built from the stream id of Ciné Club.
        assertEquals(listOf("channel_1021"), favorites.map { it.itemId })
        compose.onNodeWithText("EN DIRECT").assertExists()
        // A live stream shows no seek button and no progress bar.
        compose.onNodeWithContentDescription("+10s").assertDoesNotExist()
        compose.onNodeWithContentDescription("Progression").assertDoesNotExist()

        // Locking hides the controls, the live badge included.
        compose.onNodeWithContentDescription("Verrouiller").performClick()
        compose.onNodeWithText("EN DIRECT").assertDoesNotExist()
        compose.onRoot().performClick()                                   // a tap does not unlock
        Espresso.pressBack()                                              // nor does back
        compose.onNodeWithText("Appui long pour déverrouiller", substring = true).assertExists()
        // A long press on the root lifts the lock, and the controls return.
        compose.onRoot().performTouchInput { longClick() }
        compose.onNodeWithText("EN DIRECT").assertExists()
    }

    @Test
    fun anEpisodeAtItsEndOffersTheNextEpisode() {
        compose.addXtreamAccount(stub.url)
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Les Gardiens"))
        compose.onAllNodesWithText("Les Gardiens").onFirst().performClick()
        compose.waitUntilAtLeastOneExists(hasText("Les Gardiens S01E01"), 10_000)
        compose.onNodeWithText("Les Gardiens S01E01").performClick()
        compose.waitUntil(10_000) { compose.activity.shownPlayer()?.playbackState == Player.STATE_READY }
        // Moving the clock 11 s carries the episode to its end, where the next-episode offer
        // appears.
        playFor(11_000)
        compose.waitUntilAtLeastOneExists(hasText("Next Episode"), 10_000)
        compose.onNodeWithText("Next Episode").performClick()
        // The next episode's title confirms that S01E02 was opened.
        compose.waitUntilAtLeastOneExists(hasText("Les Gardiens S01E02"), 10_000)
    }
}
