/*
 * Shows the current profile's favorites as a grid of cover cards with four filter tabs.
 * FavoritesScreen gets a FavoriteViewModel, initializes it with the navigation profile id and the
 * shared LocalRepository, then collects its state. The selected tab picks one of that state's four
 * lists. When a card is clicked, its favorite is rebuilt as a Movie or a Series, or passed on as a
 * channel play call, depending on its type. Removal goes back through the view model, and
 * FavTabChip and FavoriteItemCard each track their own focus so they can restyle themselves.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.ralvozo.iptvnovaplayertv.data.local.LocalRepository
import com.ralvozo.iptvnovaplayertv.data.local.entity.FavoriteItem
import com.ralvozo.iptvnovaplayertv.data.model.Movie
import com.ralvozo.iptvnovaplayertv.data.model.Series
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.FavoriteViewModel
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel

/**
 * Opaque ARGB colours (alpha byte 0xFF) for the screen background, the card fill, and the red used
 * on channel badges and the delete icon.
 */
private val OrbBg = androidx.compose.ui.graphics.Color(0xFF08080C)
private val OrbCard = androidx.compose.ui.graphics.Color(0xFF14141F)
private val OrbRed = androidx.compose.ui.graphics.Color(0xFFE5153A)

@Composable
fun FavoritesScreen(
    navVm: NavigationViewModel,
    onMovieSelected: (Movie) -> Unit,
    onSeriesSelected: (Series) -> Unit,
    onPlayChannel: (String, String) -> Unit
) {
    val context = LocalContext.current
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the same
    // FavoriteViewModel and its state survive recomposition.
    val favVm: FavoriteViewModel = viewModel()
    val uiState by favVm.state.collectAsState()

    // Keyed on profileId, the effect runs on first composition and again each time the profile id
    // changes, cancelling the previous run, so switching profile reloads that profile's favorites.
    LaunchedEffect(navVm.profileId) {
        favVm.initialize(navVm.profileId, LocalRepository.getInstance(context))
    }

    // Index into tabs, always 0..3 here. Held with remember, so it resets to the "Tout" tab when
    // the screen leaves composition.
    var selectedTab by remember { mutableStateOf(0) }
    // The order must match the when below: index 0 is all favorites, 1 movies, 2 series, 3
    // channels.
    val tabs = listOf("Tout", "Films", "Séries", "Chaînes")

    // Recomputed only when uiState.favorites or selectedTab changes; for example, picking the
    // third tab (index 2) yields uiState.series. The else branch covers any index outside 0..3 by
    // falling back to the full list.
    val displayedList = remember(uiState.favorites, selectedTab) {
        when (selectedTab) {
            0 -> uiState.favorites
            1 -> uiState.movies
            2 -> uiState.series
            3 -> uiState.channels
            else -> uiState.favorites
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(OrbBg).padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Mes Favoris",
                color = OrbWhite,
                fontSize = 32.sp,
                fontWeight = FontWeight.Black
            )
            // The weighted spacer takes all leftover row width, which pushes the count to the
            // right edge.
            Spacer(Modifier.weight(1f))
            // The count is for the filtered list, e.g. "3 éléments" on the Films tab when three
            // movies are saved.
            Text("${displayedList.size} éléments", color = OrbGray, fontSize = 14.sp)
        }

        Spacer(modifier = Modifier.height(24.dp))

        // Tabs
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each chip's lambda captures its own index; clicking it changes selectedTab, which
            // recomputes displayedList and swaps the grid contents.
            tabs.forEachIndexed { index, label ->
                val selected = selectedTab == index
                FavTabChip(label, selected, onClick = { selectedTab = index })
            }
        }

        Spacer(modifier = Modifier.height(24.dp))

        // Grid
        if (displayedList.isEmpty()) {
            // Shown whenever the active tab's list is empty, including when favorites exist only
            // under other tabs.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("⭐", fontSize = 48.sp, color = OrbGray.copy(alpha = 0.3f))
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("Aucun favori dans cette catégorie", color = OrbGray, fontSize = 14.sp)
                }
            }
        } else {
            // Adaptive(130.dp) fits as many columns of at least 130dp as the width allows,
            // counting the 14dp gaps. For example, 900dp gives (900+14)/(130+14) ≈ 6.3, so 6
            // columns share the spare width.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(130.dp),
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Keying on itemId keeps each card's state tied to its favorite when others are
                // removed. The lazy grid rejects duplicate keys at runtime. A click on an item
                // whose type is not "movie", "series" or "channel" matches no branch and does
                // nothing.
                items(displayedList, key = { it.itemId }) { item ->
                    FavoriteItemCard(
                        item = item,
                        onClick = {
                            when (item.type) {
                                "movie" -> {
                                    // Only id (the number after the last "_" of itemId), name and
                                    // cover come from the favorite. The other fields are filled
                                    // with empty or null values, so the receiver must not rely on
                                    // them.
                                    onMovieSelected(Movie(
                                        streamId = item.numericId,
                                        name = item.title,
                                        streamIcon = item.coverUrl,
                                        categoryId = "",
                                        rating = "",
                                        containerExtension = null
                                    ))
                                }
                                "series" -> {
                                    // Like the movie case, only id, name and cover come from the
                                    // favorite; the other Series fields are empty strings or null.
                                    onSeriesSelected(Series(
                                        seriesId = item.numericId,
                                        name = item.title,
                                        cover = item.coverUrl,
                                        categoryId = "",
                                        rating = "",
                                        plot = "",
                                        genre = "",
                                        lastModified = null
                                    ))
                                }
                                "channel" -> {
                                    // Channels skip the details screen and pass their stream url
                                    // and title straight to playback.
                                    onPlayChannel(item.streamUrl, item.title)
                                }
                            }
                        },
                        onRemove = {
                            favVm.removeFavorite(item.itemId)
                        }
                    )
                }
            }
        }
    }
}

