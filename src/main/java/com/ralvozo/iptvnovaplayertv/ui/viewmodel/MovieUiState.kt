/*
 * Holds one immutable snapshot of the movie screen that MovieViewModel replaces by copy.
 * categoryCounts, keyed by category id, limits paging, and a non-blank searchQuery switches paging
 * off.
 */
package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import com.ralvozo.iptvnovaplayertv.data.model.Category
import com.ralvozo.iptvnovaplayertv.data.model.Movie

data class MovieUiState(
    val isLoading: Boolean = false,
    val isLoadingNext: Boolean = false,
    val error: String? = null,
    val categories: List<Category> = emptyList(),
    val movies: List<Movie> = emptyList(),
    val filteredMovies: List<Movie> = emptyList(),
    val selectedCategoryId: String? = null,
    val searchQuery: String = "",
    val totalMoviesCount: Int = 0,
    val categoryCounts: Map<String, Int> = emptyMap(),
    val profileId: Long = 0L,
)
