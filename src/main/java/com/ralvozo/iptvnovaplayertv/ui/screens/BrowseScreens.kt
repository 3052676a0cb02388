package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.ralvozo.iptvnovaplayertv.data.model.Movie
import com.ralvozo.iptvnovaplayertv.ui.theme.LocalUIScale
import com.ralvozo.iptvnovaplayertv.ui.theme.NovaShapes
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.MovieViewModel
import kotlinx.coroutines.flow.distinctUntilChanged

// Browse screens: the movies browse screen with its sorting, search, category selection and grid,
// and the shared colour and paging constants.

enum class SortOrder { AZ, ZA, RATING_DESC, RATING_ASC }

// ─── Colors ──────────────────────────────────────────────────────────────────

private val OrbBg        = Color(0xFF08080C)
private val OrbHeader    = Color(0xFF0F0F1A)
private val OrbCard      = Color(0xFF14141F)
internal val OrbAccent   = Color(0xFF2252F3)
private val OrbGold      = Color(0xFFFFB300)
internal val OrbWhite    = Color(0xFFFFFFFF)
internal val OrbGray     = Color(0xFF70707F)
private val OrbDivider   = Color(0xFF20202F)
private val OrbField     = Color(0xFF0D0D14)

// ─── Constantes de chargement progressif ─────────────────────────────────────

private const val INITIAL_LOAD_SIZE = 30
private const val NEXT_LOAD_SIZE = 20

// ─── Movies ───────────────────────────────────────────────────────────────────

