/*
 * Plays one stream full screen with a single ExoPlayer remembered for the composition and draws a
 * controls overlay from the composables below. PlayerScreen owns every piece of UI state as a
 * MutableState holder and passes the holders down, so the menus, the top bar and helpers such as
 * interact, saveAndBack and the track functions change the same values the effects read. A player
 * listener fills the track lists, the duration and the playing flag. A 500 ms polling loop updates
 * the position and hides idle controls, while other effects apply speed, run the sleep timer, load
 * the favourite flag and move focus. Keys, taps and vertical drags on the root box reveal
 * controls, obey the lock and set volume or brightness, and back saves the position before
 * leaving.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.ralvozo.iptvnovaplayertv.data.local.LocalRepository
import com.ralvozo.iptvnovaplayertv.data.local.entity.WatchProgress
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel
import com.ralvozo.iptvnovaplayertv.utils.ExoPlayerCacheManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.roundToInt

// AccentRed and TextGray are the palette aliases of SettingsScreen.kt.
internal val RATIO_MODES = listOf(
    AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL,
    AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
)
/**
 * Parallel to RATIO_MODES: ratioIdx picks the same position in both lists, so they must keep the
 * same order and length.
 */
internal val RATIO_LABELS  = listOf("Adapter", "Étirer", "Zoom", "Largeur")
/**
 * The speed effect parses these as rates, so each label must stay a number followed by x.
 */
internal val SPEED_LABELS  = listOf("0.5x", "0.75x", "1x", "1.25x", "1.5x", "2x")
/**
 * Sleep timer choices, in minutes.
 */
internal val SLEEP_OPTIONS = listOf(15, 30, 45, 60, 90)

/**
 * Full-screen player. type is "live", "movie" or "series". Progress and favorites use the ids
 * "movie_<streamId>", "series_<seriesId>_<episodeId>" (the favorite is "series_<seriesId>") and
 * "channel_<streamId>", the stream id being the URL's file name.
 */
