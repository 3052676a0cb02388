/*
 * Manages IPTV profiles stored in AppDatabase and fills each profile's local cache from its
 * server. Creating or refreshing a profile leads into syncProfile. syncProfile fetches account
 * info, then the live, movie and series categories, then channels, movies and series. It writes
 * each content list through contentCacheDao in batches of 5000. Progress and failures are
 * published through syncState, a Compose state. The onDone callbacks passed in run only after a
 * sync succeeds.
 */
package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralvozo.iptvnovaplayertv.data.local.AppDatabase
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedCategory
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedChannel
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedMovie
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedSeries
import com.ralvozo.iptvnovaplayertv.data.local.entity.Profile
import com.ralvozo.iptvnovaplayertv.data.repository.IptvRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Largest number of rows handed to one insert call by insertInBatches.
 */
private const val BATCH_SIZE = 5000

class ProfileViewModel(app: Application) : AndroidViewModel(app) {

    private val db           = AppDatabase.getInstance(app)
    private val profileDao   = db.profileDao()
    private val cacheDao     = db.contentCacheDao()

    val profiles = profileDao.getAllProfiles()

    // ── État observable de la synchronisation ────────────────────────
    var syncState by mutableStateOf(SyncState())
        private set

    init {
        // Extrait le serveur propre pour les profils existants au démarrage
        viewModelScope.launch {
            val currentProfiles = profileDao.getAllProfilesSuspend()
            // Runs once per ViewModel. Each stored profile whose URL differs from its
            // extractServerUrl result is rewritten, so stored URLs match what createProfile saves.
            for (p in currentProfiles) {
                val cleanUrl = extractServerUrl(p.serverUrl)
                if (cleanUrl != p.serverUrl) {
                    profileDao.updateServerUrl(p.id, cleanUrl)
                }
            }
        }
    }

    /**
     * Normalizes the URL and falls back to the username when the display name is blank. It then
     * inserts the profile and syncs it with the id returned by insert, since syncProfile writes
     * every cache row under profile.id.
     */
    fun createProfile(
        displayName: String,
        serverUrl: String,
        username: String,
        password: String,
        onDone: (Long) -> Unit
    ) {
        viewModelScope.launch {
            val cleanUrl = extractServerUrl(serverUrl)
            val p = Profile(
                displayName = displayName.ifBlank { username },
                serverUrl = cleanUrl,
                username = username,
                password = password
            )
            val id = profileDao.insert(p)
            val created = p.copy(id = id)
            // Lance la sync initiale automatiquement
            syncProfile(created) { onDone(id) }
        }
    }

    /**
     * Deletes the profile's cached content, favorites and watch progress before syncing again. As
     * with createProfile, the optional onDone is only called when the sync succeeds.
     */
    fun refreshProfile(profile: Profile, onDone: (() -> Unit)? = null) {
        viewModelScope.launch {
            // Vide le cache puis re-synchronise
            cacheDao.deleteAllContent(profile.id)
            db.favoriteDao().deleteAllForProfile(profile.id)
            db.watchProgressDao().deleteAllForProfile(profile.id)
            syncProfile(profile) { onDone?.invoke() }
        }
    }

    /**
     * Removes the same per-profile data as refreshProfile, then the profile row itself.
     */
    fun deleteProfile(profile: Profile) {
        viewModelScope.launch {
            cacheDao.deleteAllContent(profile.id)
            db.favoriteDao().deleteAllForProfile(profile.id)
            db.watchProgressDao().deleteAllForProfile(profile.id)
            profileDao.delete(profile.id)
        }
    }

    fun updateProfile(profile: Profile) {
        // Writes the given profile as it is; its server URL is not passed through extractServerUrl
        // here.
        viewModelScope.launch { profileDao.update(profile) }
    }

    /**
     * This is the only place that sets isActive back to false after a failure, because the error
     * path leaves it true.
     */
    fun dismissSync() { syncState = SyncState(isActive = false) }