/**
 * Tab button whose look depends on two flags: whether it is the selected tab and whether it holds
 * focus.
 */
@Composable
private fun FavTabChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Local to each chip and updated by onFocusChanged; it drives the fill, the border and the
    // text colour.
    var focused by remember { mutableStateOf(false) }

    // Selection wins over focus, so the selected chip keeps the accent fill while focused, a
    // focused unselected chip gets a dark fill, and the rest stay transparent. The clip uses the
    // same 12dp corners as the shape so drawing stays inside them.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) OrbAccent else (if (focused) androidx.compose.ui.graphics.Color(0xFF1E1E30) else Color.Transparent),
        border = BorderStroke(1.dp, if (selected || focused) OrbWhite.copy(alpha = 0.3f) else androidx.compose.ui.graphics.Color(0xFF222233))
    ) {
        // Only selection makes the label bold; focus just brightens its colour from gray to white.
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
            color = if (selected || focused) OrbWhite else OrbGray,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
        )
    }
}

/**
 * Poster card for one favorite. aspectRatio(0.72f) sets the height to width / 0.72, so a
 * 130dp-wide cell is about 180.6dp tall.
 */
@Composable
private fun FavoriteItemCard(
    item: FavoriteItem,
    onClick: () -> Unit,
    onRemove: () -> Unit
) {
    // Set by onFocusChanged below; it toggles the white border and the play overlay.
    var focused by remember { mutableStateOf(false) }

    // The 2dp white border appears only while focused; otherwise there is no border at all.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.72f)
            .onFocusChanged { focused = it.isFocused },
        shape = RoundedCornerShape(12.dp),
        color = OrbCard,
        border = if (focused) BorderStroke(2.dp, OrbWhite) else null
    ) {
        // Children are drawn in order, each over the last: cover, gradient, type badge, delete
        // button, title, then the focus overlay. The dark bottom of the gradient keeps the white
        // title readable on any cover.
        Box(contentAlignment = Alignment.TopStart) {
            // Coil loads coverUrl asynchronously; Crop scales the image to fill the card and cuts
            // whatever overflows.
            AsyncImage(
                model = item.coverUrl,
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            // Gradient
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))
                        )
                    )
            )

            // Type Badge
            val typeLabel = when (item.type) {
                "movie" -> "FILM"
                "series" -> "SÉRIE"
                else -> "TV"
            }

            // The badge is red only for type "channel" and accent-coloured otherwise, while its
            // label says "TV" for any type other than movie or series.
            Surface(
                modifier = Modifier
                    .padding(8.dp)
                    .align(Alignment.TopStart),
                shape = RoundedCornerShape(4.dp),
                color = if (item.type == "channel") OrbRed else OrbAccent
            ) {
                Text(
                    text = typeLabel,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    color = OrbWhite,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.sp
                )
            }

            // Remove Button
            IconButton(
                onClick = onRemove,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(28.dp)
                    .background(Color.Black.copy(alpha = 0.4f), CircleShape)
            ) {
                // The button calls onRemove at once, with no confirmation step. The card leaves
                // the grid only once the view model publishes a state without it.
                Icon(Icons.Default.Delete, null, modifier = Modifier.size(14.dp), tint = OrbRed)
            }

            // Title
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp)
            ) {
                // Long titles wrap to at most two lines and end with an ellipsis.
                Text(
                    text = item.title,
                    color = OrbWhite,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }

            // Drawn last so it sits on top: a 10% accent tint with a centred play icon marks the
            // focused card.
            if (focused) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(OrbAccent.copy(alpha = 0.1f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(40.dp), tint = OrbWhite)
                }
            }
        }
    }
}
