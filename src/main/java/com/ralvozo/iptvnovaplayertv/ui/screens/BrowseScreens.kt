/*
 * Builds the movie and series browse screens for a TV remote interface, driven entirely by the
 * D-pad and focus. Each screen takes a state flow from its view model and calls initialize once
 * per profile. It sorts the loaded page on the client and renders a lazy poster grid inside
 * BrowseScaffold. BrowseScaffold supplies the category sidebar, the search header and a
 * full-screen spinner. Scrolling near the end of a grid asks the view model for the next page
 * unless a load is already running. The remembered sort order and grid scroll state are
 * screen-local, and the view model owns everything else.
 */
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
import androidx.compose.foundation.lazy.grid.LazyGridState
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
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
import com.ralvozo.iptvnovaplayertv.data.model.Series
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.SeriesViewModel
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.ui.graphics.drawscope.Stroke
import com.ralvozo.iptvnovaplayertv.data.model.Category
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.ui.platform.LocalContext
import coil.request.ImageRequest
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.ui.res.stringResource
import com.ralvozo.iptvnovaplayertv.R

// Browse screens: the movies and series browse screens with their sorting, search, category
// selection and grids, the shared scaffold, category menu and cards, and the shared colour and
// paging constants.

// ─── Colors ──────────────────────────────────────────────────────────────────

private val OrbBg        = Color(0xFF08080C)
/**
 * Colours for the sidebar background and for card backgrounds respectively; OrbBg above fills the
 * whole scaffold.
 */
private val OrbHeader    = Color(0xFF0F0F1A)
private val OrbCard      = Color(0xFF14141F)
private val OrbGold      = Color(0xFFFFB300)
/**
 * These three are internal rather than private so other files in the module can share the accent,
 * text and secondary-text colours.
 */
internal val OrbAccent   = Color(0xFF2252F3)
internal val OrbWhite    = Color(0xFFFFFFFF)
internal val OrbGray     = Color(0xFF70707F)
private val OrbDivider   = Color(0xFF20202F)
private val OrbField     = Color(0xFF0D0D14)

// ─── Constantes de chargement progressif ─────────────────────────────────────

