/*
 * Draws the player's overlay controls (edge gradients, top bar, centre buttons, seek or live row,
 * popup menus and a next-episode card) as the body of an AnimatedVisibility. Everything it shows
 * comes from MutableState holders and plain values handed in by the caller, so reading a holder's
 * value during invoke ties recomposition to it, and the callbacks write back into the same holders
 * or drive the ExoPlayer directly. Most actions end by calling the shared interact helper with the
 * controls, timestamp and menu states, keeping one place for what a user action does to the
 * overlay.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import com.ralvozo.iptvnovaplayertv.data.local.LocalRepository
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The AnimatedVisibility body of the player controls: renders gradients, top bar,
 * main controls, seek bar, popup menus, next-episode overlay.
 */
internal class PlayerScreenAnimatedContent(
    private val title:             String,
    private val isLive:            Boolean,
    private val scope:             CoroutineScope,
    private val repo:              LocalRepository,
    private val navVm:             NavigationViewModel,
    private val streamUrl:         String,
    private val type:              String,
    private val exoPlayer:         ExoPlayer,
    private val onBack:            () -> Unit,
    private val activity:          Activity?,
    private val onNextEpisode:     (() -> Unit)?,
    private val ratioIdx:          MutableState<Int>,
    private val subtitleTracks:    MutableState<List<Pair<Int, String>>>,
    private val videoTracks:       MutableState<List<Pair<Int, String>>>,
    private val selectedSubIdx:    MutableState<Int>,
    private val speedIdx:          MutableState<Int>,
    private val sleepRemaining:    MutableState<Int>,
    private val isFav:             MutableState<Boolean>,
    private val activeMenu:        MutableState<ActiveMenu>,
    private val totalDuration:     MutableState<Long>,
    private val contentId:         String,
    private val coverUrl:          String,
    private val currentPos:        MutableState<Long>,
    private val showControls:      MutableState<Boolean>,
    private val lastInteractMs:    MutableState<Long>,
    private val isLocked:         MutableState<Boolean>,
    private val isInPipMode:       MutableState<Boolean>,
    private val isPlaying:         MutableState<Boolean>,
    private val selectedVidIdx:    MutableState<Int>,
    private val sleepMinutes:      MutableState<Int>,
    private val showNextEp:        MutableState<Boolean>,
) : @Composable (AnimatedVisibilityScope) -> Unit {

    // Called as instance(this) inside AnimatedVisibility's content block: passed as the block
    // itself it fails at run time (the compose compiler gives the class no bridge for that type).
    @Composable
    override fun invoke(visibilityScope: AnimatedVisibilityScope) {
        // TopStart is only the default; every child below sets its own alignment, so the
        // gradients, bars, menus and next-episode card are placed independently inside one
        // full-screen box.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

            // Background gradients
            Box(modifier = Modifier.fillMaxWidth().height(130.dp).align(Alignment.TopCenter)
                .background(Brush.verticalGradient(listOf(Color(0xCC000000), Color.Transparent))))
            // The bottom band is taller and darker than the top one so the seek bar and time row
            // sit over a dark area, fading to clear towards the middle of the picture.
            Box(modifier = Modifier.fillMaxWidth().height(220.dp).align(Alignment.BottomCenter)
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xEE000000)))))

            // Wraps the shared helper in a no-argument lambda so it can be handed to child
            // composables and called at the end of each callback below.
            val interact: () -> Unit = {
                interact(showControls, lastInteractMs, activeMenu)
            }
            // Back goes through saveAndBack with the player, current position, total duration and
            // content details, so leaving the screen passes through that helper rather than
            // calling onBack directly.
            val onSaveAndBack: () -> Unit = {
                saveAndBack(isLive, scope, exoPlayer, onBack, totalDuration, repo, navVm,
                    contentId, title, coverUrl, streamUrl, type, currentPos)
            }
            // The favourite toggle needs a coroutine because toggleFavoriteItem is called from
            // scope.launch; isFav is handed in so that helper can update the star shown in the top
            // bar.
            val onFavorite: () -> Unit = {
                scope.launch {
                    // toggleFavoriteItem runs in a coroutine, so interact() below fires at once
                    // without waiting for it to finish.
                    toggleFavoriteItem(navVm, repo, contentId, title, coverUrl, streamUrl, type, isFav)
                }
                interact()
            }
            // Picture-in-picture is only attempted on API 26 or later and when the device reports
            // the feature; with a null activity the safe calls yield null, the comparison with
            // true fails and the tap does nothing.
            val onPip: () -> Unit = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    activity?.packageManager?.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) == true) {
                    // Built with no options, so the system's default picture-in-picture settings
                    // apply.
                    val pip = PictureInPictureParams.Builder().build()
                    activity.enterPictureInPictureMode(pip)
                    // The flag is set right after the request, without waiting for any callback
                    // from the system.
                    isInPipMode.value = true
                }
            }

            // The ratio button steps ratioIdx modulo RATIO_MODES.size, so with three modes it goes
            // 0, 1, 2, 0; RATIO_LABELS must have an entry for every such index. The four menu
            // buttons toggle: pressing the open menu closes it, pressing another switches to it.
            // Unlike most actions they only stamp lastInteractMs instead of calling interact, and
            // the lock button changes nothing but isLocked.
            PlayerTopBar(
                title          = title,
                isLive         = isLive,
                ratioLabel     = RATIO_LABELS[ratioIdx.value],
                hasSubtitles   = subtitleTracks.value.isNotEmpty(),
                hasQuality     = videoTracks.value.size > 1,
                selectedSubIdx = selectedSubIdx.value,
                speedLabel     = SPEED_LABELS[speedIdx.value],
                sleepRemaining = sleepRemaining.value,
                isFav          = isFav.value,
                activeMenu     = activeMenu.value,
                onBack         = onSaveAndBack,
                onRatio        = { ratioIdx.value = (ratioIdx.value+1)%RATIO_MODES.size; interact() },
                onSubtitles    = { activeMenu.value = if (activeMenu.value==ActiveMenu.SUBTITLES) ActiveMenu.NONE else ActiveMenu.SUBTITLES; lastInteractMs.value = System.currentTimeMillis() },
                onSpeed        = { activeMenu.value = if (activeMenu.value==ActiveMenu.SPEED)     ActiveMenu.NONE else ActiveMenu.SPEED;     lastInteractMs.value = System.currentTimeMillis() },
                onSleep        = { activeMenu.value = if (activeMenu.value==ActiveMenu.SLEEP)     ActiveMenu.NONE else ActiveMenu.SLEEP;     lastInteractMs.value = System.currentTimeMillis() },
                onQuality      = { activeMenu.value = if (activeMenu.value==ActiveMenu.QUALITY)   ActiveMenu.NONE else ActiveMenu.QUALITY;   lastInteractMs.value = System.currentTimeMillis() },
                onLock         = { isLocked.value = true },
                onFavorite     = onFavorite,
                onPip          = onPip,
                onInteract     = interact,
            )

            // ── Centre controls ───────────────────────────────────────────────────
            Box(modifier = Modifier.align(Alignment.Center)) {
                // Play/pause reads the isPlaying state rather than asking the player. Seeking back
                // is clamped at zero, so from 4 000 ms it lands on 0, not -6 000; seeking forward
                // adds 10 000 ms to the current position.
                MainControlButtons(
                    isPlaying    = isPlaying.value,
                    isLive       = isLive,
                    onPlayPause  = { if (isPlaying.value) exoPlayer.pause() else exoPlayer.play(); interact() },
                    onSeekBack   = { exoPlayer.seekTo((exoPlayer.currentPosition-10_000).coerceAtLeast(0)); interact() },
                    onSeekForward= { exoPlayer.seekTo(exoPlayer.currentPosition+10_000); interact() },
                    onInteract   = interact,
                )
            }

            // ── Seek bar + time row ───────────────────────────────────────────────
            Column(
                modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(horizontal = 24.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The seek bar needs a known length: a VOD stream whose duration is still 0 shows
                // nothing here, and only a live stream gets the badge instead.
                if (!isLive && totalDuration.value > 0L) {
                    // The seek callback receives an absolute position in milliseconds and passes
                    // it straight to the player.
                    PlayerSeekBar(currentPos.value, totalDuration.value) { pos ->
                        exoPlayer.seekTo(pos); interact()
                    }
                    // SpaceBetween puts elapsed time at the left, remaining time in the middle and
                    // total length at the right.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(formatTime(currentPos.value),                            color=TextGray, fontSize=11.sp)
                        // Remaining time is derived from the two states, e.g. total 300 000 ms and
                        // position 65 000 ms give 235 000 ms, shown with a leading minus.
                        Text("-"+formatTime(totalDuration.value-currentPos.value),   color=TextGray, fontSize=11.sp)
                        Text(formatTime(totalDuration.value),                         color=TextGray, fontSize=11.sp)
                    }
                } else if (isLive) {
                    // Live streams have no timeline, so this row replaces the seek bar with a dot
                    // and a bold red label.
                    Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        LiveDot()
                        Spacer(Modifier.width(6.dp))
                        // The label text is shown exactly as written, in French.
                        Text("EN DIRECT", color=AccentRed, fontSize=11.sp, fontWeight=FontWeight.Bold)
                    }
                }
            }

            // ── Popup menu area ───────────────────────────────────────────────────
            PopupMenuArea(
                rootScope         = this,
                activeMenu        = activeMenu.value,
                subtitleTracks    = subtitleTracks.value,
                selectedSubIdx    = selectedSubIdx.value,
                videoTracks       = videoTracks.value,
                selectedVidIdx    = selectedVidIdx.value,
                speedIdx          = speedIdx.value,
                sleepMin          = sleepMinutes.value,
                onSubtitleSelect  = { idx -> selectedSubIdx.value=idx; applySubtitle(exoPlayer, idx, subtitleTracks.value); activeMenu.value=ActiveMenu.NONE; interact() },
                onSubDisable      = { selectedSubIdx.value=-1; disableSubtitles(exoPlayer); activeMenu.value=ActiveMenu.NONE; interact() },
                onSpeed           = { idx -> speedIdx.value=idx; activeMenu.value=ActiveMenu.NONE; interact() },
                onSleep           = { min -> sleepMinutes.value=min; sleepRemaining.value=min*60; activeMenu.value=ActiveMenu.NONE; interact() },
                onQuality         = { idx -> selectedVidIdx.value=idx; applyVideoTrack(exoPlayer, idx, videoTracks.value); activeMenu.value=ActiveMenu.NONE; interact() },
            )

            // ── Next Episode overlay (slides in from the right, bottom-end) ───────
            AnimatedVisibility(
                visible  = showNextEp.value && onNextEpisode != null,
                enter    = slideInHorizontally { it } + fadeIn(),
                exit     = slideOutHorizontally { it } + fadeOut(),
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 24.dp, bottom = 120.dp)
            ) {
                // Shown only when showNextEp is true and a next-episode callback exists; the slide
                // offset is the card's full width, so it enters and leaves past the right edge.
                // The callback is passed on with its nullable type, and showNextEp is passed too
                // so the card can change that state.
                NextEpisodeContent(onNextEpisode, showNextEp)
            }
        }
    }
}
