package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.ralvozo.iptvnovaplayertv.data.local.LocalRepository
import com.ralvozo.iptvnovaplayertv.data.local.entity.FavoriteItem
import com.ralvozo.iptvnovaplayertv.data.local.entity.Profile
import com.ralvozo.iptvnovaplayertv.data.model.Movie
import com.ralvozo.iptvnovaplayertv.data.model.Series
import com.ralvozo.iptvnovaplayertv.ui.theme.LocalUIScale
import com.ralvozo.iptvnovaplayertv.ui.theme.NovaShapes
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.FeaturedItem
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.HomeViewModel
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.ProfileViewModel

// Palette
private val HomeBg     = Color(0xFF08080C)
private val HomeCard   = Color(0xFF14141F)
private val HomeAccent = Color(0xFF2252F3)
private val HomeGold   = Color(0xFFFFB300)
private val HomeWhite  = Color.White
private val HomeGray   = Color(0xFF70707F)
private val HomeRed    = Color(0xFFE5153A)

@Composable
fun HomeScreen(
    profileId: Long,
    serverUrl: String,
    username: String,
    password: String,
    onLivePlay: (String, String) -> Unit,
    onVodPlay: (String, String) -> Unit,
    onMovieClick: (Movie) -> Unit,
    onSeriesClick: (Series) -> Unit,
    onMoviesBrowse: () -> Unit,
    onSeriesBrowse: () -> Unit,
    onFavoritesNav: () -> Unit,
    onLogout: () -> Unit,
    profileViewModel: ProfileViewModel
) {
    val scale = LocalUIScale.current
    val context = LocalContext.current
    val vm: HomeViewModel = viewModel()
    val stateDelegate = vm.uiState.collectAsState()
    val state by stateDelegate
    val profiles by profileViewModel.profiles.collectAsState(initial = null as List<Profile>?)
    val repo = remember { LocalRepository.getInstance(context) }
    val favoritesDelegate = remember(profileId) { repo.allFavorites(profileId) }.collectAsState(initial = emptyList())
    val recentlyWatched by remember(profileId) { repo.recentlyWatched(profileId) }.collectAsState(initial = emptyList())

    // The saved profile of this session reads its Room cache; with none, initialize() looks it up
    // by server and user and falls back to the network. A state already holding this profile is
    // kept, so coming back to Home does not reload it.
    LaunchedEffect(profileId, serverUrl, profiles != null) {
        val list = profiles ?: return@LaunchedEffect
        val profile = list.firstOrNull { it.id == profileId }
        if (profile == null) vm.initialize(serverUrl, username, password)
        else if (vm.uiState.value.profileId != profile.id) vm.initializeWithProfile(profile)
    }

    // Rows of the network fallback are taken from the full lists.
    val recentMovies = state.recentMovies.ifEmpty { state.movies.take(20) }
    val recentSeries = state.recentSeries.ifEmpty { state.series.take(20) }
    val liveChannels = state.topChannels.ifEmpty { state.liveChannels.take(20) }

    Box(Modifier.fillMaxSize().background(HomeBg)) {
        if (state.isLoading) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = HomeAccent)
                Spacer(Modifier.height((16 * scale).dp))
                Text("Chargement du contenu…", color = HomeGray, fontSize = (14 * scale).sp)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = (48 * scale).dp),
                verticalArrangement = Arrangement.spacedBy((24 * scale).dp)
            ) {
                // Without a featured item the content starts below the top bar.
                if (state.featuredItem != null) {
                    item(key = "hero") {
                        FeaturedHeroItem(stateDelegate, onVodPlay, serverUrl, username, password, onSeriesClick, onMovieClick)(this)
                    }
                } else {
                    item(key = "top") { Spacer(Modifier.height((80 * scale).dp)) }
                }

                item(key = "actions") {
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = (48 * scale).dp),
                        horizontalArrangement = Arrangement.spacedBy((12 * scale).dp)
                    ) {
                        HomeButton("Tous les films", onClick = onMoviesBrowse)
                        HomeButton("Toutes les séries", onClick = onSeriesBrowse)
                        HomeButton("Ma liste", onClick = onFavoritesNav)
                        HomeButton("Déconnexion", color = HomeRed, onClick = onLogout)
                    }
                }

                state.error?.let { error ->
                    item(key = "error") {
                        Row(
                            Modifier.padding(horizontal = (48 * scale).dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("Erreur : $error", color = HomeRed, fontSize = (13 * scale).sp,
                                modifier = Modifier.padding(end = (16 * scale).dp))
                            HomeButton("Réessayer", onClick = { vm.retry() })
                        }
                    }
                }

                if (recentlyWatched.isNotEmpty()) {
                    item(key = "continue") {
                        HomeRow("Continuer à regarder", recentlyWatched, { it.contentId }) { _, wp ->
                            PosterCard(wp.title, wp.coverUrl, progress = wp.progressPct / 100f,
                                onClick = WatchProgressClick(wp, onMovieClick, onSeriesClick))
                        }
                    }
                }

                if (favoritesDelegate.value.isNotEmpty()) {
                    item(key = "favorites") {
                        FavoritesSectionItem(scale, favoritesDelegate, onLivePlay, serverUrl, username,
                            password, onMovieClick, onSeriesClick)(this)
                    }
                }

                item(key = "top10") {
                    HomeRow("Top 10", state.topMovies, { it.streamId }) { index, movie ->
                        PosterCard(movie.name, movie.streamIcon, badge = "#${index + 1}") { onMovieClick(movie) }
                    }
                }
                item(key = "recentMovies") {
                    HomeRow("Films récents", recentMovies, { it.streamId }, onSeeAll = onMoviesBrowse) { _, movie ->
                        PosterCard(movie.name, movie.streamIcon) { onMovieClick(movie) }
                    }
                }
                item(key = "recentSeries") {
                    HomeRow("Séries récentes", recentSeries, { it.seriesId }, onSeeAll = onSeriesBrowse) { _, series ->
                        PosterCard(series.name, series.cover) { onSeriesClick(series) }
                    }
                }
                item(key = "live") {
                    HomeRow("Chaînes en direct", liveChannels, { it.streamId }) { _, channel ->
                        PosterCard(channel.name, channel.streamIcon, wide = true) {
                            onLivePlay(channel.streamUrl(serverUrl, username, password), channel.name)
                        }
                    }
                }
            }
        }
    }
}