@Composable
fun PlayerScreen(
    streamUrl: String,
    title: String,
    type: String,
    onBack: () -> Unit,
    navVm: NavigationViewModel,
    onNextEpisode: (() -> Unit)?,
) {
    val context  = LocalContext.current
    // This is null when the context isn't an Activity; brightness swipes then change only the
    // on-screen level.
    val activity = context as? Activity
    val scope    = rememberCoroutineScope()
    val repo     = remember { LocalRepository.getInstance(context) }
    val isLive   = type == "live"
    // Takes the last path segment up to its first dot, so ".../123.mkv" gives "123", and a movie's
    // contentId becomes "movie_123".
    val streamId = streamUrl.substringAfterLast("/").substringBefore(".")
    // An episode opened with no selected series is keyed under seriesId 0.
    val contentId = when (type) {
        "movie"  -> "movie_$streamId"
        "series" -> "series_${navVm.selectedSeries?.seriesId ?: 0}_$streamId"
        else     -> "channel_$streamId"
    }
    // Only movies and series carry a cover; live channels use an empty string.
    val coverUrl = when (type) {
        "movie"  -> navVm.selectedMovie?.streamIcon ?: ""
        "series" -> navVm.selectedSeries?.cover ?: ""
        else     -> ""
    }

    // Movies and episodes are read through the app's media cache (ExoPlayerCacheManager); live streams
    // have no end to cache.
    val exoPlayer      = remember { ExoPlayer.Builder(context).apply { if (!isLive) setMediaSourceFactory(DefaultMediaSourceFactory(
        CacheDataSource.Factory().setCache(ExoPlayerCacheManager.getCache(context)).setUpstreamDataSourceFactory(DefaultDataSource.Factory(context)))) }.build() }
    // Indexes RATIO_MODES and RATIO_LABELS together; 0 starts in fit mode.
    val ratioIdx       = remember { mutableStateOf(0) }
    val subtitleTracks = remember { mutableStateOf(emptyList<Pair<Int, String>>()) }
    val videoTracks    = remember { mutableStateOf(emptyList<Pair<Int, String>>()) }
    // -1 means no choice has been made: no subtitle is selected and quality is automatic.
    val selectedSubIdx = remember { mutableStateOf(-1) }
    val selectedVidIdx = remember { mutableStateOf(-1) }
    val speedIdx       = remember { mutableStateOf(SPEED_LABELS.indexOf("1x")) }
    // 0 means no timer. sleepMinutes holds the chosen option, and sleepRemaining holds the
    // countdown the timer effect decrements.
    val sleepMinutes   = remember { mutableStateOf(0) }
    val sleepRemaining = remember { mutableStateOf(0) }   // seconds
    val isFav          = remember { mutableStateOf(false) }
    val activeMenu     = remember { mutableStateOf(ActiveMenu.NONE) }
    val totalDuration  = remember { mutableStateOf(0L) }
    val currentPos     = remember { mutableStateOf(0L) }
    val showControls   = remember { mutableStateOf(true) }
    // Time of the last input; the polling loop hides the controls 5 s after it.
    val lastInteractMs = remember { mutableStateOf(System.currentTimeMillis()) }
    val isLocked       = remember { mutableStateOf(false) }
    val isInPipMode    = remember { mutableStateOf(false) }
    val isPlaying      = remember { mutableStateOf(false) }
    val showNextEp     = remember { mutableStateOf(false) }
    val isAdjustingVolume     = remember { mutableStateOf(false) }
    val isAdjustingBrightness = remember { mutableStateOf(false) }
    val volume     = remember { mutableStateOf(1f) }
    // These are this screen's own copies. Brightness starts at 0.5, not at the window's current
    // value, so the first swipe adjusts from 0.5.
    val brightness = remember { mutableStateOf(0.5f) }
    // Focus target of the root box, used whenever no control is on screen.
    val rootFocus  = remember { FocusRequester() }

    // Keyed on the remembered player, so this runs once: it attaches the listener, loads the URL
    // and starts playback. The value ExoPlayerDisposable returns is the effect's dispose step,
    // which runs when the screen leaves composition.
    DisposableEffect(exoPlayer) {
        exoPlayer.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) { isPlaying.value = playing }
            override fun onTracksChanged(tracks: Tracks) {
                // Subtitles are keyed by their position among the text tracks, qualities by height.
                subtitleTracks.value = trackRefs(exoPlayer, C.TRACK_TYPE_TEXT).mapIndexed { i, (g, t) ->
                    i to (g.getTrackFormat(t).language ?: g.getTrackFormat(t).label ?: "Piste ${i + 1}") }
                // Each quality entry is (height, label), for example (720, "720p"). A track with
                // no known height is labelled by its position, and applyVideoTrack selects by
                // position, not by height.
                videoTracks.value = trackRefs(exoPlayer, C.TRACK_TYPE_VIDEO).mapIndexed { i, (g, t) ->
                    g.getTrackFormat(t).height.let { h -> h to (if (h > 0) "${h}p" else "Piste ${i + 1}") } }
            }
            // The duration is stored as soon as the player knows it. Reaching the end shows the
            // next-episode prompt, together with the controls, only when a next episode is
            // provided.
            override fun onPlaybackStateChanged(state: Int) {
                if (exoPlayer.duration > 0) totalDuration.value = exoPlayer.duration
                if (state == Player.STATE_ENDED && onNextEpisode != null) { showNextEp.value = true; showControls.value = true }
            }
        })
        // The seek is issued before prepare, and the player keeps that position for when the media
        // is ready, so playback starts at the resume point.
        exoPlayer.setMediaItem(MediaItem.fromUri(streamUrl))
        // A resume position chosen before opening (resume dialog) is used once, then cleared.
        if (navVm.pendingSeekMs > 0) { exoPlayer.seekTo(navVm.pendingSeekMs); navVm.pendingSeekMs = 0 }
        exoPlayer.prepare()
        // Playback begins by itself as soon as enough is buffered.
        exoPlayer.playWhenReady = true
        ExoPlayerDisposable(exoPlayer)
    }

    // Position, duration and the auto-hide of the controls (5 s without interaction while playing).
    LaunchedEffect(exoPlayer) {
        // Loops for as long as the screen is composed. Controls hide only while playing with no
        // menu open, so given the 500 ms step that happens 5 to 5.5 s after the last interaction.
        while (true) {
            currentPos.value = exoPlayer.currentPosition
            if (exoPlayer.duration > 0) totalDuration.value = exoPlayer.duration
            if (showControls.value && isPlaying.value && activeMenu.value == ActiveMenu.NONE &&
                System.currentTimeMillis() - lastInteractMs.value > 5_000) showControls.value = false
            delay(500)
        }
    }
    // Runs at start and on every speedIdx change, so the player always matches the shown label;
    // "1.25x" becomes 1.25f.
    LaunchedEffect(speedIdx.value) { exoPlayer.setPlaybackSpeed(SPEED_LABELS[speedIdx.value].removeSuffix("x").toFloat()) }
    // Sleep timer: counts sleepRemaining down each second, then pauses and switches itself off.
    LaunchedEffect(sleepMinutes.value) {
        // The countdown runs only while sleepRemaining is positive, so that value has to be set
        // when sleepMinutes changes. Picking another option restarts the effect and the countdown
        // with it.
        while (sleepRemaining.value > 0) { delay(1_000); sleepRemaining.value-- }
        // Setting sleepMinutes back to 0 re-runs the effect once; the loop is then skipped and
        // nothing else happens.
        if (sleepMinutes.value > 0) { exoPlayer.pause(); sleepMinutes.value = 0 }
    }
    LaunchedEffect(contentId) {
        // For a series the favourite covers the whole series, so "series_7_123" is looked up as
        // "series_7".
        setFavorite(isFav, repo.isFavorite(navVm.profileId, if (type == "series") contentId.substringBeforeLast("_") else contentId))
    }
    // Hidden controls or lock: the root keeps the focus so D-pad keys still reach the screen.
    LaunchedEffect(showControls.value, isLocked.value) {
        if (!showControls.value || isLocked.value) rootFocus.requestFocus()
    }
    // Back does nothing while locked. Otherwise it first closes an open menu, and only then saves
    // progress and leaves.
    BackHandler {
        when {
            isLocked.value -> Unit
            activeMenu.value != ActiveMenu.NONE -> activeMenu.value = ActiveMenu.NONE
            else -> saveAndBack(isLive, scope, exoPlayer, onBack, totalDuration, repo, navVm,
                contentId, title, coverUrl, streamUrl, type, currentPos)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent { e ->
                when {
                    // Locked: every key is swallowed, a long press unlocks.
                    isLocked.value -> { if (e.nativeKeyEvent.isLongPress) setLocked(isLocked, false); true }
                    // With the controls hidden, the first key press only reveals them and is
                    // consumed, so it doesn't also act on a control. Any other key while unlocked
                    // just refreshes lastInteractMs and passes on to the focused control.
                    !showControls.value && e.type == KeyEventType.KeyDown -> {
                        isInPipMode.value = false; interact(showControls, lastInteractMs, activeMenu); true
                    }
                    else -> { lastInteractMs.value = System.currentTimeMillis(); false }
                }
            }
            .pointerInput(Unit) {
                // Vertical drag: right half sets the volume, left half the brightness.
                var hideJob: Job? = null
                // Each drag end cancels the previous hide job and starts a new one, so the
                // indicator's hide delay counts from the last drag.
                detectVerticalDragGestures(onDragEnd = {
                    hideJob?.cancel()
                    hideJob = scope.launch { hideAdjustIndicatorsAfterDelay(isAdjustingVolume, isAdjustingBrightness) }
                }) { change, dy ->
                    if (isLocked.value) return@detectVerticalDragGestures
                    // Dragging up gives a negative dy, so the sign is flipped. A full-height drag
                    // changes the level by 1; for example, 108 px up on a 1080 px view adds 0.1.
                    val delta = -dy / size.height
                    // The half is decided by where the pointer is at each event, not by where the
                    // drag began.
                    if (change.position.x > size.width / 2) {
                        volume.value = (volume.value + delta).coerceIn(0f, 1f)
                        exoPlayer.volume = volume.value
                        setAdjustingVolume(isAdjustingVolume, true)
                    } else {
                        // The 0.05 floor keeps the window's screenBrightness above zero; the new
                        // level is written back through the window attributes.
                        brightness.value = (brightness.value + delta).coerceIn(0.05f, 1f)
                        activity?.window?.let { w -> w.attributes = w.attributes.apply { screenBrightness = brightness.value } }
                        setAdjustingBrightness(isAdjustingBrightness, true)
                    }
                }
            }
            .focusRequester(rootFocus)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                // A tap hides visible controls and reveals hidden ones, through interact, which
                // also closes any menu.
                isInPipMode.value = false
                if (showControls.value) showControls.value = false else interact(showControls, lastInteractMs, activeMenu)
            }
    ) {
        // update reads ratioIdx, so changing the ratio re-runs it and resizes the video. The
        // PlayerView's own controller is turned off because this screen draws the controls.
        AndroidView(
            factory  = { ctx -> PlayerView(ctx).apply { player = exoPlayer; useController = false } },
            update   = { it.resizeMode = RATIO_MODES[ratioIdx.value] },
            modifier = Modifier.fillMaxSize()
        )

        // When both flags are on, the volume text is the one shown.
        if (isAdjustingVolume.value || isAdjustingBrightness.value) {
            Text(
                if (isAdjustingVolume.value) "Volume ${(volume.value * 100).roundToInt()} %"
                else "Luminosité ${(brightness.value * 100).roundToInt()} %",
                color = Color.White, fontSize = 14.sp,
                modifier = Modifier.align(Alignment.Center).offset(y = (-80).dp)
                    .background(Color(0xAA000000), RoundedCornerShape(8.dp)).padding(horizontal = 14.dp, vertical = 8.dp)
            )
        }

        // Controls stay hidden while locked or in picture-in-picture, whatever showControls says.
        AnimatedVisibility(
            visible = showControls.value && !isLocked.value && !isInPipMode.value,
            enter   = fadeIn(),
            exit    = fadeOut(),
        ) {
            // PlayerScreenAnimatedContent returns a content lambda, which is invoked here with the
            // animated scope; every state holder is passed on so the overlay can change them.
            PlayerScreenAnimatedContent(
                title = title, isLive = isLive, scope = scope, repo = repo, navVm = navVm,
                streamUrl = streamUrl, type = type, exoPlayer = exoPlayer, onBack = onBack,
                activity = activity, onNextEpisode = onNextEpisode, ratioIdx = ratioIdx,
                subtitleTracks = subtitleTracks, videoTracks = videoTracks, selectedSubIdx = selectedSubIdx,
                speedIdx = speedIdx, sleepRemaining = sleepRemaining, isFav = isFav, activeMenu = activeMenu,
                totalDuration = totalDuration, contentId = contentId, coverUrl = coverUrl,
                currentPos = currentPos, showControls = showControls, lastInteractMs = lastInteractMs,
                isLocked = isLocked, isInPipMode = isInPipMode, isPlaying = isPlaying,
                selectedVidIdx = selectedVidIdx, sleepMinutes = sleepMinutes, showNextEp = showNextEp,
            )(this)
        }

        // A full-screen box sits over the player while locked and takes the pointer input there.
        if (isLocked.value) {
            Box(Modifier.fillMaxSize().pointerInput(Unit) { detectTapToUnlock(isLocked) }) {
                Row(
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 24.dp)
                        .background(Color(0xAA000000), RoundedCornerShape(20.dp)).padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.Lock, contentDescription = "Verrouillé", tint = Color.White, modifier = Modifier.size(16.dp))
                    Text("  Appui long pour déverrouiller", color = Color.White, fontSize = 12.sp)
                }
            }
        }
    }
}

