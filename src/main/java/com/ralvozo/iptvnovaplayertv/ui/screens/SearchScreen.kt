/*
 * Shows a search screen that looks up the current profile's stored channels, movies and series as
 * the user types, and lists the matches. SearchScreen holds the typed text and the three result
 * lists as Compose state. A LaunchedEffect keyed on the trimmed text and the profile waits
 * briefly, queries the repository and maps each row into a model object. The results, the
 * navigation callbacks and the account details are then handed to SearchResultsContent.
 * SearchGroupHeader and SearchResultRow draw the group titles and focusable rows that result lists
 * use.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.ralvozo.iptvnovaplayertv.data.model.Channel
import com.ralvozo.iptvnovaplayertv.data.model.Movie
import com.ralvozo.iptvnovaplayertv.data.model.Series
import com.ralvozo.iptvnovaplayertv.ui.theme.LocalUIScale
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel
import kotlinx.coroutines.delay

/**
 * Fills the whole screen behind the search UI.
 */
private val SearchBg   = Color(0xFF08080C)
/**
 * Drawn behind each result thumbnail, so a null or still-loading image shows as a dark tile.
 */
private val SearchCard = Color(0xFF14141F)

/**
 * Local search over the profile's cached channels, movies and series. Under two characters
 * nothing is searched.
 */
@Composable
fun SearchScreen(
    navVm: NavigationViewModel,
    onMovieClick: (Movie) -> Unit,
    onSeriesClick: (Series) -> Unit,
    onChannelClick: (url: String, title: String) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one repository reference across recompositions instead of calling getInstance
    // on every frame.
    val repo = remember { LocalRepository.getInstance(context) }
    val scale = LocalUIScale.current
    var query by remember { mutableStateOf("") }
    // Both the length guard and the queries use the trimmed text, so " a " counts as one
    // character, while the field still shows the raw text.
    val q = query.trim()
    var channels by remember { mutableStateOf(emptyList<Channel>()) }
    var movies by remember { mutableStateOf(emptyList<Movie>()) }
    var series by remember { mutableStateOf(emptyList<Series>()) }
    // Stays true from the start of the delay until all three queries have been assigned.
    var searching by remember { mutableStateOf(false) }

    // Restarts on every change of q, so typing quickly only searches the last text.
    LaunchedEffect(q, navVm.profileId) {
        // Example: deleting back from "ab" to "a" gives length 1, so the old matches are cleared
        // here instead of staying on screen.
        if (q.length < 2) {
            channels = emptyList(); movies = emptyList(); series = emptyList(); searching = false
            return@LaunchedEffect
        }
        searching = true
        // If q changes during this pause, the effect is cancelled before any repository call is
        // made.
        delay(300)
        // Read after the pause, so the queries use the profile current at query time.
        val id = navVm.profileId
        // The three queries run one after another and each list is assigned as soon as its own
        // query returns; only the fields listed are copied into each model.
        channels = repo.searchChannels(id, q).map {
            Channel(streamId = it.streamId, name = it.name, streamIcon = it.streamIcon, categoryId = it.categoryId,
                rating = it.rating, containerExtension = it.containerExtension, tvArchive = it.tvArchive)
        }
        movies = repo.searchMovies(id, q).map {
            Movie(streamId = it.streamId, name = it.name, streamIcon = it.streamIcon, categoryId = it.categoryId,
                rating = it.rating, containerExtension = it.containerExtension, added = it.added)
        }
        series = repo.searchSeries(id, q).map {
            Series(seriesId = it.seriesId, name = it.name, cover = it.cover, categoryId = it.categoryId,
                plot = it.plot, genre = it.genre, rating = it.rating, lastModified = it.lastModified)
        }
        // A cancelled run never reaches this line, and the next run sets the flag itself at its
        // start.
        searching = false
    }

    // Every size on this screen is multiplied by the LocalUIScale factor.
    Column(Modifier.fillMaxSize().background(SearchBg).padding(24.dp * scale)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Local to the back button; it drives the fill and border that mark focus.
            var focused by remember { mutableStateOf(false) }
            Surface(
                modifier = Modifier.onFocusChanged { focused = it.isFocused }.clickable(onClick = onBack),
                shape = RoundedCornerShape(8.dp * scale),
                color = if (focused) Color(0xFF1C1C2E) else Color.Transparent,
                border = BorderStroke(1.dp, if (focused) OrbWhite else Color(0xFF2A2A40)),
            ) {
                Text("← Retour", color = OrbWhite, fontSize = (13 * scale).sp,
                    modifier = Modifier.padding(horizontal = 12.dp * scale, vertical = 8.dp * scale))
            }
            Spacer(Modifier.width(16.dp * scale))
            Text("🔍 Recherche", color = OrbWhite, fontSize = (24 * scale).sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(16.dp * scale))
        // Every edit changes query, which can change q and restart the search effect.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text("Rechercher une chaîne, un film ou une série", fontSize = (12 * scale).sp) },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = OrbAccent, unfocusedBorderColor = Color(0xFF20202F),
                focusedTextColor = OrbWhite, unfocusedTextColor = OrbWhite,
                focusedLabelColor = OrbAccent, unfocusedLabelColor = OrbGray,
            ),
            modifier = Modifier.fillMaxWidth()
        )
        // Uses the same two-character threshold as the effect's guard, so the hint appears exactly
        // when no search runs.
        if (q.length < 2) {
            Text("Saisissez au moins 2 caractères", color = OrbGray, fontSize = (12 * scale).sp,
                modifier = Modifier.padding(top = 12.dp * scale))
        }
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            SearchResultsContent(
                scale = scale,
                matchChannels = channels,
                matchMovies = movies,
                matchSeries = series,
                q = q,
                hasResults = searching || channels.isNotEmpty() || movies.isNotEmpty() || series.isNotEmpty(),
                query = query,
                onPlayChannel = onChannelClick,
                serverUrl = navVm.serverUrl,
                username = navVm.username,
                password = navVm.password,
                onClear = { query = "" },
                onMovieSelected = onMovieClick,
                onSeriesSelected = onSeriesClick,
            )()
        }
    }
}