private const val INITIAL_LOAD_SIZE = 30
/**
 * Both screens use this as a prefetch distance, not as a page size: the next page is requested
 * once the last visible index gets within this many items of the end.
 */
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
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the loaded
    // list and selected category survive recomposition.
    val vm: MovieViewModel = viewModel()
    // Every new state emitted by the view model recomposes the screen through this delegate.
    val state by vm.state.collectAsState()

    // Keyed on profileId, so initialize runs once per profile; if the id changes, the effect
    // restarts and initializes again.
    LaunchedEffect(profileId) {
        vm.initialize(profileId)
    }

    // Held with remember only, so the sort order returns to A→Z whenever the screen leaves
    // composition.
    var sortOrder by remember { mutableStateOf(SortOrder.AZ) }

    // Tri client uniquement
    val movies = remember(state.movies, sortOrder) {
        // Resorting happens only when the movie list or the sort order changes; sortedBy is
        // stable, so ties keep the order the view model delivered. Name sorting uses plain String
        // ordering, which is case-sensitive: "Zorro" sorts before "alien".
        when (sortOrder) {
            SortOrder.AZ          -> state.movies.sortedBy { it.name }
            SortOrder.ZA          -> state.movies.sortedByDescending { it.name }
            // A rating that is empty or not a number, such as "N/A", parses to null and ranks as
            // 0.0 together with real zero ratings.
            SortOrder.RATING_DESC -> state.movies.sortedByDescending { it.rating.toDoubleOrNull() ?: 0.0 }
            SortOrder.RATING_ASC  -> state.movies.sortedBy { it.rating.toDoubleOrNull() ?: 0.0 }
        }
    }

    // Falls back to the overall total when no category is selected or the counts map has no entry
    // for it.
    val totalInCategory = state.categoryCounts[state.selectedCategoryId]
        ?: state.totalMoviesCount

    // The header reads "loaded / total", for example "30 / 412 éléments" after the first page of a
    // 412-film category.
    BrowseScaffold(
        title = "Films",
        itemCount = movies.size,
        totalCount = totalInCategory,
        searchQuery = state.searchQuery,
        onSearch = remember(vm) { { q: String -> vm.onSearch(q) } },
        onRefresh = remember(vm) { { vm.selectCategory(state.selectedCategoryId ?: "") } },
        categories = state.categories,
        categoryCounts = state.categoryCounts,
        selectedCat = state.categories.firstOrNull { it.categoryId == state.selectedCategoryId },
        onCatSelect = remember(vm) {
            { cat: com.ralvozo.iptvnovaplayertv.data.model.Category ->
                vm.selectCategory(cat.categoryId)
            }
        },
        isLoading = state.isLoading,
        onBack = onBack
    ) {
        // The UI scale multiplies every dp and sp size below, so a scale of 1.5 turns the 115dp
        // minimum cell width into 172.5dp.
        val scale = LocalUIScale.current
        // BrowseScaffold composes this content only when isLoading is false. The message therefore
        // appears once loading has finished with an empty list and distinguishes "no category
        // chosen" from "category empty".
        if (movies.isEmpty() && !state.isLoading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = if (state.selectedCategoryId == null) "Sélectionnez une catégorie" else "Aucun film trouvé",
                    color = OrbGray,
                    fontSize = (14f * scale).sp
                )
            }
        }

        // Changing the order writes sortOrder, which re-keys the remember above and resorts the
        // list.
        SortBar(sortOrder) { sortOrder = it }
        val gridState = rememberLazyGridState()
        // The scroll effect below is launched once per grid state. rememberUpdatedState lets it
        // read the current list size without restarting when a new page arrives.
        val loadedMovies by rememberUpdatedState(movies)

        // Déclenche le chargement de la page suivante quand l'utilisateur approche de la fin de la grille.
        LaunchedEffect(gridState) {
            // snapshotFlow re-runs this block whenever the grid layout or the loaded list changes.
            // distinctUntilChanged then passes on only new (last visible, total, loaded) triples.
            snapshotFlow {
                val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                val total = gridState.layoutInfo.totalItemsCount
                Triple(last, total, loadedMovies.size)
            }
                .distinctUntilChanged()
                .collect { (last, _, loaded) ->
                    if (last >= loaded - NEXT_LOAD_SIZE && !vm.state.value.isLoadingNext && !vm.state.value.isLoading) {
                        vm.loadMoreMovies()
                    }
                }
        }

        // Adaptive columns fit as many cells of at least 115dp×scale as the width allows and then
        // stretch them equally to fill the row.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(115.dp * scale),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = PaddingValues(16.dp * scale),
            verticalArrangement = Arrangement.spacedBy(16.dp * scale),
            horizontalArrangement = Arrangement.spacedBy(12.dp * scale)
        ) {
            // The streamId key ties each cell's remembered focus state to its movie across
            // resorting and paging; Compose lazy layouts reject duplicate keys, so streamId must
            // be unique in the list.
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
                        // ContentScale.Fit shows the whole poster inside the 2:3 box, letting the
                        // card colour show where the image ratio differs.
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
                            // A rating that is non-empty and not exactly "0" shows as a gold "★
                            // 7.5"; an empty or "0" rating shows "MVP" in the accent colour. "0.0"
                            // is not "0", so it still shows "★ 0.0".
                            Text(text = if (movie.rating.isNotEmpty() && movie.rating != "0") "★ ${movie.rating}" else "MVP",
                                color = if
                                (movie.rating.isNotEmpty() && movie.rating != "0") OrbGold else
                                    OrbAccent, fontSize = (7f * scale).sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    Spacer(modifier = Modifier.height(4.dp * scale))
                    Text(text = movie.name, color = if (isFocused) MaterialTheme.colorScheme.primary else OrbWhite,
                        fontSize = (9f * scale).sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center, lineHeight = (11f * scale).sp)
                }
            }

            // Indicateur "chargement de la suite" en pied de grille
            if (state.isLoadingNext) {
                // maxLineSpan makes the footer span the full row whatever the current column
                // count; it exists only while the next page is loading.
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
    // Sizes are multiplied by the given scale rather than read from LocalUIScale, so callers pass
    // the scale they already hold.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = (12f * scale).dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(
            strokeWidth = (2f * scale).dp,
            color = OrbAccent,
            modifier = Modifier.size((18f * scale).dp)
        )
        Spacer(Modifier.width((10f * scale).dp))
        Text("Chargement…", color = OrbGray, fontSize = (11f * scale).sp)
    }
}

