/*
 * Shows the series chosen on the navigation view model: poster, name, a rating/year/genre line,
 * action buttons, plot, director, cast, and then season tabs above that season's episodes. One
 * effect keyed on the series id reads the favorite flag from the local repository and fetches the
 * series info through the IPTV repository. It fills the data, error and loading states, and every
 * recomposition derives the seasons, current season and episode list from them. Picking an episode
 * goes through playEpisode, which reads the saved progress and then either opens the resume dialog
 * or calls start. start stores the seek position on the view model and then hands the stream URL
 * to onPlay.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ralvozo.iptvnovaplayertv.data.local.LocalRepository
import com.ralvozo.iptvnovaplayertv.data.local.entity.FavoriteItem
import com.ralvozo.iptvnovaplayertv.data.local.entity.WatchProgress
import com.ralvozo.iptvnovaplayertv.data.model.Episode
import com.ralvozo.iptvnovaplayertv.data.model.SeriesInfoResponse
import com.ralvozo.iptvnovaplayertv.data.repository.IptvRepository
import com.ralvozo.iptvnovaplayertv.ui.theme.LocalUIScale
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Series detail: series info, season tabs and episode list; an episode plays (with the resume
// dialog when its saved progress is resumable). OrbAccent, OrbWhite and OrbGray are the package's.
private val OrbBg    = Color(0xFF08080C)
private val OrbCard  = Color(0xFF14141F)
private val OrbGold  = Color(0xFFFFB300)
private val OrbRed   = Color(0xFFE5153A)
private val OrbFocus = Color(0xFF1E1E30)

/**
 * The opt-in is needed for FlowRow, which lays out the action buttons and wraps them when the
 * column is narrow.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SeriesDetailScreen(
    navVm: NavigationViewModel,
    onBack: () -> Unit,
    onPlay: (url: String, title: String) -> Unit,
) {
    val series = navVm.selectedSeries
    // With nothing selected, only a placeholder is drawn and the function returns before any state
    // or effect is created, so nothing is loaded.
    if (series == null) {
        Box(Modifier.fillMaxSize().background(OrbBg), contentAlignment = Alignment.Center) { Text("Aucune série sélectionnée", color = OrbGray) }
        return
    }
    val scale = LocalUIScale.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one repository handle for as long as the screen stays in composition.
    val local = remember { LocalRepository.getInstance(context) }
    // The client is rebuilt only when the server URL, username or password changes; ordinary
    // recompositions reuse the same instance.
    val repo = remember(navVm.serverUrl, navVm.username, navVm.password) { IptvRepository(navVm.serverUrl, navVm.username, navVm.password) }
    // For series id 42 this gives "series_42". The same key is used both to read and to toggle the
    // favorite.
    val favId = "series_${series.seriesId}"

    // Keying these on the series id resets data, error, loading, favorite flag and picked season
    // when another series is shown, so the previous series' content never lingers.
    var data by remember(series.seriesId) { mutableStateOf<SeriesInfoResponse?>(null) }
    var error by remember(series.seriesId) { mutableStateOf<String?>(null) }
    var loading by remember(series.seriesId) { mutableStateOf(true) }
    var isFav by remember(series.seriesId) { mutableStateOf(false) }
    // null means no tab has been picked yet, and currentSeason then falls back to the first
    // season.
    var season by remember(series.seriesId) { mutableStateOf<String?>(null) }
    // The episode waiting for the resume answer, with its saved progress.
    var resume by remember { mutableStateOf<Pair<Episode, WatchProgress>?>(null) }

    // Runs once per series id. The favorite flag is read before the network call, so its button
    // label can settle first. loading is cleared after success or failure alike, so the spinner
    // always gives way to the list, the error or the empty message.
    LaunchedEffect(series.seriesId) {
        isFav = local.isFavorite(navVm.profileId, favId)
        repo.getSeriesInfo(series.seriesId)
            .onSuccess { data = it }
            .onFailure { error = it.message ?: "Erreur de chargement" }
        loading = false
    }

    val info = data?.info
    // The cover from the fetched info wins unless it is absent or blank; otherwise the list
    // entry's cover is kept, so the poster shows even before loading ends.
    val cover = info?.cover?.takeIf { it.isNotBlank() } ?: series.cover
    // Seasons are the keys of the episodes map ("1", "2", ...), in numeric order.
    val seasons = data?.episodes?.keys.orEmpty().sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
    // A picked season is kept only while it is still one of the loaded keys. For keys "10", "2"
    // and "1", the sort gives 1, 2, 10 (non-numeric keys go last), so "1" is shown first.
    val currentSeason = season?.takeIf { it in seasons } ?: seasons.firstOrNull()
    // Missing data or a missing season key gives an empty list, which also hides the Lecture
    // button.
    val episodes = currentSeason?.let { data?.episodes?.get(it) }.orEmpty()

    // The seek position is set before onPlay so the player can read it, and resume is cleared so
    // the dialog closes whichever choice led here. A blank title falls back to, for example, "Les
    // Gardiens E3".
    val start = { ep: Episode, seekMs: Long ->
        navVm.pendingSeekMs = seekMs
        resume = null
        onPlay(repo.seriesStreamUrl(ep.id, ep.containerExtension), ep.title.ifBlank { "${series.name} E${ep.episodeNum}" })
    }
    // Progress is stored per episode as series_<seriesId>_<episodeId>.
    val playEpisode = { ep: Episode ->
        // Main, as on a device: navigating must not run on the database thread the read returns on
        // where the scope has no main dispatcher of its own (a composition under test).
        scope.launch(Dispatchers.Main) {
            val p = local.getProgress(navVm.profileId, "series_${series.seriesId}_${ep.id}")
            // A missing record (null) counts as not resumable, so playback then starts at 0
            // without asking.
            if (p?.isResumable == true) resume = ep to p else start(ep, 0L)
        }
        Unit
    }

    // The 56dp top padding adds to the 32dp all-round padding. Every size here is multiplied by
    // the scale from LocalUIScale.
    Row(Modifier.fillMaxSize().background(OrbBg).padding(32.dp * scale).padding(top = 56.dp * scale), horizontalArrangement = Arrangement.spacedBy(28.dp * scale)) {
        // The poster takes a quarter of the width at a 2:3 ratio, and the text column takes the
        // other three quarters.
        AsyncImage(model = cover, contentDescription = series.name, contentScale = ContentScale.Crop,
            modifier = Modifier.weight(0.25f).aspectRatio(2f / 3f).clip(RoundedCornerShape(12.dp * scale)).background(OrbCard))
        Column(Modifier.weight(0.75f), verticalArrangement = Arrangement.spacedBy(10.dp * scale)) {
            Text(series.name, color = OrbWhite, fontSize = (26f * scale).sp, fontWeight = FontWeight.Bold)
            // listOfNotNull drops any missing part. The rating falls back to the list entry, and
            // the release date keeps only its first four characters. So "8.3", "2021-05-01" and
            // "Drame" give "★ 8.3  •  2021  •  Drame".
            val meta = listOfNotNull(
                (info?.rating?.takeIf { it.isNotBlank() } ?: series.rating.takeIf { it.isNotBlank() })?.let { "★ $it" },
                info?.releaseDate?.takeIf { it.isNotBlank() }?.take(4),
                (info?.genre ?: series.genre).takeIf { !it.isNullOrBlank() },
            )
            Text(meta.joinToString("  •  "), color = OrbGold, fontSize = (13f * scale).sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp * scale), verticalArrangement = Arrangement.spacedBy(10.dp * scale)) {
                // Lecture plays the first episode of the season currently shown, through the same
                // resume check as tapping that episode.
                episodes.firstOrNull()?.let { first -> DetailButton("Lecture", primary = true, icon = Icons.Default.PlayArrow, onClick = { playEpisode(first) }) }
                DetailButton(if (isFav) "Retirer des Favoris" else "Ajouter aux Favoris",
                    icon = if (isFav) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    onClick = {
                        scope.launch {
                            // isFav takes the value toggleFavorite returns, so the label follows
                            // what was stored instead of flipping locally.
                            isFav = local.toggleFavorite(FavoriteItem(profileId = navVm.profileId, itemId = favId, title = series.name, coverUrl = cover, streamUrl = "", type = "series"))
                        }
                    })
                DetailButton("← Retour", onClick = onBack)
            }
            (info?.plot ?: series.plot).takeIf { !it.isNullOrBlank() }?.let {
                // The plot comes from the fetched info, else from the list entry, and is cut to
                // four lines with an ellipsis.
                Text(it, color = OrbWhite.copy(alpha = 0.85f), fontSize = (13f * scale).sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
            }
            DetailInfoLine("Réalisateur", info?.director)
            DetailInfoLine("Casting", info?.cast)
            // The order decides what shows: the spinner hides everything else while loading, and
            // an error wins over the empty message, since a failed load leaves no seasons.
            when {
                loading -> CircularProgressIndicator(color = OrbAccent, modifier = Modifier.size(28.dp * scale))
                error != null -> Text(error ?: "", color = OrbRed, fontSize = (13f * scale).sp)
                seasons.isEmpty() -> Text("Aucun épisode", color = OrbGray, fontSize = (13f * scale).sp)
                else -> {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp * scale)) {
                        // Season keys come from a map, so they are unique and can serve as stable
                        // item keys.
                        items(seasons, key = { it }) { s ->
                            SeasonTab("Saison $s", active = s == currentSeason, onClick = { season = s })
                        }
                    }
                    // weight(1f) gives the list the column's remaining height, so it scrolls
                    // inside the screen rather than pushing past it.
                    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp * scale)) {
                        items(episodes) { ep -> EpisodeRow(ep, onClick = { playEpisode(ep) }) }
                    }
                }
            }
        }
    }

    // The dialog is composed after the Row, so it sits on top. Resume seeks to the saved position,
    // Recommencer starts at 0, and dismissing clears resume without playing.
    resume?.let { (ep, p) ->
        DetailResumeDialog(p, onDismiss = { resume = null }, onResume = { start(ep, p.positionMs) }, onRestart = { start(ep, 0L) })
    }
}

/**
 * A tab's look depends on two things: whether it is the selected season and whether it holds D-pad
 * focus, which onFocusChanged tracks locally. Selected wins over focused, and focused wins over
 * transparent.
 */