// ── Controls ──────────────────────────────────────────────────────────────

@Composable
private fun PlayerButton(
    desc: String,
    onClick: () -> Unit,
    onInteract: () -> Unit,
    active: Boolean = false,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The background shows focus first, then active, then the default. Gaining focus counts as an
    // interaction, so stepping through buttons with the D-pad keeps the controls from hiding.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(when { focused -> Color(0x55FFFFFF); active -> AccentRed.copy(alpha = 0.4f); else -> Color(0x22FFFFFF) })
            .onFocusChanged { focused = it.isFocused; if (it.isFocused) onInteract() }
            .semantics { contentDescription = desc }
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) { content() }
}

@Composable
private fun BtnText(text: String, fontSize: TextUnit = 13.sp) =
    Text(text, color = Color.White, fontSize = fontSize, fontWeight = FontWeight.Bold)

/**
 * A stateless top bar: every value comes from the caller and every button reports through a
 * callback. Buttons that don't apply are left out, so live streams get no speed button, and CC and
 * HD appear only when there are tracks.
 */
@Composable
internal fun PlayerTopBar(
    title: String,
    isLive: Boolean,
    ratioLabel: String,
    hasSubtitles: Boolean,
    hasQuality: Boolean,
    selectedSubIdx: Int,
    speedLabel: String,
    sleepRemaining: Int,
    isFav: Boolean,
    activeMenu: ActiveMenu,
    onBack: () -> Unit,
    onRatio: () -> Unit,
    onSubtitles: () -> Unit,
    onSpeed: () -> Unit,
    onSleep: () -> Unit,
    onQuality: () -> Unit,
    onLock: () -> Unit,
    onFavorite: () -> Unit,
    onPip: () -> Unit,
    onInteract: () -> Unit,
) {
    // Checked on each composition; the PiP button appears only on devices that declare the
    // feature.
    val hasPip = LocalContext.current.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PlayerButton("Retour", onBack, onInteract) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White) }
        Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).padding(start = 8.dp))
        PlayerButton("Format", onRatio, onInteract) { BtnText(ratioLabel) }
        // CC is highlighted while its menu is open or while a subtitle track is selected.
        if (hasSubtitles) PlayerButton("Sous-titres", onSubtitles, onInteract, activeMenu == ActiveMenu.SUBTITLES || selectedSubIdx != -1) { BtnText("CC") }
        if (hasQuality) PlayerButton("Qualité", onQuality, onInteract, activeMenu == ActiveMenu.QUALITY) { BtnText("HD") }
        if (!isLive) PlayerButton("Vitesse", onSpeed, onInteract, activeMenu == ActiveMenu.SPEED) { BtnText(speedLabel) }
        PlayerButton("Arrêt programmé", onSleep, onInteract, activeMenu == ActiveMenu.SLEEP || sleepRemaining > 0) {
            // A running timer shows its remaining time, so 905 s reads "15:05".
            BtnText(if (sleepRemaining > 0) formatTime(sleepRemaining * 1000L) else "Zz")
        }
        PlayerButton("Verrouiller", onLock, onInteract) { Icon(Icons.Default.Lock, null, tint = Color.White) }
        PlayerButton(if (isFav) "Retirer des favoris" else "Ajouter aux favoris", onFavorite, onInteract, isFav) {
            Icon(if (isFav) Icons.Default.Favorite else Icons.Default.FavoriteBorder, null, tint = Color.White)
        }
        if (hasPip) PlayerButton("Image dans l'image", onPip, onInteract) { BtnText("PiP") }
    }
}

