/*
 * Turns a cached payload into UI lists and pushes them into the home screen state through two
 * chained collector stages. ProcessedCacheCollector maps cached entities to UI models and applies
 * parental filtering when the active profile is locked. It then derives top, recent and featured
 * lists and emits a ProcessedCache downstream. ProcessedCacheStateCollector, used as that
 * downstream, copies every list into _uiState, clears loading and error, and marks the state as
 * coming from the cache.
 */
package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.HomeViewModel.CachePayload
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.HomeViewModel.ProcessedCache

/**
 * Final stage: each received ProcessedCache overwrites the matching fields of the current UI
 * state, while fields it does not name keep their previous values.
 */
internal class ProcessedCacheStateCollector(
    private val viewModel: HomeViewModel,
    private val profileId: Long
) : FlowCollector<HomeViewModel.ProcessedCache> {
    override suspend fun emit(value: HomeViewModel.ProcessedCache) {
        viewModel._uiState.value = viewModel._uiState.value.copy(
            isLoading = false, error = null,
            liveCategories = value.liveCats, movieCategories = value.movieCats,
            seriesCategories = value.seriesCats,
            liveChannels = value.channels, movies = value.movies, series = value.series,
            topMovies = value.topMovies, recentMovies = value.recentMovies,
            recentSeries = value.recentSeries, topChannels = value.topChannels, featuredItem = value.featured,
            isFromCache = true, profileId = profileId
        )
    }
}

/**
 * Collecteur du Flow.map { payload → ProcessedCache }.
 * Transforme CachedChannel/Movie/Series/Category → modèles UI.
 */
class ProcessedCacheCollector(
    val downstream: FlowCollector<ProcessedCache>,
    val viewModel: HomeViewModel,
    val profileId: Long,
    val serverUrl: String,
    val username: String,
    val password: String
) : FlowCollector<CachePayload> {

    /**
     * Runs once per payload, and the profile is read from profileDao on every emission, so a
     * changed lock setting applies to the next payload.
     */
    override suspend fun emit(payload: CachePayload) {
        val movies = payload.movies.map { viewModel.toMovie(it) }
        val series = payload.series.map { viewModel.toSeries(it) }

        // Map categoryId → categoryName
        val catMap = payload.categories.associate { it.categoryId to it.categoryName }

        // Profil actif pour le parental control
        val activeProfile = viewModel.profileDao.getProfileById(profileId)
        // A missing profile (null) counts as unlocked, which turns off all filtering below.
        val isLocked = activeProfile?.isParentalLocked == true

        // Mots-clés à exclure (case-insensitive)
        val adultKeywords = listOf("adult", "xxx", "adulte", "porn", "x-rated")

        // Matches substrings after lowercasing the name: 'Adult Movies' becomes 'adult movies',
        // which contains 'adult', so that category is excluded. When unlocked this is always
        // false.
        fun isAdultCategory(name: String) =
            isLocked && adultKeywords.any { name.lowercase().contains(it) }

        // Catégories LIVE du cache → filtrage contrôle parental
        val liveCatsFull = payload.categories
            .filter { it.contentType == "live" }
            .filter { !isAdultCategory(it.categoryName) }
            .map {
                com.ralvozo.iptvnovaplayertv.data.model.Category(
                    categoryId = it.categoryId,
                    categoryName = it.categoryName
                )
            }

        // ── Catégories films/séries → même filtrage ──────────
        val movieCats = payload.categories
            .filter { it.contentType == "movie" }
            .filter { !isAdultCategory(it.categoryName) }
            .map {
                com.ralvozo.iptvnovaplayertv.data.model.Category(
                    categoryId = it.categoryId,
                    categoryName = it.categoryName
                )
            }
        val seriesCats = payload.categories
            .filter { it.contentType == "series" }
            .filter { !isAdultCategory(it.categoryName) }
            .map {
                com.ralvozo.iptvnovaplayertv.data.model.Category(
                    categoryId = it.categoryId,
                    categoryName = it.categoryName
                )
            }

        // One set spans all three content types, so an item is kept if its categoryId matches any
        // kept category id, whatever that category's type.
        val allKeptCatIds = (liveCatsFull + movieCats + seriesCats).map { it.categoryId }.toSet()

        // Chaînes : mapper + filtrer si parental actif
        val rawChannels = payload.channels.map { viewModel.toChannel(it) }
        // Under lock, an item is dropped only when its categoryId is non-empty and not in the kept
        // set. Items with an empty categoryId always pass, and nothing is dropped when unlocked.
        val channels = rawChannels.filter { ch ->
            !(isLocked && ch.categoryId !in allKeptCatIds && ch.categoryId != "")
        }

        // Films/séries filtrés par les catégories autorisées
        val filteredMovies = movies.filter { m ->
            !(isLocked && m.categoryId !in allKeptCatIds && m.categoryId != "")
        }
        val filteredSeries = series.filter { s ->
            !(isLocked && s.categoryId !in allKeptCatIds && s.categoryId != "")
        }

        // Every derived list uses the filtered data: recent movies and series are the first 20,
        // and top channels the first 15, in payload order, so filtered-out items never reach them.
        val item = ProcessedCache(
            channels   = channels,
            movies     = filteredMovies,
            series     = filteredSeries,
            movieCats  = movieCats,
            seriesCats = seriesCats,
            topMovies  = viewModel.computeTop10(filteredMovies),
            liveCats   = liveCatsFull,
            recentMovies = filteredMovies.take(20),
            recentSeries = filteredSeries.take(20),
            topChannels = channels.take(15),
            featured   = viewModel.pickFeatured(filteredMovies, filteredSeries, serverUrl, username, password)
        )
        // Hands the result on; when the downstream is ProcessedCacheStateCollector, this call is
        // where _uiState changes.
        downstream.emit(item)
    }
}