/** Featured item across the top of Home: image, title, description, play and details. */
@Composable
fun PremiumHero(item: FeaturedItem, onPlay: () -> Unit, onDetails: () -> Unit) {
    val scale = LocalUIScale.current
    Box(Modifier.fillMaxWidth().height((380 * scale).dp)) {
        AsyncImage(model = item.imageUrl, contentDescription = item.title,
            contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        Box(Modifier.fillMaxSize().background(
            Brush.horizontalGradient(listOf(HomeBg, HomeBg.copy(alpha = 0.6f), Color.Transparent))))
        Box(Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(Color.Transparent, Color.Transparent, HomeBg))))
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth(0.55f)
                .padding(start = (48 * scale).dp, bottom = (24 * scale).dp)
        ) {
            Text(if (item.type == "movie") "FILM" else "SÉRIE", color = HomeAccent,
                fontSize = (11 * scale).sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
            Spacer(Modifier.height((6 * scale).dp))
            Text(item.title, color = HomeWhite, fontSize = (30 * scale).sp, fontWeight = FontWeight.Black,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (item.description.isNotBlank()) {
                Spacer(Modifier.height((8 * scale).dp))
                Text(item.description, color = HomeWhite.copy(alpha = 0.8f), fontSize = (12 * scale).sp,
                    maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height((16 * scale).dp))
            Row(horizontalArrangement = Arrangement.spacedBy((12 * scale).dp)) {
                HomeButton("▶ Lecture", color = HomeAccent, onClick = onPlay)
                HomeButton("Détails", onClick = onDetails)
            }
        }
    }
}

/** Titled section of Home; the optional link opens the matching browse screen. */
@Composable
fun ContentSection(title: String, onSeeAll: (() -> Unit)? = null, content: @Composable () -> Unit) {
    val scale = LocalUIScale.current
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = (48 * scale).dp, vertical = (8 * scale).dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = HomeWhite, fontSize = (18 * scale).sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            if (onSeeAll != null) {
                var focused by remember { mutableStateOf(false) }
                Text("Voir tout ›", color = if (focused) HomeWhite else HomeGray, fontSize = (12 * scale).sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.onFocusChanged { focused = it.isFocused }.clickable(onClick = onSeeAll)
                        .padding((4 * scale).dp))
            }
        }
        content()
    }
}

