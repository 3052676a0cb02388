/*
 * Loads a profile's series from the local repository and exposes the screen as one StateFlow.
 * initialize must run first: it stores profileId, builds the category list with an optional
 * favorites pseudo-category in front, and loads the first page of the first category.
 * selectCategory, loadMoreSeries and onSearch then read the current state, launch a repository
 * query in viewModelScope, and write series and filteredSeries back together. Category pages hold
 * 30 items, and favorites are never paged.
 */
package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralvozo.iptvnovaplayertv.data.local.LocalRepository
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedSeries
import com.ralvozo.iptvnovaplayertv.data.model.Category
import com.ralvozo.iptvnovaplayertv.data.model.Series
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

/**
 * Sentinel category id that selectCategory, loadMoreSeries and onSearch check to route to
 * loadFavorites instead of a category query.
 */
const val CAT_FAV_SERIES = "__FAV_SERIES__"

class SeriesViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = LocalRepository.getInstance(application)

    private val _state = MutableStateFlow(SeriesUiState())
    val state: StateFlow<SeriesUiState> = _state.asStateFlow()

    fun initialize(profileId: Long) {
        // Skips the reload only for the same profile with categories already present, so a failed
        // or empty earlier load is retried on the next call.
        if (_state.value.profileId == profileId && _state.value.categories.isNotEmpty()) return
        _state.value = _state.value.copy(isLoading = true, profileId = profileId)
        viewModelScope.launch {
            try {
                val dbCats = repo.getCategoriesOnce(profileId, "series").map {
                    Category(it.categoryId, it.categoryName)
                }
                val total = repo.countSeries(profileId)
                val counts = repo.getSeriesCategoryCounts(profileId).associate { it.categoryId to it.count }.toMutableMap()

                // Favorites are shown as a pseudo-category in front of the real ones
                val favorites = repo.seriesFavorites(profileId).firstOrNull()
                if (!favorites.isNullOrEmpty()) {
                    counts[CAT_FAV_SERIES] = favorites.size
                }

                val finalCats = mutableListOf<Category>()
                if (!favorites.isNullOrEmpty()) {
                    finalCats.add(Category(CAT_FAV_SERIES, "❤️ Favoris"))
                }
                finalCats.addAll(dbCats)

                // When favorites exist they come first and become the initial selection; with no
                // categories the selection stays null and the list empty.
                val firstCat = finalCats.firstOrNull()?.categoryId
                val initialSeries = when {
                    firstCat == CAT_FAV_SERIES -> loadFavorites(profileId)
                    firstCat == null -> emptyList()
                    else -> repo.getSeriesByCategoryPaged(profileId, firstCat, 30, 0).map { it.toSeries() }
                }
                
                _state.value = _state.value.copy(
                    isLoading = false,
                    categories = finalCats,
                    series = initialSeries,
                    filteredSeries = initialSeries,
                    selectedCategoryId = firstCat,
                    totalSeriesCount = total,
                    categoryCounts = counts
                )
            } catch (e: Exception) {
                // A failure clears the loading flag and exposes the message; categories keep their
                // previous value, so initialize can run again.
                _state.value = _state.value.copy(isLoading = false, error = e.message)
            }
        }
    }

    /**
     * Reads the first favorites emission and maps each entry to a Series tagged with the
     * pseudo-category; an itemId such as "series_123" yields 123 and an unparsable one yields 0,
     * while a null emission gives an empty list.
     */
    private suspend fun loadFavorites(profileId: Long): List<Series> {
        return repo.seriesFavorites(profileId).firstOrNull()?.map {
            Series(
                seriesId = it.itemId.substringAfter("series_").toIntOrNull() ?: 0,
                name = it.title,
                cover = it.coverUrl,
                categoryId = CAT_FAV_SERIES,
                plot = "",
                rating = "",
                genre = ""
            )
        } ?: emptyList()
    }

    fun selectCategory(categoryId: String) {
        val current = _state.value
        // Selecting the current category again does nothing, which keeps any extra pages already
        // loaded.
        if (current.selectedCategoryId == categoryId) return
        // The search text is cleared because the new list comes from the category; the snapshot
        // current supplies profileId for the query below.
        _state.value = current.copy(isLoading = true, selectedCategoryId = categoryId, searchQuery = "", totalSeriesCount = 0)
        viewModelScope.launch {
             val result = if (categoryId == CAT_FAV_SERIES) loadFavorites(current.profileId)
                         else repo.getSeriesByCategoryPaged(current.profileId, categoryId, 30, 0).map { it.toSeries() }
             // Copies from the latest state, so only the list and the loading flag change.
             _state.value = _state.value.copy(isLoading = false, series = result, filteredSeries = result)
        }
    }

    fun loadMoreSeries() {
        val current = _state.value
        // Offset is the loaded count; with 60 loaded and a count of 75, the next call fetches from
        // 60 and gets the last 15, then offset 75 stops paging. A category missing from
        // categoryCounts gets limit 0 and never pages.
        val catId = current.selectedCategoryId ?: return
        if (catId == CAT_FAV_SERIES) return
        val offset = current.series.size
        val total = current.categoryCounts[catId] ?: 0
        if (current.isLoading || current.isLoadingNext || offset >= total || current.searchQuery.isNotBlank()) return

        _state.value = current.copy(isLoadingNext = true)
        viewModelScope.launch {
            val next = repo.getSeriesByCategoryPaged(current.profileId, catId, 30, offset).map { it.toSeries() }
            // Appends to the list captured before launch, so the page lands after exactly the
            // items the offset was based on.
            val combined = current.series + next
            _state.value = _state.value.copy(isLoadingNext = false, series = combined, filteredSeries = combined)
        }
    }

    fun onSearch(query: String) {
        val current = _state.value
        // Only a non-blank query shows the loading state, so clearing the search keeps the current
        // list visible until it is replaced.
        _state.value = current.copy(searchQuery = query, isLoading = query.isNotBlank())
        viewModelScope.launch {
            val result = if (query.isBlank()) {
                when {
                    current.selectedCategoryId == CAT_FAV_SERIES -> loadFavorites(current.profileId)
                    current.selectedCategoryId == null -> emptyList()
                    else -> repo.getSeriesByCategoryOnce(current.profileId, current.selectedCategoryId).map { it.toSeries() }
                }
            } else {
                // Searches the whole profile, not only the selected category.
                repo.searchSeries(current.profileId, query).map { it.toSeries() }
            }
            _state.value = _state.value.copy(isLoading = false, series = result, filteredSeries = result)
        }
    }

    private fun applySearch(series: List<Series>, q: String): List<Series> {
        if (q.isBlank()) return series
        // Case-insensitive match on name or genre; a blank query returns the list unchanged.
        return series.filter { it.name.contains(q, ignoreCase = true) || it.genre.contains(q, ignoreCase = true) }
    }

    /**
     * Null cached text columns become empty strings, so every Series text field is non-null.
     */
    private fun CachedSeries.toSeries() = Series(
        seriesId = seriesId,
        name = name ?: "",
        cover = cover ?: "",
        categoryId = categoryId ?: "",
        plot = plot ?: "",
        rating = rating ?: "",
        genre = genre ?: ""
    )
}
