/*
 * Shows the movie selected in NavigationViewModel. One effect reads the local favourite and
 * watch-progress state, then fetches the server's VOD info, and the layout shows whatever has
 * arrived, using the list item's fields until then. Play either opens the resume dialog or sets
 * navVm.pendingSeekMs and hands the stream URL to onPlay, and the player takes that value as its
 * starting position. The favourite button writes through LocalRepository and shows the state it
 * returns. DetailInfoLine, DetailResumeDialog and DetailButton are internal helpers for this
 * layout.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.ralvozo.iptvnovaplayertv.data.local.LocalRepository
import com.ralvozo.iptvnovaplayertv.data.local.entity.FavoriteItem
import com.ralvozo.iptvnovaplayertv.data.local.entity.WatchProgress
import com.ralvozo.iptvnovaplayertv.data.model.VodInfoResponse
import com.ralvozo.iptvnovaplayertv.data.repository.IptvRepository
import com.ralvozo.iptvnovaplayertv.ui.theme.LocalUIScale
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel
import kotlinx.coroutines.launch

// Movie detail: poster, VOD info, play (with the resume dialog) and the favourite toggle.
// OrbAccent, OrbWhite and OrbGray are the package's.
private val OrbBg    = Color(0xFF08080C)
private val OrbCard  = Color(0xFF14141F)
private val OrbGold  = Color(0xFFFFB300)
private val OrbRed   = Color(0xFFE5153A)
private val OrbFocus = Color(0xFF1E1E30)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MovieDetailScreen(
    navVm: NavigationViewModel,
    onBack: () -> Unit,
    onPlay: (url: String, title: String) -> Unit,
) {
    val movie = navVm.selectedMovie
    if (movie == null) {
        Box(Modifier.fillMaxSize().background(OrbBg), contentAlignment = Alignment.Center) { Text("Aucun film sélectionné", color = OrbGray) }
        return
    }
    val scale = LocalUIScale.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The repository comes from getInstance once per composition; remember keeps recompositions
    // from fetching it again.
    val local = remember { LocalRepository.getInstance(context) }
    // Rebuilt only when the server or the credentials held by navVm change.
    val repo = remember(navVm.serverUrl, navVm.username, navVm.password) { IptvRepository(navVm.serverUrl, navVm.username, navVm.password) }
    // Uses the same key format as the player for this movie, so progress and favourites saved
    // while playing are found here.
    val contentId = "movie_${movie.streamId}"

    // Keyed on streamId, so opening another movie drops the previous info, error, favourite and
    // progress and starts loading again.
    var vod by remember(movie.streamId) { mutableStateOf<VodInfoResponse?>(null) }
    var error by remember(movie.streamId) { mutableStateOf<String?>(null) }
    var loading by remember(movie.streamId) { mutableStateOf(true) }
    var isFav by remember(movie.streamId) { mutableStateOf(false) }
    var progress by remember(movie.streamId) { mutableStateOf<WatchProgress?>(null) }
    // Not keyed on the movie, but play always sets it back to false before leaving.
    var showResume by remember { mutableStateOf(false) }

    // Runs once per movie. The local favourite and progress are read first, then the network call
    // is made. loading ends after success and failure alike, and a failure without a message shows
    // a generic text.
    LaunchedEffect(movie.streamId) {
        isFav = local.isFavorite(navVm.profileId, contentId)
        progress = local.getProgress(navVm.profileId, contentId)
        repo.getVodInfo(movie.streamId)
            .onSuccess { vod = it }
            .onFailure { error = it.message ?: "Erreur de chargement" }
        loading = false
    }

    val info = vod?.info
    // The VOD info's image wins when it isn't blank; otherwise the list item's icon is used. The
    // result serves as backdrop and poster and is stored with the favourite.
    val cover = info?.movieImage?.takeIf { it.isNotBlank() } ?: movie.streamIcon
    // This is rebuilt on each composition. Before the info arrives, the list item's container
    // extension is used, so pressing play early builds the URL from that.
    val url = repo.movieStreamUrl(movie.streamId, vod?.movieData?.containerExtension ?: movie.containerExtension)
    // pendingSeekMs must be set before onPlay, because the player reads it when it opens and then
    // clears it.
    val play = { seekMs: Long -> navVm.pendingSeekMs = seekMs; showResume = false; onPlay(url, movie.name) }

    Box(Modifier.fillMaxSize().background(OrbBg)) {
        // The same cover, cropped full screen at 15 % opacity, forms a dim backdrop behind the
        // content.
        AsyncImage(model = cover, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize(), alpha = 0.15f)
        Row(Modifier.fillMaxSize().padding(32.dp * scale).padding(top = 56.dp * scale), horizontalArrangement = Arrangement.spacedBy(28.dp * scale)) {
            AsyncImage(model = cover, contentDescription = movie.name, contentScale = ContentScale.Crop,
                modifier = Modifier.weight(0.3f).aspectRatio(2f / 3f).clip(RoundedCornerShape(12.dp * scale)).background(OrbCard))
            Column(Modifier.weight(0.7f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp * scale)) {
                Text(movie.name, color = OrbWhite, fontSize = (26f * scale).sp, fontWeight = FontWeight.Bold)
                // listOfNotNull drops missing parts. The server rating beats the list rating, and
                // the date keeps its first four characters, so rating "7.5", date "2019-05-03" and
                // duration "1h50" read "★ 7.5  •  2019  •  1h50". With nothing known the line is
                // empty.
                val meta = listOfNotNull(
                    (info?.rating?.takeIf { it.isNotBlank() } ?: movie.rating.takeIf { it.isNotBlank() })?.let { "★ $it" },
                    info?.releaseDate?.takeIf { it.isNotBlank() }?.take(4),
                    info?.duration?.takeIf { it.isNotBlank() },
                )
                Text(meta.joinToString("  •  "), color = OrbGold, fontSize = (13f * scale).sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp * scale), verticalArrangement = Arrangement.spacedBy(10.dp * scale)) {
                    // Resumable progress (3 % to 95 %) asks first; otherwise playback starts at 0.
                    DetailButton("Lecture", primary = true, icon = Icons.Default.PlayArrow, onClick = { if (progress?.isResumable == true) showResume = true else play(0L) })
                    DetailButton(if (isFav) "Retirer des Favoris" else "Ajouter aux Favoris",
                        icon = if (isFav) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        onClick = {
                            scope.launch {
                                // The value toggleFavorite returns becomes the shown state, so the
                                // button reflects what was stored rather than a local flip.
                                isFav = local.toggleFavorite(FavoriteItem(profileId = navVm.profileId, itemId = contentId, title = movie.name, coverUrl = cover, streamUrl = url, type = "movie"))
                            }
                        })
                    DetailButton("← Retour", onClick = onBack)
                }
                when {
                    // Shows a spinner while loading, then the error if there is one; on success
                    // neither shows.
                    loading -> CircularProgressIndicator(color = OrbAccent, modifier = Modifier.size(28.dp * scale))
                    error != null -> Text(error ?: "", color = OrbRed, fontSize = (13f * scale).sp)
                }
                info?.plot?.takeIf { it.isNotBlank() }?.let { Text(it, color = OrbWhite.copy(alpha = 0.85f), fontSize = (14f * scale).sp) }
                DetailInfoLine("Réalisateur", info?.director)
                DetailInfoLine("Casting", info?.cast)
                DetailInfoLine("Genre", info?.genre)
            }
        }
    }

    // Copied to a local val so that the delegated var can be smart-cast to non-null for the
    // dialog.
    val p = progress
    if (showResume && p != null) {
        DetailResumeDialog(p, onDismiss = { showResume = false }, onResume = { play(p.positionMs) }, onRestart = { play(0L) })
    }
}

/** "Label : value" on one line; nothing when the value is missing. */
@Composable
internal fun DetailInfoLine(label: String, value: String?) {
    // Null, empty or whitespace values skip the row entirely, so an absent field leaves no gap.
    if (value.isNullOrBlank()) return
    val scale = LocalUIScale.current
    Row {
        Text("$label : ", color = OrbGray, fontSize = (13f * scale).sp, fontWeight = FontWeight.Bold)
        Text(value, color = OrbWhite, fontSize = (13f * scale).sp)
    }
}