/** One favorite's content type, so the row reuses cards of the same kind. */
internal fun favoritesContentType(favoritesToShow: List<FavoriteItem>): (Int) -> Any? =
    { index -> favoritesToShow[index].type }

/** Card of one favorite: movies and series open their details, channels play. */
internal fun favoritesItemContent(
    favoritesToShow: List<FavoriteItem>,
    onPlayChannel: (String, String) -> Unit,
    serverUrl: String,
    username: String,
    password: String,
    onMovieSelected: (Movie) -> Unit,
    onSeriesSelected: (Series) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val fav = favoritesToShow[index]
    PosterCard(fav.title, fav.coverUrl, wide = fav.type == "channel") {
        when (fav.type) {
            "movie"   -> onMovieSelected(Movie(fav.numericId, fav.title, fav.coverUrl))
            "series"  -> onSeriesSelected(Series(fav.numericId, fav.title, fav.coverUrl))
            // A channel saved without its URL is played from its stream id.
            "channel" -> onPlayChannel(
                fav.streamUrl.ifBlank { "$serverUrl/live/$username/$password/${fav.numericId}.ts" }, fav.title)
        }
    }
}

/** Titled horizontal row; hidden while its list is empty. Keys pair the position with the id. */
@Composable
private fun <T> HomeRow(
    title: String,
    items: List<T>,
    id: (T) -> Any,
    onSeeAll: (() -> Unit)? = null,
    card: @Composable (Int, T) -> Unit
) {
    if (items.isEmpty()) return
    val scale = LocalUIScale.current
    ContentSection(title, onSeeAll) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = (48 * scale).dp),
            horizontalArrangement = Arrangement.spacedBy((16 * scale).dp)
        ) {
            @Suppress("UNCHECKED_CAST")
            items(count = items.size, key = IndexedItemKey({ i, item -> "$i:${id(item as T)}" }, items)) { i ->
                card(i, items[i])
            }
        }
    }
}

@Composable
private fun PosterCard(
    title: String,
    imageUrl: String?,
    badge: String? = null,
    progress: Float? = null,
    wide: Boolean = false,
    onClick: () -> Unit
) {
    val scale = LocalUIScale.current
    var focused by remember { mutableStateOf(false) }
    val width = ((if (wide) 160 else 120) * scale).dp
    Column(
        Modifier.width(width)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier.fillMaxWidth().height(((if (wide) 90 else 180) * scale).dp)
                .clip(NovaShapes.CardLarge)
                .background(HomeCard)
                .then(if (focused) Modifier.border(3.dp, HomeWhite, NovaShapes.CardLarge) else Modifier)
        ) {
            AsyncImage(model = imageUrl, contentDescription = title,
                contentScale = if (wide) ContentScale.Fit else ContentScale.Crop,
                modifier = Modifier.fillMaxSize().padding(if (wide) (12 * scale).dp else 0.dp))
            if (badge != null) {
                Text(badge, color = HomeGold, fontSize = (12 * scale).sp, fontWeight = FontWeight.Black,
                    modifier = Modifier.align(Alignment.TopStart).padding((6 * scale).dp)
                        .background(Color(0xCC000000), NovaShapes.CardMedium)
                        .padding(horizontal = (6 * scale).dp, vertical = (2 * scale).dp))
            }
            if (progress != null) {
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height((4 * scale).dp)
                    .background(HomeGray.copy(alpha = 0.5f))) {
                    Box(Modifier.fillMaxHeight().fillMaxWidth(progress).background(HomeRed))
                }
            }
        }
        Spacer(Modifier.height((4 * scale).dp))
        Text(title, color = if (focused) HomeWhite else HomeWhite.copy(alpha = 0.8f),
            fontSize = (10 * scale).sp, maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
    }
}

@Composable
private fun HomeButton(label: String, color: Color = HomeCard, onClick: () -> Unit) {
    val scale = LocalUIScale.current
    var focused by remember { mutableStateOf(false) }
    Box(
        Modifier
            .clip(NovaShapes.CardMedium)
            .background(if (focused) HomeWhite else color)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = (20 * scale).dp, vertical = (10 * scale).dp),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = if (focused) HomeBg else HomeWhite, fontSize = (13 * scale).sp,
            fontWeight = FontWeight.Bold)
    }
}