@Composable
private fun SeasonTab(label: String, active: Boolean, onClick: () -> Unit) {
    val scale = LocalUIScale.current
    var focused by remember { mutableStateOf(false) }
    Surface(onClick, Modifier.onFocusChanged { focused = it.isFocused }, shape = RoundedCornerShape(12.dp * scale),
        color = if (active) OrbAccent else if (focused) OrbFocus else Color.Transparent,
        border = BorderStroke(1.dp, if (active || focused) OrbWhite.copy(alpha = 0.3f) else Color(0xFF222233))) {
        Text(label, Modifier.padding(horizontal = 18.dp * scale, vertical = 8.dp * scale), color = if (active || focused) OrbWhite else OrbGray,
            fontSize = (13f * scale).sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Medium)
    }
}

/**
 * One focusable episode card: a thumbnail, the episode number and title on one line, up to two
 * lines of plot, and the duration in minutes when known. Focus switches the background and adds a
 * 2dp white border.
 */
@Composable
private fun EpisodeRow(ep: Episode, onClick: () -> Unit) {
    val scale = LocalUIScale.current
    var focused by remember { mutableStateOf(false) }
    Surface(onClick, Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused }, shape = RoundedCornerShape(10.dp * scale),
        color = if (focused) OrbFocus else OrbCard, border = if (focused) BorderStroke(2.dp, OrbWhite) else null) {
        Row(Modifier.padding(10.dp * scale), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(model = ep.info?.movieImage, contentDescription = null, contentScale = ContentScale.Crop,
                modifier = Modifier.size(96.dp * scale, 54.dp * scale).clip(RoundedCornerShape(6.dp * scale)).background(Color.Black))
            Spacer(Modifier.width(12.dp * scale))
            Column(Modifier.weight(1f)) {
                Row {
                    Text("E${ep.episodeNum}  ", color = OrbAccent, fontSize = (13f * scale).sp, fontWeight = FontWeight.Bold)
                    Text(ep.title, color = OrbWhite, fontSize = (13f * scale).sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                ep.info?.plot?.takeIf { it.isNotBlank() }?.let { Text(it, color = OrbGray, fontSize = (11f * scale).sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
            }
            // A null duration counts as 0. Integer division gives 2,699 s → 44 min, and anything
            // under 60 s gives 0, which hides the label.
            val mins = (ep.info?.durationSecs ?: 0) / 60
            if (mins > 0) Text("$mins min", color = OrbGray, fontSize = (11f * scale).sp)
        }
    }
}
