/*
 * Puts the four DAOs of the shared AppDatabase behind one class, grouped as watch progress,
 * favorites, profiles and cached catalog content. Almost every call is scoped by profileId, so
 * each profile's progress, favorites and cache are kept apart. Flow-returning methods pass on the
 * DAOs' streams, while suspend methods return one result. Catalog writes only add rows;
 * deleteProfileContent is the call here that clears a profile's cache. Apart from rules in
 * saveProgress and toggleFavorite, methods forward directly to a DAO.
 */
package com.ralvozo.iptvnovaplayertv.data.local

import android.content.Context
import com.ralvozo.iptvnovaplayertv.data.local.dao.CategoryCount
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedCategory
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedChannel
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedMovie
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedSeries
import com.ralvozo.iptvnovaplayertv.data.local.entity.FavoriteItem
import com.ralvozo.iptvnovaplayertv.data.local.entity.Profile
import com.ralvozo.iptvnovaplayertv.data.local.entity.WatchProgress
import kotlinx.coroutines.flow.Flow

/**
 * Facade único para todas las operaciones de BD local.
 */
class LocalRepository(context: Context) {

    /**
     * The DAOs are fetched once at construction. The database behind them is the process-wide
     * AppDatabase singleton, shared with any other caller of AppDatabase.getInstance.
     */
    private val db             = AppDatabase.getInstance(context)
    private val progressDao    = db.watchProgressDao()
    private val favoriteDao    = db.favoriteDao()
    private val profileDao     = db.profileDao()
    private val cacheDao       = db.contentCacheDao()

    // ── Watch Progress ─────────────────────────────────────────────

    fun recentlyWatched(profileId: Long): Flow<List<WatchProgress>> =
        progressDao.getRecentlyWatched(profileId)

    suspend fun getProgress(profileId: Long, contentId: String): WatchProgress? =
        progressDao.getProgress(profileId, contentId)

    /**
     * Only positions strictly above 5000 ms are written: 5000 is skipped and 5001 is saved. A
     * skipped call leaves any earlier row for that content unchanged rather than clearing it.
     */
    suspend fun saveProgress(progress: WatchProgress) {
        // No guardar si la posición no supera los 5 segundos
        if (progress.positionMs > 5_000) {
            progressDao.upsert(progress)
        }
    }

    suspend fun clearProgress(profileId: Long, contentId: String) =
        progressDao.delete(profileId, contentId)

    // ── Favoritos ─────────────────────────────────────────────────

    fun allFavorites(profileId: Long): Flow<List<FavoriteItem>> =
        favoriteDao.getAllFavorites(profileId)

    /**
     * The literal type strings "movie", "series" and "channel" must match the type stored in
     * FavoriteItem rows, or these filters return nothing.
     */
    fun movieFavorites(profileId: Long): Flow<List<FavoriteItem>> =
        favoriteDao.getFavoritesByType(profileId, "movie")

    fun seriesFavorites(profileId: Long): Flow<List<FavoriteItem>> =
        favoriteDao.getFavoritesByType(profileId, "series")

    fun channelFavorites(profileId: Long): Flow<List<FavoriteItem>> =
        favoriteDao.getFavoritesByType(profileId, "channel")

    suspend fun isFavorite(profileId: Long, itemId: String): Boolean =
        favoriteDao.isFavorite(profileId, itemId)

    suspend fun addFavorite(item: FavoriteItem) = favoriteDao.add(item)

    suspend fun removeFavorite(profileId: Long, itemId: String) =
        favoriteDao.remove(profileId, itemId)

    /** Toggle: si ya está en favoritos lo quita, si no lo agrega. */
    suspend fun toggleFavorite(item: FavoriteItem): Boolean =
        if (isFavorite(item.profileId, item.itemId)) {
            // Existence is checked by profileId and itemId only, so removal ignores the other
            // fields of item. The returned Boolean is the new state: false after removing, true
            // after adding.
            removeFavorite(item.profileId, item.itemId)
            false   // ya no es favorito
        } else {
            addFavorite(item)
            true    // ahora es favorito
        }

    // ── Perfiles ──────────────────────────────────────────────────

    fun getAllProfiles(): Flow<List<Profile>> = profileDao.getAllProfiles()

    suspend fun getProfileById(id: Long): Profile? = profileDao.getProfileById(id)

    /**
     * Returns the Long produced by the DAO insert unchanged.
     */
    suspend fun insertProfile(p: Profile): Long = profileDao.insert(p)

    suspend fun updateProfile(p: Profile) = profileDao.update(p)

    suspend fun deleteProfile(id: Long) = profileDao.delete(id)

    /**
     * The timestamp is wall-clock milliseconds taken at call time, not a value supplied by the
     * caller.
     */
    suspend fun updateProfileSyncTime(id: Long) =
        profileDao.updateSyncTime(id, System.currentTimeMillis())

    // ── Contenido cacheado ────────────────────────────────────────

    // Inserción en batch (sin limpiar)
    suspend fun insertChannelsBatch(channels: List<CachedChannel>) = cacheDao.insertChannels(channels)
    /**
     * Like insertChannelsBatch, these batch inserts never delete existing rows first. Refreshing a
     * profile's catalog without calling deleteProfileContent leaves older rows in place.
     */
    suspend fun insertMoviesBatch(movies: List<CachedMovie>) = cacheDao.insertMovies(movies)
    suspend fun insertSeriesBatch(series: List<CachedSeries>) = cacheDao.insertSeries(series)
    suspend fun insertCategories(categories: List<CachedCategory>) = cacheDao.insertCategories(categories)

