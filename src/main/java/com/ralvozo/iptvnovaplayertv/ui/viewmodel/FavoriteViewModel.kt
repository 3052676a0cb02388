/*
 * Holds one profile's favorites as an observable state, split into movies, series and channels.
 * initialize must be called first: it stores the repository, marks the state as loading and starts
 * collecting that profile's favorites, rebuilding the lists on each emission. removeFavorite does
 * nothing until initialize has stored a repository.
 */
package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ralvozo.iptvnovaplayertv.data.local.LocalRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * ViewModel for user's favorites (movies, series, channels).
 */
class FavoriteViewModel : ViewModel() {

    private val _state = MutableStateFlow(FavoriteUiState())
    val state: StateFlow<FavoriteUiState> = _state.asStateFlow()

    private var repository: LocalRepository? = null
    private var collectJob: Job? = null

    fun initialize(profileId: Long, repo: LocalRepository) {
        // Calling again with the same profile once a repository is stored does nothing, so
        // collection is not restarted.
        if (profileId == _state.value.profileId && repository != null) return
        repository = repo
        _state.value = _state.value.copy(profileId = profileId, isLoading = true)

        // The previous profile's collector stops, so it can no longer write its favorites here.
        collectJob?.cancel()
        collectJob = viewModelScope.launch {
            repo.allFavorites(profileId).collectLatest { favs ->
                val currentState = _state.value
                // Items whose type is none of movie, series or channel appear only in favorites.
                _state.value = currentState.copy(
                    favorites = favs,
                    movies = favs.filter { it.type == "movie" },
                    series = favs.filter { it.type == "series" },
                    channels = favs.filter { it.type == "channel" },
                    isLoading = false,
                )
            }
        }
    }

    fun removeFavorite(itemId: String) {
        val repo = repository ?: return
        // The profile is read when called, so removal targets whichever profile was initialized
        // last.
        val profileId = _state.value.profileId
        viewModelScope.launch {
            repo.removeFavorite(profileId, itemId)
        }
    }
}