/**
 * Suit le défilement de la grille des séries et charge la page suivante quand la dernière
 * cellule visible approche de la fin de la grille.
 */
private suspend fun observeGridScroll(gridState: LazyGridState, items: List<Series>, vm: SeriesViewModel) {
    // Unlike the movie grid, the decision here uses the layout's totalItemsCount, which also
    // counts the loading footer when it is shown. The list size in the triple only affects which
    // emissions count as distinct.
    snapshotFlow {
        val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        Triple(last, gridState.layoutInfo.totalItemsCount, items.size)
    }
        .distinctUntilChanged()
        .collect { (last, total, _) ->
            if (total > 0 && last >= total - NEXT_LOAD_SIZE && !vm.state.value.isLoadingNext && !vm.state.value.isLoading) {
                vm.loadMoreSeries()
            }
        }
}

/** Cellule de la grille des séries : la carte série, qui renvoie la série choisie. */
@Composable
private fun SeriesGridItem(series: Series, onClick: (Series) -> Unit) {
    // Adapts the grid's (Series) -> Unit callback to the card's no-argument click by binding the
    // series.
    BrowseSeriesCard(series = series, onClick = { onClick(series) })
}

/** Choix du tri (A → Z, Z → A, note) au-dessus de la grille. */
@Composable
private fun SortBar(current: SortOrder, onSelect: (SortOrder) -> Unit) {
    // Pills appear in SortOrder declaration order; each pill keeps its own remembered focus flag.
    val scale = LocalUIScale.current
    Row(Modifier.padding(horizontal = 16.dp * scale), horizontalArrangement = Arrangement.spacedBy(8.dp * scale)) {
        SortOrder.entries.forEach { order ->
            var focused by remember { mutableStateOf(false) }
            val active = order == current
            Surface(
                onClick = { onSelect(order) },
                modifier = Modifier.onFocusChanged { focused = it.isFocused },
                shape = RoundedCornerShape(8.dp * scale),
                color = when { active -> OrbAccent.copy(alpha = 0.15f); focused -> Color(0xFF1E1E30); else -> Color.Transparent }
            ) {
                Text(order.label, Modifier.padding(horizontal = 12.dp * scale, vertical = 6.dp * scale),
                    color = if (active) OrbAccent else if (focused) OrbWhite else OrbGray, fontSize = (12f * scale).sp,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Medium)
            }
        }
    }
}

/**
 * Mirrors the movie screen for series: client-side sort, category and search through the view
 * model, and paging when scrolling near the end of the grid. Cells are BrowseSeriesCard and open
 * on click rather than through a key handler.
 */