    /**
     * The Flow variants are for observers, and the Once variants return a single snapshot for use
     * inside coroutines.
     */
    fun getChannels(profileId: Long): Flow<List<CachedChannel>> = cacheDao.getChannels(profileId)
    fun getChannelsByCategory(profileId: Long, catId: String): Flow<List<CachedChannel>> =
        cacheDao.getChannelsByCategory(profileId, catId)
    suspend fun getChannelsByCategoryOnce(profileId: Long, catId: String): List<CachedChannel> =
        cacheDao.getChannelsByCategoryOnce(profileId, catId)
    suspend fun getAllChannelsOnce(profileId: Long): List<CachedChannel> =
        cacheDao.getAllChannelsOnce(profileId)

    fun getMovies(profileId: Long): Flow<List<CachedMovie>> = cacheDao.getMovies(profileId)
    fun getMoviesByCategory(profileId: Long, catId: String): Flow<List<CachedMovie>> =
        cacheDao.getMoviesByCategory(profileId, catId)

    fun getSeries(profileId: Long): Flow<List<CachedSeries>> = cacheDao.getSeries(profileId)
    fun getSeriesByCategory(profileId: Long, catId: String): Flow<List<CachedSeries>> =
        cacheDao.getSeriesByCategory(profileId, catId)

    fun getCategories(profileId: Long, type: String): Flow<List<CachedCategory>> =
        cacheDao.getCategories(profileId, type)
    suspend fun getCategoriesOnce(profileId: Long, type: String): List<CachedCategory> =
        cacheDao.getCategoriesOnce(profileId, type)

    /**
     * countChannels, countMovies and countSeries are separate per-type totals for one profile. The
     * CategoryCount lists give the per-category breakdown.
     */
    suspend fun countChannels(profileId: Long): Int = cacheDao.countChannels(profileId)

    // ── Conteos por categoría ─────────────────────────────────────────
    suspend fun getCategoryCounts(profileId: Long): List<CategoryCount> =
        cacheDao.getCategoryCounts(profileId)
    suspend fun getMovieCategoryCounts(profileId: Long): List<CategoryCount> =
        cacheDao.getMovieCategoryCounts(profileId)
    suspend fun getSeriesCategoryCounts(profileId: Long): List<CategoryCount> =
        cacheDao.getSeriesCategoryCounts(profileId)
    suspend fun countMovies(profileId: Long): Int =
        cacheDao.countMovies(profileId)
    suspend fun countSeries(profileId: Long): Int =
        cacheDao.countSeries(profileId)

    // ── Paginación de contenido por categoría ────────────────────────
    suspend fun getMoviesByCategoryOnce(profileId: Long, catId: String): List<CachedMovie> =
        cacheDao.getMoviesByCategoryOnce(profileId, catId)
    /**
     * limit and offset go to the DAO unchanged. For example, page 3 with 50 items per page means
     * limit 50 and offset 100.
     */
    suspend fun getMoviesByCategoryPaged(profileId: Long, catId: String, limit: Int, offset: Int): List<CachedMovie> =
        cacheDao.getMoviesByCategoryPaged(profileId, catId, limit, offset)

    suspend fun getSeriesByCategoryOnce(profileId: Long, catId: String): List<CachedSeries> =
        cacheDao.getSeriesByCategoryOnce(profileId, catId)
    suspend fun getSeriesByCategoryPaged(profileId: Long, catId: String, limit: Int, offset: Int): List<CachedSeries> =
        cacheDao.getSeriesByCategoryPaged(profileId, catId, limit, offset)

    // ── Recién agregado ───────────────────────────────────────────────
    suspend fun getRecentlyAddedMovies(profileId: Long, limit: Int = 20): List<CachedMovie> =
        cacheDao.getRecentlyAddedMovies(profileId, limit)
    /**
     * The default limit of 20 matches getRecentlyAddedMovies and getMostWatchedChannels.
     */
    suspend fun getRecentlyAddedSeries(profileId: Long, limit: Int = 20): List<CachedSeries> =
        cacheDao.getRecentlyAddedSeries(profileId, limit)

    // ── Historial de canales / El más visto ───────────────────────────
    suspend fun incrementChannelWatchCount(profileId: Long, streamId: Int) =
        cacheDao.incrementWatchCount(profileId, streamId)
    /**
     * Channels are identified here by streamId within a profile, not by any other key.
     */
    suspend fun getMostWatchedChannels(profileId: Long, limit: Int = 20): List<CachedChannel> =
        cacheDao.getMostWatchedChannels(profileId, limit)

    // ── Búsqueda en BD local ──────────────────────────────────────────
    suspend fun searchMovies(profileId: Long, query: String): List<CachedMovie> =
        cacheDao.searchMovies(profileId, query)
    /**
     * The query string is forwarded as given, with no trimming or case change at this level.
     */
    suspend fun searchSeries(profileId: Long, query: String): List<CachedSeries> =
        cacheDao.searchSeries(profileId, query)
    suspend fun searchChannels(profileId: Long, query: String): List<CachedChannel> =
        cacheDao.searchChannels(profileId, query)

    /**
     * Only cacheDao is touched, so favorites, watch progress and the profile row are not deleted
     * by this call.
     */
    suspend fun deleteProfileContent(profileId: Long) = cacheDao.deleteAllContent(profileId)

    companion object {
        @Volatile private var INSTANCE: LocalRepository? = null
        // The first caller's context builds the singleton, and later contexts are ignored. The
        // constructor stays public, so other instances can exist, but they all use the same
        // AppDatabase.
        fun getInstance(context: Context): LocalRepository =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: LocalRepository(context).also { INSTANCE = it }
            }
    }
}