@Composable
fun MoviesBrowseScreen(
    profileId: Long,
    serverUrl: String,
    username: String,
    password: String,
    onMovieSelected: (Movie) -> Unit,
    onBack: () -> Unit
) {
    val vm: MovieViewModel = viewModel()
    val state by vm.state.collectAsState()

    // Initialisation runs again only when profileId changes.
    LaunchedEffect(profileId) {
        vm.initialize(profileId)
    }

    var sortOrder by remember { mutableStateOf(SortOrder.AZ) }

    // Tri client uniquement
    val allMovies = remember(state.movies, sortOrder) {
        when (sortOrder) {
            // Names are compared as plain strings, so the order is case-sensitive and uppercase
            // letters sort before lowercase ones.
            SortOrder.AZ          -> state.movies.sortedBy { it.name }
            SortOrder.ZA          -> state.movies.sortedByDescending { it.name }
            // Ratings are strings. A value that does not parse sorts as 0.0, together with unrated
            // films.
            SortOrder.RATING_DESC -> state.movies.sortedByDescending { it.rating.toDoubleOrNull() ?: 0.0 }
            SortOrder.RATING_ASC  -> state.movies.sortedBy { it.rating.toDoubleOrNull() ?: 0.0 }
        }
    }

    val movies = allMovies
    // When the selected category has no count entry, or no category is selected, the header total
    // falls back to the overall movie count.
    val totalInCategory = state.categoryCounts[state.selectedCategoryId]
        ?: state.totalMoviesCount

    BrowseScaffold(
        title = "Films",
        count = movies.size,
        total = totalInCategory,
        searchQuery = state.searchQuery,
        onSearch = remember(vm) { { q: String -> vm.onSearch(q) } },
        onSelectAllCategories = remember(vm) { { vm.selectCategory(state.selectedCategoryId ?: "") } },
        categories = state.categories,
        categoryCounts = state.categoryCounts,
        selectedCategory = state.categories.firstOrNull { it.categoryId == state.selectedCategoryId },
        onSelectCategory = remember(vm) {
            { cat: com.ralvozo.iptvnovaplayertv.data.model.Category ->
                vm.selectCategory(cat.categoryId)
            }
        },
        isCatLoading = state.isLoading,
        onBack = onBack
    ) {
        val scale = LocalUIScale.current
        // The empty message appears only once loading has finished. Without a selected category it
        // asks for one instead of reporting no results.
        if (movies.isEmpty() && !state.isLoading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = if (state.selectedCategoryId == null) "Sélectionnez une catégorie" else "Aucun film trouvé",
                    color = OrbGray,
                    fontSize = (14.toFloat() * scale).sp
                )
            }
        }

        val gridState = rememberLazyGridState()

        // Déclenche le chargement de la page suivante quand l'utilisateur approche de la fin de la grille.
        LaunchedEffect(gridState) {
            // The snapshot tracks the last visible index, the item count and the loaded count
            // together, and distinctUntilChanged passes a value only when one of them changes.
            // Scrolling within the same rows therefore does not request the same page again.
            snapshotFlow {
                val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                val total = gridState.layoutInfo.totalItemsCount
                Triple(last, total, movies.size)
            }
                .distinctUntilChanged()
                .collect { (last, _, loaded) ->
                    if (last >= loaded - NEXT_LOAD_SIZE && !vm.state.value.isLoadingNext && !vm.state.value.isLoading) {
                        vm.loadNextPage()
                    }
                }
        }

        LazyVerticalGrid(
            columns = GridCells.Adaptive(115.dp * scale),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = PaddingValues(16.dp * scale),
            verticalArrangement = Arrangement.spacedBy(16.dp * scale),
            horizontalArrangement = Arrangement.spacedBy(12.dp * scale)
        ) {
            // Keys must be unique, because the lazy grid rejects duplicate keys. Keying by
            // streamId keeps each cell's focus state with its film when sorting reorders the list.
            items(items = movies, key = { it.streamId }) { movie ->
                val focusRequester = remember { FocusRequester() }
                var isFocused by remember { mutableStateOf(false) }
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(focusRequester)
                                .onFocusChanged { isFocused = it.isFocused }
                                .onKeyEvent { event ->
                                    if (event.nativeKeyEvent.action == android.view.KeyEvent.ACTION_UP &&
                                        (event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                                         event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_ENTER)) {
                                        onMovieSelected(movie)
                                        true
                                    } else false
                                }
                                .focusable(enabled = true)) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(2f / 3f)
                            .clip(NovaShapes.CardLarge)
                            .background(OrbCard)
                            .then(
                                if (isFocused) Modifier.border(
                                    3.dp,
                                    MaterialTheme.colorScheme.primary,
                                    NovaShapes.CardLarge
                                ) else Modifier
                            )
                    ) {
                        AsyncImage(model = movie.streamIcon, contentDescription = movie.name,
                            contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(4.dp * scale)
                                .background(Color(0xCC000000),
                                    NovaShapes.CardMedium)
                                .padding(horizontal = 5.dp * scale, vertical = 2.dp * scale)
                        ) {
                            // An empty rating or "0" shows the MVP badge in the accent colour. Any
                            // other value shows the star and the rating in gold.
                            Text(text = if (movie.rating.isNotEmpty() && movie.rating != "0") "★ ${movie.rating}" else "MVP",
                                color = if
                                (movie.rating.isNotEmpty() && movie.rating != "0") OrbGold else
                                    OrbAccent, fontSize = (7.toFloat() * scale).sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    Spacer(modifier = Modifier.height(4.dp * scale))
                    Text(text = movie.name, color = if (isFocused) MaterialTheme.colorScheme.primary else OrbWhite,
                        fontSize = (9.toFloat() * scale).sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center, lineHeight = (11.toFloat() * scale).sp)
                }
            }

            // Indicateur "chargement de la suite" en pied de grille
            if (state.isLoadingNext) {
                // The footer spans the whole row, so it stays centred under the grid whatever the
                // column count.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    loadingMoreIndicator(scale)
                }
            }
        }
    }
}

// ── Helpers de chargement progressif ─────────────────────────────────────────

/** Pied de liste / grille discret affiché pendant le chargement de la suite. */
@Composable
private fun loadingMoreIndicator(scale: Float) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = (12.toFloat() * scale).dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(
            strokeWidth = (2.toFloat() * scale).dp,
            color = OrbAccent,
            modifier = Modifier.size((18.toFloat() * scale).dp)
        )
        Spacer(Modifier.width((10.toFloat() * scale).dp))
        Text("Chargement…", color = OrbGray, fontSize = (11.toFloat() * scale).sp)
    }
}