@Composable
fun SeriesBrowseScreen(
    profileId: Long,
    serverUrl: String,
    username: String,
    password: String,
    onSeriesSelected: (Series) -> Unit,
    onBack: () -> Unit
) {
    val vm: SeriesViewModel = viewModel()
    val state by vm.state.collectAsState()

    LaunchedEffect(profileId) { vm.initialize(profileId) }

    var sortOrder by remember { mutableStateOf(SortOrder.AZ) }
    val activeItems = remember(state.series, sortOrder) {
        when (sortOrder) {
            SortOrder.AZ -> state.series.sortedBy { it.name }
            SortOrder.ZA -> state.series.sortedByDescending { it.name }
            SortOrder.RATING_DESC -> state.series.sortedByDescending { it.rating.toDoubleOrNull() ?: 0.0 }
            SortOrder.RATING_ASC -> state.series.sortedBy { it.rating.toDoubleOrNull() ?: 0.0 }
        }
    }
    // The count of loaded series, shown as the left side of the header's "loaded / total".
    val totalCount = activeItems.size
    // ?.let skips the map lookup when no category is selected; a missing entry also falls back to
    // the overall series total.
    val categoryCount = state.selectedCategoryId?.let { state.categoryCounts[it] } ?: state.totalSeriesCount

    BrowseScaffold(
        title = "Séries",
        itemCount = totalCount,
        totalCount = categoryCount,
        searchQuery = state.searchQuery,
        onSearch = { query -> vm.onSearch(query) },
        onRefresh = { vm.selectCategory(state.selectedCategoryId ?: "") },
        categories = state.categories,
        categoryCounts = state.categoryCounts,
        selectedCat = state.categories.find { it.categoryId == state.selectedCategoryId },
        onCatSelect = { category -> vm.selectCategory(category.categoryId) },
        isLoading = state.isLoading,
        onBack = onBack
    ) {
        val UIScale = LocalUIScale.current
        // One font size for the empty-state message, 14sp at scale 1.
        val cFont = (14 * UIScale).sp
        // As with movies, the scaffold only composes this while not loading, so the message shows
        // for a finished, empty result.
        if (activeItems.isEmpty() && !state.isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = if (state.selectedCategoryId == null) "Sélectionnez une catégorie" else "Aucune série trouvée",
                    color = OrbGray,
                    fontSize = cFont
                )
            }
        }

        SortBar(sortOrder) { sortOrder = it }
        val gridState = rememberLazyGridState()
        // Launched once per grid state and collects for as long as this content stays composed.
        LaunchedEffect(gridState) {
            observeGridScroll(gridState, activeItems, vm)
        }

        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 115.dp * UIScale),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = PaddingValues(16.dp * UIScale),
            verticalArrangement = Arrangement.spacedBy(16.dp * UIScale),
            horizontalArrangement = Arrangement.spacedBy(12.dp * UIScale)
        ) {
            // seriesId keys must be unique in the list for the same reason as the movie grid's
            // streamId.
            items(activeItems, key = { it.seriesId }) { series ->
                SeriesGridItem(series = series, onClick = onSeriesSelected)
            }
            if (state.isLoadingNext) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    loadingMoreIndicator(UIScale)
                }
            }
        }

    }
}

// ─── Scaffold partagé : sidebar catégories + header recherche + content ───────
@Composable
private fun BrowseScaffold(
    title: String,
    itemCount: Int,
    totalCount: Int,
    searchQuery: String,
    onSearch: (String) -> Unit,
    onRefresh: () -> Unit = {},
    categories: List<Category> = emptyList(),
    categoryCounts: Map<String, Int> = emptyMap(),
    selectedCat: Category? = null,
    onCatSelect: (Category) -> Unit = {},
    isLoading: Boolean = false,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Scale factor applied to every size in the scaffold.
    val s = LocalUIScale.current

    Row(
        modifier = Modifier.fillMaxSize().background(OrbBg),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // ── Sidebar catégories ─────────────────────────────────────────────────
        if (categories.isNotEmpty()) {
            // The "Retour" entry lives inside this sidebar, so the scaffold offers a back entry
            // only when there are categories.
            Column(
                modifier = Modifier
                    .width(240.dp * s)
                    .fillMaxHeight()
                    .background(OrbHeader)
                    .padding(vertical = 16.dp * s),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "CATÉGORIES",
                    modifier = Modifier.padding(horizontal = 24.dp * s, vertical = 8.dp * s),
                    color = OrbAccent,
                    fontSize = 11.sp * s,
                    fontWeight = FontWeight.Bold
                )
                // weight(1f) gives the category list the height left after the heading, keeping
                // "Retour" pinned at the bottom while the list scrolls.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(vertical = 8.dp)
                ) {
                    // Categories missing from the counts map pass 0, which CategoryMenuItem hides.
                    // The active flag compares each category with the selected one using ==.
                    items(categories) { cat ->
                        CategoryMenuItem(
                            label = cat.categoryName,
                            count = categoryCounts[cat.categoryId] ?: 0,
                            active = selectedCat == cat,
                            onClick = { onCatSelect(cat) }
                        )
                    }
                }

                CategoryMenuItem(label = "Retour", active = false, onClick = onBack, isBack = true)
            }
        }

        // ── Zone principale ────────────────────────────────────────────────────
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // ── Header ─────────────────────────────────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp * s),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the title block take the width left of the fixed 280dp×scale
                // search field.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = title,
                        color = OrbWhite,
                        fontSize = 32.sp * s,
                        fontWeight = FontWeight.Black
                    )
                    Text(
                        text = "$itemCount / $totalCount éléments",
                        color = OrbGray,
                        fontSize = 12.sp * s
                    )
                }

                // A controlled field: each keystroke goes to onSearch, and the text shown is
                // searchQuery from the view model's state. Typed characters appear only once that
                // state is updated.
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = onSearch,
                    modifier = Modifier.width(280.dp * s),
                    placeholder = {
                        Text("Rechercher...", color = OrbGray, fontSize = 13.sp * s)
                    },
                    trailingIcon = {
                        IconButton(onClick = onRefresh) {
                            // Petite icône rafraîchir (flèche ronde)
                            Canvas(modifier = Modifier.size(18.dp * s)) {
                                // Draws three quarters of a circle clockwise from the top, leaving
                                // a gap at the top-left. Stroke width is converted to pixels as
                                // 1.8 × scale × density, so it is 1.8dp at scale 1.
                                drawArc(
                                    color = OrbGray,
                                    startAngle = -90f,
                                    sweepAngle = 270f,
                                    useCenter = false,
                                    style = Stroke(width = 1.8f * s * density)
                                )
                            }
                        }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp * s),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = OrbWhite,
                        unfocusedTextColor = OrbWhite,
                        focusedContainerColor = OrbField,
                        unfocusedContainerColor = OrbField,
                        cursorColor = OrbAccent,
                        focusedBorderColor = OrbAccent,
                        unfocusedBorderColor = OrbDivider
                    )
                )
            }

            // ── Contenu ────────────────────────────────────────────────────────
            if (isLoading) {
                // While loading, the spinner replaces the content entirely, so state remembered
                // inside the content, such as the grid's scroll position, is dropped and recreated
                // after each full load. A next-page load does not hide the content.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = OrbAccent)
                }
            } else {
                content()
            }
        }
    }
}

