/*
 * Room DAO for a per-profile local cache of channels, movies, series and their categories. Every
 * query is scoped by profileId, so profiles never see each other's rows. Flow-returning queries
 * re-emit whenever their table changes, while the suspend variants (Once, search, paged, count)
 * return a single snapshot. Writes are bulk REPLACE inserts keyed on composite primary keys, and
 * deleteAllContent clears all four tables for a profile inside one transaction.
 */
package com.ralvozo.iptvnovaplayertv.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedCategory
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedChannel
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedMovie
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedSeries
import kotlinx.coroutines.flow.Flow

@Dao
interface ContentCacheDao {

    // ─── Channels ────────────────────────────────────────────────

    @Query("SELECT * FROM cached_channels WHERE profileId = :profileId ORDER BY name ASC")
    fun getChannels(profileId: Long): Flow<List<CachedChannel>>

    /**
     * Exact match on categoryId; an id with no channels emits an empty list rather than null.
     */
    @Query("SELECT * FROM cached_channels WHERE profileId = :profileId AND categoryId = :catId ORDER BY name ASC")
    fun getChannelsByCategory(profileId: Long, catId: String): Flow<List<CachedChannel>>

    /**
     * Substring match built by concatenating '%' around the query; an empty query matches every
     * channel, but only the first 50 by name come back.
     */
    @Query("SELECT * FROM cached_channels WHERE profileId = :profileId AND name LIKE '%' || :query || '%' ORDER BY name ASC LIMIT 50")
    suspend fun searchChannels(profileId: Long, query: String): List<CachedChannel>

    /**
     * Channels with equal watchCount have no fixed order between calls.
     */
    @Query("SELECT * FROM cached_channels WHERE profileId = :profileId ORDER BY watchCount DESC LIMIT :limit")
    suspend fun getMostWatchedChannels(profileId: Long, limit: Int): List<CachedChannel>

    /**
     * Updates only an existing row; if the streamId is not cached for this profile nothing changes
     * and no row is created.
     */
    @Query("UPDATE cached_channels SET watchCount = watchCount + 1 WHERE profileId = :profileId AND streamId = :streamId")
    suspend fun incrementWatchCount(profileId: Long, streamId: Int)

    /**
     * REPLACE deletes and re-inserts on a matching (profileId, streamId), so the incoming
     * watchCount (default 0) overwrites the accumulated one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChannels(channels: List<CachedChannel>)

    @Query("DELETE FROM cached_channels WHERE profileId = :profileId")
    suspend fun deleteChannels(profileId: Long)

    @Query("SELECT COUNT(*) FROM cached_channels WHERE profileId = :profileId")
    suspend fun countChannels(profileId: Long): Int

    /**
     * One CategoryCount per distinct categoryId; the COUNT(*) alias must stay "count" so Room maps
     * it to the data class field.
     */
    @Query("SELECT categoryId, COUNT(*) as count FROM cached_channels WHERE profileId = :profileId GROUP BY categoryId")
    suspend fun getCategoryCounts(profileId: Long): List<CategoryCount>

    /**
     * Same rows and order as getChannels, returned once instead of observed.
     */
    @Query("SELECT * FROM cached_channels WHERE profileId = :profileId ORDER BY name ASC")
    suspend fun getAllChannelsOnce(profileId: Long): List<CachedChannel>

    @Query("SELECT * FROM cached_channels WHERE profileId = :profileId AND categoryId = :catId ORDER BY name ASC")
    suspend fun getChannelsByCategoryOnce(profileId: Long, catId: String): List<CachedChannel>

    // ─── Movies ──────────────────────────────────────────────────

    @Query("SELECT * FROM cached_movies WHERE profileId = :profileId ORDER BY name ASC")
    fun getMovies(profileId: Long): Flow<List<CachedMovie>>

    /**
     * Name order here, unlike the paged variant, which sorts by addedAt.
     */
    @Query("SELECT * FROM cached_movies WHERE profileId = :profileId AND categoryId = :catId ORDER BY name ASC")
    fun getMoviesByCategory(profileId: Long, catId: String): Flow<List<CachedMovie>>

    /**
     * Same substring and 50-row rules as searchChannels.
     */
    @Query("SELECT * FROM cached_movies WHERE profileId = :profileId AND name LIKE '%' || :query || '%' ORDER BY name ASC LIMIT 50")
    suspend fun searchMovies(profileId: Long, query: String): List<CachedMovie>

    /**
     * Offset paging, newest first: with limit 20, offset 40 returns items 41–60. Movies with equal
     * addedAt have no fixed order, so they can shift across page boundaries.
     */
    @Query("SELECT * FROM cached_movies WHERE profileId = :profileId AND categoryId = :catId ORDER BY addedAt DESC LIMIT :limit OFFSET :offset")
    suspend fun getMoviesByCategoryPaged(profileId: Long, catId: String, limit: Int, offset: Int): List<CachedMovie>

    @Query("SELECT * FROM cached_movies WHERE profileId = :profileId AND categoryId = :catId ORDER BY name ASC")
    suspend fun getMoviesByCategoryOnce(profileId: Long, catId: String): List<CachedMovie>