    // ── Synchronisation complète ──────────────────────────────────────
    private suspend fun syncProfile(profile: Profile, onDone: () -> Unit) {
        // The whole sync runs on Dispatchers.IO. Starting a sync replaces any previous syncState,
        // so counts and errors from an earlier run are cleared.
        withContext(Dispatchers.IO) {
            syncState = SyncState(isActive = true, profileId = profile.id, step = "Initialisation…")

            try {
                val repo = IptvRepository(
                    extractServerUrl(profile.serverUrl), 
                    profile.username, 
                    profile.password
                )

                // ── 0. Account Info (Expiry date) ──────────────────────────────────
                syncState = syncState.copy(step = "Vérification du compte…")
                // Account info is optional. A failure is only logged and the sync goes on, while
                // success fills expiryDate and accountStatus.
                val accountResult = repo.getAccountInfo()
                accountResult.onSuccess { userInfo ->
                    syncState = syncState.copy(
                        expiryDate    = userInfo.expiryDate,
                        accountStatus = userInfo.status
                    )
                }
                accountResult.onFailure { e ->
                    android.util.Log.w("Sync", "Account info fetch failed: ${e.message}")
                }

                // ── 1. Catégories ────────────────────────────────────────────────
                syncState = syncState.copy(step = "Catégories Live…")
                // From here on, getOrThrow turns a failed request into an exception for the catch
                // below, which stops the sync at that step. Rows inserted by earlier steps stay in
                // the cache.
                val liveCats = repo.getLiveCategories().getOrThrow()
                cacheDao.insertCategories(liveCats.map {
                    // Null ids and names become empty strings. The last argument tags the category
                    // type, as read back by MovieViewModel's "movie" lookup.
                    CachedCategory(profile.id, it.categoryId ?: "", it.categoryName ?: "", "live")
                })

                syncState = syncState.copy(step = "Catégories Films…")
                val movieCats = repo.getMovieCategories().getOrThrow()
                cacheDao.insertCategories(movieCats.map {
                    CachedCategory(profile.id, it.categoryId ?: "", it.categoryName ?: "", "movie")
                })

                syncState = syncState.copy(step = "Catégories Séries…")
                val seriesCats = repo.getSeriesCategories().getOrThrow()
                cacheDao.insertCategories(seriesCats.map {
                    CachedCategory(profile.id, it.categoryId ?: "", it.categoryName ?: "", "series")
                })

                // ── 2. Chaînes (Batches pour gros serveurs) ──────────────────────
                syncState = syncState.copy(step = "Téléchargement des chaînes…")
                val channels = repo.getLiveChannels().getOrThrow()
                // Each batch maps only its own sublist, so at most 5000 entities are built per
                // insert, and channelsCount follows the end index of the last stored batch.
                // Channels without a container get "ts", while movies below get an empty string.
                insertInBatches(channels.size, "chaînes") { batch, start, end ->
                    cacheDao.insertChannels(channels.subList(start, end).map {
                        CachedChannel(
                            profileId           = profile.id,
                            streamId            = it.streamId, 
                            name                = it.name ?: "", 
                            streamIcon          = it.streamIcon ?: "",
                            categoryId          = it.categoryId ?: "", 
                            rating              = it.rating ?: "",
                            containerExtension  = it.containerExtension ?: "ts", 
                            tvArchive           = it.tvArchive
                        )
                    })
                    syncState = syncState.copy(channelsCount = end)
                }

                // ── 3. Films ─────────────────────────────────────────────────────
                syncState = syncState.copy(step = "Téléchargement des films…")
                val movies = repo.getMovies().getOrThrow()
                insertInBatches(movies.size, "films") { _, start, end ->
                    cacheDao.insertMovies(movies.subList(start, end).map {
                        CachedMovie(
                            profileId          = profile.id,
                            streamId           = it.streamId, 
                            name               = it.name ?: "", 
                            streamIcon         = it.streamIcon ?: "",
                            rating             = it.rating ?: "",
                            categoryId         = it.categoryId ?: "", 
                            containerExtension = it.containerExtension ?: "",
                            added              = it.added
                        )
                    })
                    syncState = syncState.copy(moviesCount = end)
                }

                // ── 4. Séries ────────────────────────────────────────────────────
                syncState = syncState.copy(step = "Téléchargement des séries…")
                val series = repo.getSeries().getOrThrow()
                insertInBatches(series.size, "séries") { _, start, end ->
                    cacheDao.insertSeries(series.subList(start, end).map {
                        CachedSeries(
                            profileId  = profile.id,
                            seriesId   = it.seriesId, 
                            name       = it.name ?: "", 
                            cover      = it.cover ?: "",
                            plot       = it.plot ?: "", 
                            genre      = it.genre ?: "", 
                            rating     = it.rating ?: "",
                            categoryId = (it.categoryId ?: "").ifBlank { "" }, 
                            lastModified = it.lastModified
                        )
                    })
                    syncState = syncState.copy(seriesCount = end)
                }

                // The sync time is recorded only once all three content types are stored. done,
                // current and total then report the sum of channels, movies and series.
                profileDao.updateSyncTime(profile.id, System.currentTimeMillis())
                // isActive stays true so the completion message remains visible for the 1.5 s
                // delay before it is cleared.
                syncState = syncState.copy(
                    isActive   = true,
                    step       = "✓ Synchronisation terminée",
                    done       = true,
                    current    = channels.size + movies.size + series.size,
                    total      = channels.size + movies.size + series.size
                )

                kotlinx.coroutines.delay(1500)
                syncState = syncState.copy(isActive = false)
                // Runs after isActive is cleared, and switches back so the caller's callback runs
                // on the main thread.
                withContext(Dispatchers.Main) { onDone() }

            } catch (e: Exception) {
                // Any exception from the steps above, including getOrThrow failures, is logged and
                // shown with its message or a generic fallback. Counts reached so far stay in
                // syncState, and onDone is not called.
                android.util.Log.e("Sync", "Critical sync error", e)
                syncState = syncState.copy(
                    isActive      = true,
                    step          = "Échec de la synchronisation",
                    error         = e.message ?: "Erreur réseau ou serveur"
                )
            }
        }
    }

    /**
     * Walks [0, total) in slices of BATCH_SIZE, passing the batch index, start and exclusive end
     * to insert, then reports progress. For 12000 movies the slices are 0–5000, 5000–10000 and
     * 10000–12000, and the last step reads "Lot 3 — 12000 / 12000 films". A total of 0 inserts
     * nothing and leaves step unchanged.
     */
    private suspend fun insertInBatches(
        total: Int,
        label: String,
        insert: suspend (batch: Int, start: Int, end: Int) -> Unit
    ) {
        var start = 0
        var batchIdx = 0
        while (start < total) {
            // minOf keeps the last slice inside the list, so subList never goes past total.
            val end = minOf(start + BATCH_SIZE, total)
            insert(batchIdx, start, end)
            // Advancing by BATCH_SIZE instead of to end is enough, because only the last slice can
            // be short and it ends the loop.
            start += BATCH_SIZE
            batchIdx++
            syncState = syncState.copy(
                step       = "Lot ${batchIdx} — ${end} / $total $label",
                current    = end,
                total      = total
            )
        }
    }
}