@Composable
internal fun MainControlButtons(
    isPlaying: Boolean,
    isLive: Boolean,
    onPlayPause: () -> Unit,
    onSeekBack: () -> Unit,
    onSeekForward: () -> Unit,
    onInteract: () -> Unit,
) {
    // Play/pause takes the focus whenever the controls appear.
    val playFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { playFocus.requestFocus() }
    Row(horizontalArrangement = Arrangement.spacedBy(32.dp), verticalAlignment = Alignment.CenterVertically) {
        // Live streams get no seek buttons, only play/pause.
        if (!isLive) PlayerButton("-10s", onSeekBack, onInteract) { BtnText("-10s", 16.sp) }
        PlayerButton(if (isPlaying) "Pause" else "Lecture", onPlayPause, onInteract,
            modifier = Modifier.focusRequester(playFocus).size(72.dp)) {
            // The pause glyph is two white bars drawn as boxes.
            if (isPlaying) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                repeat(2) { Box(Modifier.size(8.dp, 28.dp).background(Color.White)) }
            } else Icon(Icons.Default.PlayArrow, null, tint = Color.White, modifier = Modifier.size(44.dp))
        }
        if (!isLive) PlayerButton("+10s", onSeekForward, onInteract) { BtnText("+10s", 16.sp) }
    }
}