    /**
     * Ignores category; takes the newest across the whole profile.
     */
    @Query("SELECT * FROM cached_movies WHERE profileId = :profileId ORDER BY addedAt DESC LIMIT :limit")
    suspend fun getRecentlyAddedMovies(profileId: Long, limit: Int): List<CachedMovie>

    /**
     * Replaces on the entity's primary key, so re-syncing the same movie overwrites it instead of
     * duplicating it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMovies(movies: List<CachedMovie>)

    @Query("DELETE FROM cached_movies WHERE profileId = :profileId")
    suspend fun deleteMovies(profileId: Long)

    @Query("SELECT COUNT(*) FROM cached_movies WHERE profileId = :profileId")
    suspend fun countMovies(profileId: Long): Int

    /**
     * Same grouping as getCategoryCounts, for movies.
     */
    @Query("SELECT categoryId, COUNT(*) as count FROM cached_movies WHERE profileId = :profileId GROUP BY categoryId")
    suspend fun getMovieCategoryCounts(profileId: Long): List<CategoryCount>

    // ─── Series ──────────────────────────────────────────────────

    @Query("SELECT * FROM cached_series WHERE profileId = :profileId ORDER BY name ASC")
    fun getSeries(profileId: Long): Flow<List<CachedSeries>>

    @Query("SELECT * FROM cached_series WHERE profileId = :profileId AND categoryId = :catId ORDER BY name ASC")
    fun getSeriesByCategory(profileId: Long, catId: String): Flow<List<CachedSeries>>

    /**
     * Same substring and 50-row rules as searchChannels.
     */
    @Query("SELECT * FROM cached_series WHERE profileId = :profileId AND name LIKE '%' || :query || '%' ORDER BY name ASC LIMIT 50")
    suspend fun searchSeries(profileId: Long, query: String): List<CachedSeries>

    /**
     * Same offset-paging rule as getMoviesByCategoryPaged: offset = page × limit.
     */
    @Query("SELECT * FROM cached_series WHERE profileId = :profileId AND categoryId = :catId ORDER BY addedAt DESC LIMIT :limit OFFSET :offset")
    suspend fun getSeriesByCategoryPaged(profileId: Long, catId: String, limit: Int, offset: Int): List<CachedSeries>

    @Query("SELECT * FROM cached_series WHERE profileId = :profileId AND categoryId = :catId ORDER BY name ASC")
    suspend fun getSeriesByCategoryOnce(profileId: Long, catId: String): List<CachedSeries>

    /**
     * Ignores category; newest series across the whole profile.
     */
    @Query("SELECT * FROM cached_series WHERE profileId = :profileId ORDER BY addedAt DESC LIMIT :limit")
    suspend fun getRecentlyAddedSeries(profileId: Long, limit: Int): List<CachedSeries>

    /**
     * Replaces on the entity's primary key, so a repeated series overwrites the earlier row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSeries(series: List<CachedSeries>)

    @Query("DELETE FROM cached_series WHERE profileId = :profileId")
    suspend fun deleteSeries(profileId: Long)

    @Query("SELECT COUNT(*) FROM cached_series WHERE profileId = :profileId")
    suspend fun countSeries(profileId: Long): Int

    /**
     * Same grouping as getCategoryCounts, for series.
     */
    @Query("SELECT categoryId, COUNT(*) as count FROM cached_series WHERE profileId = :profileId GROUP BY categoryId")
    suspend fun getSeriesCategoryCounts(profileId: Long): List<CategoryCount>

    // ─── Categories ──────────────────────────────────────────────

    @Query("SELECT * FROM cached_categories WHERE profileId = :profileId AND contentType = :type ORDER BY categoryName ASC")
    fun getCategories(profileId: Long, type: String): Flow<List<CachedCategory>>

    /**
     * Snapshot twin of getCategories with identical filter and order.
     */
    @Query("SELECT * FROM cached_categories WHERE profileId = :profileId AND contentType = :type ORDER BY categoryName ASC")
    suspend fun getCategoriesOnce(profileId: Long, type: String): List<CachedCategory>

    /**
     * Sorting by contentType first keeps each type's categories contiguous, alphabetical within
     * the type.
     */
    @Query("SELECT * FROM cached_categories WHERE profileId = :profileId ORDER BY contentType ASC, categoryName ASC")
    fun getAllCategories(profileId: Long): Flow<List<CachedCategory>>

    /**
     * The key includes contentType, so the same categoryId can exist once per content type.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCategories(categories: List<CachedCategory>)

    @Query("DELETE FROM cached_categories WHERE profileId = :profileId")
    suspend fun deleteCategories(profileId: Long)

    // ─── Global ──────────────────────────────────────────────────

    @Transaction
    suspend fun deleteAllContent(profileId: Long) {
        // Inside the transaction, either all four deletes commit or none do, and observers see a
        // single change.
        deleteChannels(profileId)
        deleteMovies(profileId)
        deleteSeries(profileId)
        deleteCategories(profileId)
    }
}
