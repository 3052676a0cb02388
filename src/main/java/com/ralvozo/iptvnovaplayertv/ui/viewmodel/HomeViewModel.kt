package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import java.net.URL
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralvozo.iptvnovaplayertv.data.local.AppDatabase
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedCategory
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedChannel
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedMovie
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedSeries
import com.ralvozo.iptvnovaplayertv.data.local.entity.Profile
import com.ralvozo.iptvnovaplayertv.data.model.Category
import com.ralvozo.iptvnovaplayertv.data.model.Channel
import com.ralvozo.iptvnovaplayertv.data.model.Movie
import com.ralvozo.iptvnovaplayertv.data.model.Series
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn

/** Normalise une URL serveur : garde scheme + host + port, ajoute http:// si absent. */
internal fun extractServerUrl(raw: String): String {
    var u = raw.trim().trimEnd('/')
    if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://$u"
    return try {
        val url = URL(u)
        val port = url.port
        buildString {
            append(url.protocol).append("://").append(url.host)
            if (port != -1 && port != url.defaultPort) append(":").append(port)
            // On garde uniquement scheme + host + port — le path n'est PAS inclus.
        }
    } catch (_: Exception) { u }
}

class HomeViewModel(app: Application) : AndroidViewModel(app) {

    private val db         = AppDatabase.getInstance(app)
    private val cacheDao   = db.contentCacheDao()
    internal val profileDao = db.profileDao()

    internal val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /**
     * Initialise le VM avec l'URL serveur.
     * Si un profil correspondant existe en Room → lit le cache local.
     * Sinon → charge depuis le réseau (fallback).
     *
     * La garde ci-dessous évite un double-chargement quand les données sont déjà prêtes.
     */
    fun initialize(serverUrl: String, username: String, password: String) {
        // Garde : ne re-charger que si l'état change réellement
        val current = _uiState.value
        // A matching server with no error and no load in progress returns early only when channels
        // are already in memory. An empty channel list falls through and reloads. A new server, a
        // running load or an error also resets and reloads.
        if (current.serverUrl == serverUrl && !current.isLoading && current.error == null
            && current.liveChannels.isEmpty()) {
            // Aucune chaîne en mémoire — on doit charger
        } else if (current.serverUrl == serverUrl && !current.isLoading && current.error == null) {
            // Données déjà en mémoire — ne rien faire, ne pas re-poster profileId=0
            return
        }

        // This replaces the whole state, dropping the previous lists and profileId. isLoading
        // stays false until the profile lookup picks a path.
        _uiState.value = HomeUiState(isLoading = false, serverUrl = serverUrl, username = username, password = password)
        viewModelScope.launch {
            val profile = findProfile(serverUrl, username)
            if (profile != null) {
                // MÊME profil IPTV → lecture cache local
                _uiState.value = _uiState.value.copy(profileId = profile.id)
                observeCache(profile.id, serverUrl, username, password)
            } else {
                // PAS de profil sauvegardé pour ce compte
                // On charge depuis le réseau directement avec profileId=0
                _uiState.value = _uiState.value.copy(isLoading = true)
                // A profileId of 0 marks an account with no saved profile. retry() sends any
                // profileId that is not above 0 down this network path.
                loadFromNetwork(serverUrl, username, password, 0L)
            }
        }
    }

    /**
     * Initialise le VM avec un profil connu et lit son cache local.
     */
    fun initializeWithProfile(profile: Profile) {
        val serverUrl = profile.serverUrl
        val username = profile.username
        val password = profile.password
        // There is no guard here, so every call resets the state. isLoading stays true until the
        // first cache emission arrives.
        _uiState.value = HomeUiState(
            isLoading = true,
            serverUrl = serverUrl,
            username = username,
            password = password,
            profileId = profile.id
        )
        // Observation du cache Room en arrière-plan
        viewModelScope.launch {
            observeCache(profile.id, serverUrl, username, password)
        }
    }


    fun selectSection(section: NavSection) {
        _uiState.value = _uiState.value.copy(activeSection = section)
    }

    fun retry() {
        val s = _uiState.value
        // A profileId above 0 points at a saved profile. If that profile is gone, the account
        // reloads from the network with profileId 0.
        if (s.profileId > 0L) {
            viewModelScope.launch {
                val p = profileDao.getProfileById(s.profileId)
                if (p != null) initializeWithProfile(p) else loadFromNetwork(s.serverUrl, s.username, s.password, 0L)
            }
        } else {
            loadFromNetwork(s.serverUrl, s.username, s.password, 0L)
        }
    }

    // ── Lecture cache local Room ──────────────────────────────────────────────