@Composable
internal fun SearchGroupHeader(title: String) {
    val scale = LocalUIScale.current
    Text(
        text = title,
        color = OrbAccent,
        fontSize = (14 * scale).sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 4.dp * scale, top = 14.dp * scale, bottom = 6.dp * scale)
    )
}

/**
 * A focusable row with a thumbnail, a title and a small badge, which calls onClick when clicked.
 */
@Composable
internal fun SearchResultRow(imageUrl: String?, title: String, badge: String, onClick: () -> Unit) {
    val scale = LocalUIScale.current
    var focused by remember { mutableStateOf(false) }
    // Order matters: the outer padding stays outside the clip so the gaps are not highlighted, the
    // background follows clip so the highlight has rounded corners, and the last padding insets
    // the content inside the highlight.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp * scale)
            .clip(RoundedCornerShape(8.dp * scale))
            .background(if (focused) Color(0xFF1E1E30) else Color.Transparent)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp * scale, vertical = 8.dp * scale),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // model may be null; the SearchCard background then remains visible in the 48 dp square.
        AsyncImage(
            model = imageUrl,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(48.dp * scale).clip(RoundedCornerShape(6.dp * scale)).background(SearchCard)
        )
        Spacer(Modifier.width(12.dp * scale))
        // weight(1f) gives the title all leftover width so the badge stays at the right edge, and
        // long titles are cut to one line with an ellipsis.
        Text(title, Modifier.weight(1f), color = if (focused) OrbWhite else Color(0xFFD0D0DA),
            fontSize = (14 * scale).sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The badge is a pill: clipped first, then filled with the accent at 15% alpha, then
        // padded around the text.
        Text(badge, color = OrbAccent, fontSize = (10 * scale).sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.clip(RoundedCornerShape(4.dp * scale)).background(OrbAccent.copy(alpha = 0.15f))
                .padding(horizontal = 8.dp * scale, vertical = 3.dp * scale))
    }
}