/** ResumeDialogContent in a dialog window. */
@Composable
internal fun DetailResumeDialog(progress: WatchProgress, onDismiss: () -> Unit, onResume: () -> Unit, onRestart: () -> Unit) {
    // onDismiss handles back presses and outside taps. Resume and restart are left entirely to the
    // callbacks.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), color = OrbCard) {
            ResumeDialogContent(progress = progress, onResume = onResume, onRestart = onRestart)
        }
    }
}

/** Focusable detail-screen button, white-bordered when focused. */
@Composable
internal fun DetailButton(label: String, onClick: () -> Unit, primary: Boolean = false, icon: ImageVector? = null) {
    val scale = LocalUIScale.current
    var focused by remember { mutableStateOf(false) }
    // A primary button keeps the accent fill when focused, so for it focus shows only as the white
    // border. Other buttons also turn OrbFocus.
    Surface(onClick, Modifier.onFocusChanged { focused = it.isFocused }, shape = RoundedCornerShape(8.dp * scale),
        color = if (primary) OrbAccent else if (focused) OrbFocus else OrbCard,
        border = if (focused) BorderStroke(2.dp, OrbWhite) else null) {
        Row(Modifier.padding(horizontal = 18.dp * scale, vertical = 10.dp * scale), verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) {
                // The icon is white on the accent fill and red on the dark fills.
                Icon(icon, null, tint = if (primary) OrbWhite else OrbRed, modifier = Modifier.size(18.dp * scale))
                Spacer(Modifier.width(6.dp * scale))
            }
            Text(label, color = OrbWhite, fontSize = (14f * scale).sp, fontWeight = FontWeight.Bold)
        }
    }
}
