package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Writes each processed cache emission into the UI state, tagged with the profile it was loaded
 * for.
 */
internal class ProcessedCacheCollector(
    private val viewModel: HomeViewModel,
    private val profileId: Long
) : FlowCollector<HomeViewModel.ProcessedCache> {
    override suspend fun emit(value: HomeViewModel.ProcessedCache) {
        // Every emission clears loading and any earlier error, sets isFromCache, and replaces all
        // lists wholesale.
        viewModel._uiState.value = viewModel._uiState.value.copy(
            isLoading = false, errorMsg = null,
            liveCategories = value.liveCats, movieCategories = value.movieCats,
            seriesCategories = value.seriesCats,
            channels = value.channels, movies = value.movies, series = value.series,
            topMovies = value.topMovies, recentMovies = value.recentMovies,
            recentSeries = value.recentSeries, topChannels = value.topChannels, featuredItem = value.featured,
            isFromCache = true, cacheProfileId = profileId
        )
    }
}