// Category menu item: a focusable surface with an optional back arrow,
// a count, a label and an active marker, scaled by the UI scale.

@Composable private fun CategoryMenuItem(label: String, count: Int = 0, active: Boolean, onClick: () -> Unit, isBack: Boolean = false) {
    // Colour precedence matches SortBar: active, then focused, then the default grey.
    val scale = LocalUIScale.current
    var focused by remember { mutableStateOf(false) }
    // Passing onClick makes the Surface itself clickable and focusable; onFocusChanged observes
    // that focus to pick the background.
    Surface(onClick, Modifier.fillMaxWidth().padding(horizontal = 12.dp * scale, vertical = 2.dp * scale).onFocusChanged { focused = it.isFocused }, shape = RoundedCornerShape(8.dp * scale), color = when { active -> OrbAccent.copy(alpha = 0.15f); focused -> Color(0xFF1E1E30); else -> Color.Transparent }) {
        Row(Modifier.padding(horizontal = 16.dp * scale, vertical = 12.dp * scale), Arrangement.Start, Alignment.CenterVertically) {
            if (isBack) {
                Text("← ", color = OrbGray, fontSize = (13f * scale).sp)
            }
            // The count appears only for real categories with at least one item, as a dimmed "(n)
            // " before the label.
            if (!isBack && count > 0) {
                Text("($count) ", Modifier.padding(end = 4.dp * scale), color = (if (active) OrbAccent else if (focused) OrbWhite else OrbGray).copy(alpha = 0.6f), fontSize = (11f * scale).sp, fontWeight = FontWeight.Bold)
            }
            // weight(1f) lets the label take the remaining width and cut off with an ellipsis,
            // which pushes the active dot to the row's end.
            Text(label, Modifier.weight(1f), color = if (active) OrbAccent else if (focused) OrbWhite else OrbGray, fontSize = (13f * scale).sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
            if (active) {
                Spacer(Modifier.width(8.dp * scale))
                Box(Modifier.size(6.dp * scale).background(OrbAccent, CircleShape))
            }
        }
    }
}

/**
 * Poster card for a movie with a 0.7 aspect ratio, a cropped image, a title and rating bar at the
 * bottom, and a play-icon overlay while focused. Clicking runs onClick.
 */
@Composable
internal fun BrowseMovieCard(movie: Movie, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scale = LocalUIScale.current
    
    Surface(
        modifier = Modifier.fillMaxWidth().aspectRatio(0.7f).onFocusChanged { focused = it.isFocused }.clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp * scale),
        color = OrbCard,
        border = if (focused) androidx.compose.foundation.BorderStroke(2.dp * scale, OrbWhite) else null
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            AsyncImage(
                model = ImageRequest.Builder(context).data(movie.streamIcon).crossfade(true).build(),
                contentDescription = movie.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // TEXT PANEL: Bold white title + gold star rating row.
            // Sits at the very bottom of the card on a semi-transparent black bar.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(androidx.compose.ui.Alignment.BottomCenter)
                    .background(Color(0xE0000000))
                    .padding(8.dp * scale)
            ) {
                Column {
                    Text(
                        text = movie.name,
                        color = OrbWhite,
                        fontSize = 11.sp * scale,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(text = "⭐", color = OrbGold, fontSize = 10.sp * scale)
                        Spacer(Modifier.width(2.dp * scale))
                        Text(
                            // Blank or "0" ratings are shown as "0.0"
                            text = movie.rating?.takeIf { it.isNotBlank() && it != "0" } ?: "0.0",
                            color = OrbWhite,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            // Drawn last in the Box, so the tinted overlay and play icon sit above both the image
            // and the text bar.
            if (focused) {
                Box(modifier = Modifier.fillMaxSize().background(OrbAccent.copy(0.1f)), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(40.dp), tint = OrbWhite)
                }
            }
        }
    }
}

// ═══════════════════════════════════════════════════════════════
// SERIES CARD
// ═══════════════════════════════════════════════════════════════
@Composable
private fun BrowseSeriesCard(series: Series, onClick: () -> Unit) {
    // Series counterpart of the movie card: same size, border and focus overlay, but the title is
    // limited to one line and the genre takes the place of the rating.
    var focused by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scale = LocalUIScale.current

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.7f)
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick() },
        shape = RoundedCornerShape(12.dp * scale), color = OrbCard,
        border = if (focused) BorderStroke(2.dp * scale, OrbWhite) else null
    ) {
        Box {
            AsyncImage(model = ImageRequest.Builder(context).data(series.cover).crossfade(true).build(),
                contentDescription = series.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            Box(Modifier.fillMaxWidth().align(Alignment.BottomCenter).background(Color(0xE0000000)).padding(8.dp * scale)) {
                Column {
                    Text(series.name, color = OrbWhite, fontSize = 11.sp * scale, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("📺", fontSize = 10.sp * scale, color = OrbAccent)
                        Spacer(Modifier.width(4.dp * scale))
                        // A genre that is null or blank shows the fallback "Série".
                        Text(series.genre?.takeIf { it.isNotBlank() } ?: "Série", color = OrbGray, fontSize = 9.sp * scale, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            // The overlay icon is scaled here, unlike the fixed 40dp icon on the movie card.
            if (focused) Box(Modifier.fillMaxSize().background(OrbAccent.copy(0.1f)), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.PlayArrow, null, Modifier.size(40.dp * scale), tint = OrbWhite)
            }
        }
    }
}

// ─────────────────────────────────────────────────────────
// Botón atrás compartido
// ─────────────────────────────────────────────────────────
@Composable
private fun BrowseBackButton(onBack: () -> Unit) {
    // Sizes in this button are fixed dp values not multiplied by the UI scale. The border is
    // always drawn and only changes colour on focus.
    var focused by remember { mutableStateOf(false) }
    Surface(
        modifier         = Modifier
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onBack),
        shape            = RoundedCornerShape(8.dp),
        color            = if (focused) Color(0xFF1C1C2E) else Color.Transparent,
        border           = BorderStroke(1.dp, if (focused) OrbWhite else Color(0xFF2A2A40)),
    ) {
        // The content description comes from a string resource, so screen readers announce a
        // localized label.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.content_desc_back),
            tint     = OrbWhite,
            modifier = Modifier.padding(8.dp).size(18.dp),
        )
    }
}