@Composable
internal fun PlayerSeekBar(currentPos: Long, totalDuration: Long, onSeek: (Long) -> Unit) {
    // While dragging (or holding a D-pad key) the thumb follows the finger; the seek happens on release.
    var dragging by remember { mutableStateOf<Float?>(null) }
    // currentPos is clamped into the slider's range. When the thumb is released, the last dragged
    // value is sought once and dropped, so the thumb follows playback again.
    Slider(
        value = dragging ?: currentPos.coerceIn(0L, totalDuration).toFloat(),
        onValueChange = { dragging = it },
        onValueChangeFinished = { dragging?.let { onSeek(it.toLong()) }; dragging = null },
        valueRange = 0f..totalDuration.toFloat(),
        colors = SliderDefaults.colors(thumbColor = AccentRed, activeTrackColor = AccentRed, inactiveTrackColor = Color(0x55FFFFFF)),
        modifier = Modifier.fillMaxWidth().height(20.dp).semantics { contentDescription = "Progression" }
    )
}

@Composable
internal fun LiveDot() {
    Box(Modifier.size(8.dp).clip(CircleShape).background(Color(0xFFE5153A)))
}

/**
 * Takes the player's root BoxScope so the menu aligns to the screen's top-right corner, whatever
 * layout calls it; nothing is drawn while no menu is open.
 */
