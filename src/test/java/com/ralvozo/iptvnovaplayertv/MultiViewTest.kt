/*
 * Checks the multi-view screen. Each slot plays the channel picked for it, audio follows the
 * focused slot, two-screen mode releases the players of slots 3 and 4, four-screen mode rebuilds
 * slot 3's player, and a new pick for a slot swaps in a new player. Players are reached through
 * the PlayerViews in the activity's view tree rather than through UI semantics. This lets the test
 * check each player's media URL, state, volume and identity.
 */
package com.ralvozo.iptvnovaplayertv

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MultiViewTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /** The slots' players, in slot order (found through their PlayerViews). */
    private fun players(): List<Player> {
        // Depth-first over the view tree. A PlayerView is returned without looking inside it, a
        // ViewGroup returns its children's results in child order, and any other view returns
        // nothing.
        fun find(v: View): List<PlayerView> = (v as? PlayerView)?.let { listOf(it) }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it)) } } ?: emptyList()
        // Views with no player attached, such as empty slots, are dropped.
        return find(compose.activity.window.decorView).mapNotNull { it.player }
    }

    /**
     * The !! operators fail the test with a NullPointerException if the player has no media item.
     */
    private fun url(p: Player) = p.currentMediaItem!!.localConfiguration!!.uri.toString()

    private fun pick(slot: Int, channel: String) {
        compose.onNodeWithText("Slot $slot").performClick()
        compose.waitUntilAtLeastOneExists(hasText(channel), 10_000)   // the picker lists the profile's channels
        compose.onNodeWithText(channel).performClick()
        // The "Slot n" placeholder disappearing shows that the slot now plays a channel.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Slot $slot")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun slotsPlayTheirPickedChannelsAndTwoScreenModeReleasesSlotsThreeAndFour() {
        compose.addXtreamAccount(stub.url)
        compose.onNodeWithText("MULTI-VIEW").performClick()
        compose.waitUntilAtLeastOneExists(hasText("Slot 4"), 10_000)
        pick(1, "Sport 1 HD")
        pick(2, "Info 24")
        pick(3, "Kids TV")
        // players() walks the tree again on each poll, so this waits until three players exist and
        // all are ready.
        compose.waitUntil(10_000) { players().size == 3 && players().all { it.playbackState == Player.STATE_READY } }
        val (p1, p2, p3) = players()
        // Stream ids 1001, 1011 and 1022 give the three expected URLs, in slot order.
        assertEquals(listOf(1001, 1011, 1022).map { "${stub.url}/live/demo/demo/$it.ts" }, listOf(p1, p2, p3).map(::url))
        assertTrue(listOf(p1, p2, p3).all { it.playWhenReady })

        compose.runOnUiThread { compose.activity.window.decorView.requestFocusFromTouch() }            // leaves touch mode: slots take D-pad focus
        // The same ordering makes index 2 slot 1, which is used further down.
        compose.onAllNodes(hasClickAction())[3].performSemanticsAction(SemanticsActions.RequestFocus)   // 2 mode buttons, then slot 2
        compose.waitUntilAtLeastOneExists(hasText("Info 24"), 10_000)                                   // the focused slot names its channel
        // Only the focused slot 2 plays at volume 1.
        compose.runOnIdle { assertEquals(listOf(0f, 1f, 0f), listOf(p1, p2, p3).map { it.volume }) } // audio follows focus
        saveScreenshot(compose.activity, "multiview")

        compose.onNodeWithText("2 Écrans").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Slot 4")).fetchSemanticsNodes().isEmpty() }
        compose.runOnIdle {
            // The same two instances survive the mode change, while slot 3's player is left idle.
            assertEquals(listOf(p1, p2), players())
            assertEquals(Player.STATE_IDLE, p3.playbackState)   // released
        }
        compose.onNodeWithText("4 Écrans").performClick()         // slot 3 kept its channel: a new player for it
        compose.waitUntil(10_000) { players().size == 3 }
        // A new instance, still with slot 3's URL.
        compose.runOnIdle { assertTrue(players()[2] !== p3 && url(players()[2]) == url(p3)) }

        compose.onAllNodes(hasClickAction())[2].performClick()            // slot 1 takes another channel
        compose.waitUntilAtLeastOneExists(hasText("Foot Direct"), 10_000)
        compose.onNodeWithText("Foot Direct").performClick()
        compose.waitUntil(10_000) { url(players()[0]) == "${stub.url}/live/demo/demo/1003.ts" }   // its view shows the new player
        // Slot 1's old player is released rather than reused for the new channel.
        compose.runOnIdle { assertEquals(Player.STATE_IDLE, p1.playbackState) }
    }
}