    private fun observeCache(profileId: Long, serverUrl: String, username: String, password: String) {
        viewModelScope.launch {
            // combine emits only after all four DAO flows have produced a first value, then again
            // whenever any of them changes.
            val rawFlow = combine(
                cacheDao.getChannels(profileId),
                cacheDao.getMovies(profileId),
                cacheDao.getSeries(profileId),
                cacheDao.getAllCategories(profileId)
            ) { ch, mv, sr, cats -> CachePayload(ch, mv, sr, cats) }
            
            // The 500 ms debounce folds a burst of cache writes into one emission, and also delays
            // the first emission by 500 ms. The first flowOn moves the DAO queries, combine and
            // debounce onto IO. The later flowOn runs the mapping (ProcessedCacheFlow, with the
            // parental filter) on Default.
            val processedFlow = rawFlow
                .debounce(500)
                .flowOn(Dispatchers.IO)
                .let { ProcessedCacheFlow(it, this@HomeViewModel, profileId, serverUrl, username, password) }
                .flowOn(Dispatchers.Default)

            // Collection lasts until viewModelScope is cancelled. Each emission overwrites every
            // list and clears the error.
            processedFlow.collect(ProcessedCacheStateCollector(this@HomeViewModel, profileId))
        }
    }

    // ── Chargement réseau (fallback) ──────────────────────────────────────────

    private fun loadFromNetwork(serverUrl: String, username: String, password: String, profileId: Long) =
        loadFromNetworkJob(serverUrl, username, password, this, profileId)

    /** Sélectionne l'item en vedette : série avec couverture et synopsis, sinon film avec affiche */
    internal fun pickFeatured(
        movies: List<Movie>,
        series: List<Series>,
        baseUrl: String,
        user: String,
        pass: String
    ): FeaturedItem? {
        // A series is preferred, but only one with both a non-blank cover and a non-blank plot.
        // Series items carry an empty stream URL.
        val featuredSeries = series.firstOrNull { !it.cover.isNullOrBlank() && !it.plot.isNullOrBlank() }
        if (featuredSeries != null) return FeaturedItem(
            featuredSeries.seriesId,
            featuredSeries.name,
            featuredSeries.cover,
            featuredSeries.plot ?: "",
            "series",
            ""
        )
        val featuredMovie = movies.firstOrNull { !it.streamIcon.isNullOrBlank() }
        if (featuredMovie != null) {
            // A null or blank extension falls back to mp4. For example, user "u", pass "p", id 42
            // and no extension give "$baseUrl/movie/u/p/42.mp4".
            val extension = featuredMovie.containerExtension?.takeIf { it.isNotBlank() } ?: "mp4"
            val streamUrl = "$baseUrl/movie/$user/$pass/${featuredMovie.streamId}.$extension"
            return FeaturedItem(featuredMovie.streamId, featuredMovie.name, featuredMovie.streamIcon, "Un film d'action passionnant à ne pas manquer sur NOVA PLAYER.", "movie", streamUrl)
        }
        return null
    }

    internal fun computeTop10(movies: List<Movie>): List<Movie> {
        return movies.asSequence().map { movie ->
            val score = try { if (movie.rating.isNullOrBlank()) 0.0 else movie.rating.toDouble() } catch(e: Exception) { 0.0 }
            Pair(movie, score)
        }.filter { it.second > 0 }
        .sortedByDescending { it.second }
        .take(10)
        .map { it.first }
        .toList()
    }

    // ── Helpers Room ──────────────────────────────────────────────────────────

    private suspend fun findProfile(serverUrl: String, username: String): Profile? {
        // This takes a single snapshot of the profiles flow. Server URLs are compared without
        // trailing slashes, so "srv/" matches "srv". Usernames must match exactly.
        return profileDao.getAllProfiles().first().find { p ->
            p.serverUrl.trimEnd('/') == serverUrl.trimEnd('/') && p.username == username
        }
    }

    internal fun toChannel(c: CachedChannel) = c.toChannel()
    internal fun toMovie(c: CachedMovie) = c.toMovie()
    internal fun toSeries(c: CachedSeries) = c.toSeries()

    private fun CachedChannel.toChannel() = Channel(
        streamId           = streamId,
        name               = name,
        streamIcon         = streamIcon,
        categoryId         = categoryId,
        rating             = rating,
        containerExtension = containerExtension,
        tvArchive          = tvArchive
    )

    private fun CachedMovie.toMovie() = Movie(
        streamId           = streamId,
        name               = name,
        streamIcon         = streamIcon,
        categoryId         = categoryId,
        rating             = rating,
        containerExtension = containerExtension,
        added              = added
    )

    private fun CachedSeries.toSeries() = Series(
        seriesId    = seriesId,
        name        = name,
        cover       = cover,
        categoryId  = categoryId,
        plot        = plot,
        rating      = rating,
        genre       = genre,
        lastModified = lastModified
    )

    /**
     * Raw Room rows from one combined emission.
     */
    data class CachePayload(
        val channels: List<CachedChannel>,
        val movies: List<CachedMovie>,
        val series: List<CachedSeries>,
        val categories: List<CachedCategory>
    )

    /**
     * Everything derived from one cache emission, built off the main thread and then copied into
     * the UI state in a single update.
     */
    data class ProcessedCache(
        val channels: List<Channel>,
        val movies: List<Movie>,
        val series: List<Series>,
        val movieCats: List<Category>,
        val seriesCats: List<Category>,
        val topMovies: List<Movie>,
        val liveCats: List<Category>,
        val recentMovies: List<Movie>,
        val recentSeries: List<Series>,
        val topChannels: List<Channel>,
        val featured: FeaturedItem?
    )
}