@Composable
internal fun PopupMenuArea(
    rootScope: BoxScope,
    activeMenu: ActiveMenu,
    subtitleTracks: List<Pair<Int, String>>,
    selectedSubIdx: Int,
    videoTracks: List<Pair<Int, String>>,
    selectedVidIdx: Int,
    speedIdx: Int,
    sleepMin: Int,
    onSubtitleSelect: (Int) -> Unit,
    onSubDisable: () -> Unit,
    onSpeed: (Int) -> Unit,
    onSleep: (Int) -> Unit,
    onQuality: (Int) -> Unit,
) {
    if (activeMenu == ActiveMenu.NONE) return
    with(rootScope) {
        Box(Modifier.align(Alignment.TopEnd).padding(top = 72.dp, end = 24.dp)
            .clip(RoundedCornerShape(12.dp)).background(Color(0xF014141F))) {
            PopupMenuAreaContent(activeMenu, videoTracks, selectedVidIdx, subtitleTracks, selectedSubIdx,
                speedIdx, sleepMin, onQuality, onSubtitleSelect, onSubDisable, onSpeed, onSleep)
        }
    }
}

/**
 * A heading card around NextEpisodeButton, which receives the callback and the flag unchanged.
 */
@Composable
internal fun NextEpisodeContent(onNextEpisode: (() -> Unit)?, showNextEp: MutableState<Boolean>) {
    Column(
        modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(Color(0xE614141F)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("À suivre", color = TextGray, fontSize = 12.sp)
        NextEpisodeButton(onNextEpisode, showNextEp)
    }
}

@Composable
internal fun MenuHeader(text: String) {
    Text(text, color = TextGray, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
}

/**
 * A selected row shows in the accent red with a check mark; focus only changes its background.
 */
@Composable
internal fun SubMenuItem(label: String, selected: Boolean, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) Color(0xFF1A1A2E) else Color.Transparent)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = if (selected) AccentRed else Color.White, fontSize = 14.sp)
        if (selected) Text("✓", color = AccentRed, fontWeight = FontWeight.Bold)
    }
}

// ── Helpers ───────────────────────────────────────────────────────────────

/** "fr" → "Français"; a code Locale doesn't know is shown as it is. */
internal fun languageName(code: String): String =
    Locale.forLanguageTag(code).getDisplayLanguage(Locale.FRENCH).replaceFirstChar { it.uppercase() }.ifBlank { code }

/** 3,725,000 ms → "1:02:05", 65,000 ms → "01:05". */
internal fun formatTime(ms: Long): String {
    // Negative input shows as 00:00, and partial seconds are cut, so 59,999 ms reads "00:59".
    // Hours appear only from 3,600 s on.
    val s = ms.coerceAtLeast(0L) / 1000
    val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%02d:%02d".format(m, sec)
}

