package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralvozo.iptvnovaplayertv.data.model.Series
import com.ralvozo.iptvnovaplayertv.ui.theme.LocalUIScale
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.SeriesViewModel

private val OrbGray = Color(0xFF70707F)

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
    // Re-sorted only when the series list or the sort order changes, not on every recomposition.
    val filteredItems = remember(state.series, sortOrder) {
        when (sortOrder) {
            SortOrder.AZ -> state.series.sortedBy { it.name }
            SortOrder.ZA -> state.series.sortedByDescending { it.name }
            // Ratings are strings, so an empty or non-numeric rating counts as 0.0 and sorts last
            // here and first in RATING_ASC.
            SortOrder.RATING_DESC -> state.series.sortedByDescending { it.rating.toDoubleOrNull() ?: 0.0 }
            SortOrder.RATING_ASC -> state.series.sortedBy { it.rating.toDoubleOrNull() ?: 0.0 }
        }
    }
    val activeItems = filteredItems
    val totalCount = activeItems.size
    // Falls back to the total series count when no category is selected or the selected one has no
    // entry in categoryCounts.
    val categoryCount = state.selectedCategoryId?.let { state.categoryCounts[it] } ?: state.totalSeriesCount

    BrowseScaffold(
        title = "Séries",
        count = totalCount,
        categoryCount = categoryCount,
        searchQuery = state.searchQuery,
        onSearch = { query -> vm.onSearch(query) },
        onReset = { vm.selectCategory(state.selectedCategoryId ?: "") },
        categories = state.categories,
        categoryCounts = state.categoryCounts,
        selectedCategory = state.categories.find { it.categoryId == state.selectedCategoryId },
        onCategorySelected = { category -> vm.selectCategory(category.categoryId) },
        isLoading = state.isLoading,
        onBack = onBack
    ) {
        val UIScale = LocalUIScale.current
        val cFont = (14 * UIScale).sp
        // The message waits until loading ends, so it does not flash during a fetch; the grid
        // below is still composed.
        if (activeItems.isEmpty() && !state.isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = if (state.selectedCategoryId == null) "Sélectionnez une catégorie" else "Aucune série trouvée",
                    color = OrbGray,
                    fontSize = cFont
                )
            }
        }

        val gridState = rememberLazyGridState()
        val currentItems = activeItems
        LaunchedEffect(gridState) {
            observeGridScroll(gridState, currentItems, vm)
        }

        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 115.dp * UIScale),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = PaddingValues(16.dp * UIScale),
            verticalArrangement = Arrangement.spacedBy(16.dp * UIScale),
            horizontalArrangement = Arrangement.spacedBy(12.dp * UIScale)
        ) {
            // Keys must be unique; a repeated seriesId makes the lazy grid throw.
            items(activeItems, key = { it.seriesId }) { series ->
                SeriesGridItem(series = series, onClick = onSeriesSelected)
            }
            if (state.isLoadingNext) {
                // Spans the full row so the spinner sits below the last row instead of taking one
                // cell.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    LoadingItem(UIScale)
                }
            }
        }

    }
}
