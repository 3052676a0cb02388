/*
 * Backs the movie browser with data that LocalRepository reads for one profile, and publishes each
 * change as a new MovieUiState through a StateFlow. initialize supplies the profileId that the
 * other methods read back from the state. It also builds the category list, with an optional
 * favorites entry placed ahead of the stored categories, and loads the first category.
 * selectCategory, loadMoreMovies and onSearch each mark the state as loading. Each then replaces
 * movies and filteredMovies from a viewModelScope coroutine.
 */
package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralvozo.iptvnovaplayertv.data.local.LocalRepository
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedMovie
import com.ralvozo.iptvnovaplayertv.data.model.Category
import com.ralvozo.iptvnovaplayertv.data.model.Movie
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

internal const val CAT_FAV_MOVIES = "__FAV_MOVIES__"

class MovieViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(MovieUiState())
    val state: StateFlow<MovieUiState> = _state.asStateFlow()
    private val repo = LocalRepository.getInstance(application)

    fun initialize(profileId: Long) {
        // Skips the reload when this profile already has categories. A profile with no categories
        // at all is reloaded on every call.
        if (_state.value.profileId == profileId && _state.value.categories.isNotEmpty()) return

        _state.value = _state.value.copy(isLoading = true, profileId = profileId)
        viewModelScope.launch {
            try {
                val dbCats    = repo.getCategoriesOnce(profileId, "movie").map { Category(it.categoryId, it.categoryName) }
                val total     = repo.countMovies(profileId).toInt()
                val counts    = repo.getMovieCategoryCounts(profileId).associate { it.categoryId to it.count }.toMutableMap()

                // Only the first emission of the favorites Flow is taken, so this is a one-time
                // count. It is 0 when the Flow completes without emitting.
                val favsCount = repo.movieFavorites(profileId).firstOrNull()?.size ?: 0

                val finalCats = mutableListOf<Category>()
                // The favorites entry is added only when a favorite exists, and always first. With
                // 3 favorites, counts maps its id to 3 and it becomes the selected category.
                if (favsCount > 0) {
                    finalCats.add(Category(CATEGORY_FAVORITES, "❤️ Favoris"))
                    counts[CATEGORY_FAVORITES] = favsCount
                }
                finalCats.addAll(dbCats)

                val firstCatId = finalCats.firstOrNull()?.categoryId
                // The first category decides what is shown at start: favorites loaded whole,
                // nothing when there are no categories, or else the first page of 30 from offset
                // 0.
                val initialMovies = when {
                    firstCatId == CATEGORY_FAVORITES -> loadFavorites(profileId)
                    firstCatId == null               -> emptyList()
                    else                             -> repo.getMoviesByCategoryPaged(profileId, firstCatId, 30, 0).map { it.toMovie() }
                }

                _state.value = _state.value.copy(
                    isLoading        = false,
                    categories       = finalCats,
                    movies           = initialMovies,
                    filteredMovies   = initialMovies,
                    selectedCategoryId = firstCatId,
                    totalMoviesCount = total,
                    categoryCounts   = counts
                )
            } catch (e: Exception) {
                // An exception from any repository call ends loading and stores its message in
                // error. Categories and movies keep their previous values.
                _state.value = _state.value.copy(isLoading = false, error = e.message)
            }
        }
    }

    /**
     * Builds Movie items from the first favorites emission. An itemId such as "movie_123" gives
     * stream id 123, and a remainder that is not a number gives 0. Every item gets the favorites
     * category and the container "mkv".
     */
    private suspend fun loadFavorites(profileId: Long): List<Movie> {
        return repo.movieFavorites(profileId).firstOrNull()?.map {
            val i = it.itemId.substringAfter("movie_").toIntOrNull() ?: 0
            Movie(i, it.title, it.coverUrl, CATEGORY_FAVORITES, "", "mkv")
        } ?: emptyList()
    }

    fun selectCategory(categoryId: String) {
        val s = _state.value
        // Reselecting the current category does nothing. Otherwise the search text is cleared and
        // the list restarts at the first page of 30.
        if (s.selectedCategoryId == categoryId) return
        _state.value = s.copy(isLoading = true, selectedCategoryId = categoryId, searchQuery = "")
        viewModelScope.launch {
            val mapped = if (categoryId == CATEGORY_FAVORITES) {
                loadFavorites(s.profileId)
            } else {
                repo.getMoviesByCategoryPaged(s.profileId, categoryId, 30, 0).map { it.toMovie() }
            }
            _state.value = _state.value.copy(isLoading = false, movies = mapped, filteredMovies = mapped)
        }
    }

    /**
     * Appends the next page of 30 to the selected category, using the current list size as the
     * offset. With a count of 75 the offsets run 0, 30 and 60. The size then reaches 75 and later
     * calls return early. A category missing from categoryCounts counts as 0 and never pages.
     */
    fun loadMoreMovies() {
        val s = _state.value
        val catId = s.selectedCategoryId ?: return
        if (catId == CATEGORY_FAVORITES) return

        val currentSize = s.movies.size
        val totalForCat = s.categoryCounts[catId] ?: 0

        // Pas de pagination en mode recherche
        if (s.isLoading || s.isLoadingNext || currentSize >= totalForCat || s.searchQuery.isNotBlank()) return

        _state.value = s.copy(isLoadingNext = true)
        viewModelScope.launch {
            val more = repo.getMoviesByCategoryPaged(s.profileId, catId, 30, currentSize).map { it.toMovie() }
            val newList = s.movies + more
            _state.value = _state.value.copy(
                isLoadingNext  = false,
                movies         = newList,
                filteredMovies = newList
            )
        }
    }

    /**
     * A blank query restores the selected category, read in one call without page arguments. It
     * restores favorites if they are selected, or an empty list when nothing is selected. Any
     * other query goes to repo.searchMovies with only the profile id and the query. isLoading is
     * set only for non-blank queries.
     */
    fun onSearch(query: String) {
        val s = _state.value
        _state.value = s.copy(isLoading = query.isNotBlank(), searchQuery = query)
        viewModelScope.launch {
            val movies = if (query.isBlank()) {
                if (s.selectedCategoryId == CATEGORY_FAVORITES) loadFavorites(s.profileId)
                else s.selectedCategoryId?.let {
                    repo.getMoviesByCategoryOnce(s.profileId, it).map { c -> c.toMovie() }
                } ?: emptyList()
            } else {
                repo.searchMovies(s.profileId, query).map { it.toMovie() }
            }
            _state.value = _state.value.copy(isLoading = false, movies = movies, filteredMovies = movies)
        }
    }

    private fun applySearch(movies: List<Movie>, q: String) =
        if (q.isBlank()) movies else movies.filter { it.name.contains(q, ignoreCase = true) }

    private fun CachedMovie.toMovie() =
        Movie(streamId = streamId, name = name ?: "", streamIcon = streamIcon ?: "",
              categoryId = categoryId ?: "", rating = rating ?: "",
              containerExtension = containerExtension ?: "mkv")

    companion object {
        // Identifiant de la catégorie virtuelle des favoris
        private const val CATEGORY_FAVORITES = "__FAV_MOVIES__"
    }
}