/** Shows the controls, restarts the auto-hide delay and closes any open menu. */
internal fun interact(showControls: MutableState<Boolean>, lastInteractMs: MutableState<Long>, activeMenu: MutableState<ActiveMenu>) {
    showControls.value = true
    lastInteractMs.value = System.currentTimeMillis()
    activeMenu.value = ActiveMenu.NONE
}

/** Saves the position (not for live), then leaves: onBack runs after the write, since leaving cancels scope. */
internal fun saveAndBack(
    isLive: Boolean, scope: CoroutineScope, exoPlayer: ExoPlayer, onBack: () -> Unit,
    totalDuration: MutableState<Long>, repo: LocalRepository, navVm: NavigationViewModel,
    contentId: String, title: String, coverUrl: String, streamUrl: String, type: String,
    currentPos: MutableState<Long>,
) {
    // Live streams save nothing and leave at once.
    if (isLive) { onBack(); return }
    // The position is read fresh from the player rather than taken from the last 500 ms poll.
    currentPos.value = exoPlayer.currentPosition
    val progress = WatchProgress(profileId = navVm.profileId, contentId = contentId, title = title,
        coverUrl = coverUrl, streamUrl = streamUrl, positionMs = currentPos.value,
        durationMs = totalDuration.value, type = type)
    // Main, as on a device: navigating must not run on the database thread the write returns on
    // where the scope has no main dispatcher of its own (a composition under test).
    scope.launch(Dispatchers.Main) { repo.saveProgress(progress); onBack() }
}

/** The player's current tracks of one type, flattened as (group, index in group). */
private fun trackRefs(exoPlayer: ExoPlayer, trackType: Int): List<Pair<Tracks.Group, Int>> =
    exoPlayer.currentTracks.groups.filter { it.type == trackType }.flatMap { g -> (0 until g.length).map { g to it } }

/**
 * id is looked up among the first values of subtitleTracks, and its position is used among the
 * current text tracks. If the id is unknown or that position no longer exists, the selection stays
 * as it is. Text is re-enabled here because disableSubtitles switches the whole type off.
 */
internal fun applySubtitle(exoPlayer: ExoPlayer, id: Int, subtitleTracks: List<Pair<Int, String>>) {
    val (group, index) = trackRefs(exoPlayer, C.TRACK_TYPE_TEXT).getOrNull(subtitleTracks.indexOfFirst { it.first == id }) ?: return
    exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
        .build()
}

/**
 * Removes any chosen text override and disables the type, so subtitles come back only through
 * applySubtitle.
 */
internal fun disableSubtitles(exoPlayer: ExoPlayer) {
    exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        .build()
}

/** idx is a position in videoTracks; -1 (Auto) lets the player choose again. */
internal fun applyVideoTrack(exoPlayer: ExoPlayer, idx: Int, videoTracks: List<Pair<Int, String>>) {
    // Any position outside videoTracks, such as -1, gives no override.
    val ref = if (idx in videoTracks.indices) trackRefs(exoPlayer, C.TRACK_TYPE_VIDEO).getOrNull(idx) else null
    // Overrides are cleared first, so without a new one the player picks the quality by itself.
    val builder = exoPlayer.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO)
    if (ref != null) builder.setOverrideForType(TrackSelectionOverride(ref.first.mediaTrackGroup, ref.second))
    exoPlayer.trackSelectionParameters = builder.build()
}

/**
 * Plain setters for the state holders, used from event lambdas and effects.
 */
internal fun setLocked(isLocked: MutableState<Boolean>, locked: Boolean) { isLocked.value = locked }

internal fun setAdjustingVolume(isAdjustingVolume: MutableState<Boolean>, adjusting: Boolean) { isAdjustingVolume.value = adjusting }

internal fun setAdjustingBrightness(isAdjustingBrightness: MutableState<Boolean>, adjusting: Boolean) { isAdjustingBrightness.value = adjusting }

internal fun setFavorite(isFav: MutableState<Boolean>, fav: Boolean) { isFav.value = fav }
