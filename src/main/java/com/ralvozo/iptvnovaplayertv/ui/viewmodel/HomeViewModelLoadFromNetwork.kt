/*
 * Loads live channels, movies, series and their three category lists straight from the server,
 * then writes the result into the view model's UI state in one update. loadFromNetworkJob launches
 * the work in viewModelScope. loadFromNetworkData starts all six requests, waits for each of them,
 * and replaces any failed result with an empty list so partial data still shows. The state is
 * marked as not coming from the cache and carries the given profile id.
 */
package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import com.ralvozo.iptvnovaplayertv.data.repository.IptvRepository

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/** Lance le chargement réseau (fallback sans profil sauvegardé) dans le scope du VM. */
internal fun loadFromNetworkJob(
    serverUrl: String, username: String, password: String,
    vm: HomeViewModel, profileId: Long
): Job = vm.viewModelScope.launch { vm.loadFromNetworkData(this, serverUrl, username, password, profileId) }

/**
 * Failures arrive as Result values read with getOrElse, not as exceptions here; the six async
 * children belong to the passed scope, which ties them to the launching job.
 */
internal suspend fun HomeViewModel.loadFromNetworkData(
    scope: CoroutineScope,
    serverUrl: String, username: String,
    password: String, profileId: Long
) {
    // The input is normalised by extractServerUrl first, and that cleaned value, not the original,
    // is also handed to pickFeatured.
    val cleanUrl = extractServerUrl(serverUrl)
    val repo = IptvRepository(cleanUrl, username, password)

    // All six requests start before any await, so they run in parallel and the total wait is close
    // to the slowest request rather than the sum.
    val dChannels = scope.async { fetchLiveChannels(repo) }
    val dMovies = scope.async { fetchMovies(repo) }
    val dSeries = scope.async { fetchSeries(repo) }
    val dLiveCats = scope.async { fetchLiveCategories(repo) }
    val dMovCats = scope.async { fetchMovieCategories(repo) }
    val dSerCats = scope.async { fetchSeriesCategories(repo) }

    // The order of awaits only fixes when results are read; an await returns at once if its
    // request has already finished.
    val chanRes = dChannels.await()
    val movRes  = dMovies.await()
    val serRes  = dSeries.await()
    val liveCatRes = dLiveCats.await()
    val movCatRes  = dMovCats.await()
    val serCatRes  = dSerCats.await()

    // Only the first failed request's message is reported; category failures of movies/series are not
    val error = listOf(chanRes, movRes, serRes, liveCatRes).firstOrNull { it.isFailure }?.exceptionOrNull()?.message
    // A failed list becomes empty, so a movie failure still shows channels and series, with
    // topMovies computed from an empty list.
    val ch = chanRes.getOrElse { emptyList() }
    val mv = movRes.getOrElse { emptyList() }
    val sr = serRes.getOrElse { emptyList() }

    // A single copy of the current state gives observers one update; isLoading is cleared even
    // when every request failed.
    _uiState.value = _uiState.value.copy(
        isLoading        = false,
        error            = error,
        liveCategories   = liveCatRes.getOrElse { emptyList() },
        movieCategories  = movCatRes.getOrElse { emptyList() },
        seriesCategories = serCatRes.getOrElse { emptyList() },
        liveChannels     = ch,
        movies           = mv,
        series           = sr,
        profileId        = profileId,
        isFromCache      = false,
        topMovies        = computeTop10(mv),
        featuredItem     = pickFeatured(mv, sr, cleanUrl, username, password)
    )
}
