/*
 * Room DAO for per-profile playback progress, keyed by profileId and a string id. upsert replaces
 * any earlier row for the same key, and the reads return the latest state. deleteOlderThan prunes
 * every profile at once.
 */
package com.ralvozo.iptvnovaplayertv.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralvozo.iptvnovaplayertv.data.local.entity.WatchProgress
import kotlinx.coroutines.flow.Flow

@Dao
interface WatchProgressDao {

    /**
     * At most 50 rows, most recently watched first.
     */
    @Query("SELECT * FROM watch_progress WHERE profileId = :profileId ORDER BY lastWatched DESC LIMIT 50")
    fun getRecentlyWatched(profileId: Long): Flow<List<WatchProgress>>

    /**
     * Null when this item has no saved progress for the profile.
     */
    @Query("SELECT * FROM watch_progress WHERE profileId = :profileId AND id = :id")
    suspend fun getProgress(profileId: Long, id: String): WatchProgress?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(progress: WatchProgress)

    /**
     * Removes one item's progress; a missing row is a no-op.
     */
    @Query("DELETE FROM watch_progress WHERE profileId = :profileId AND id = :id")
    suspend fun delete(profileId: Long, id: String)

    @Query("DELETE FROM watch_progress WHERE profileId = :profileId")
    suspend fun deleteAllForProfile(profileId: Long)

    /**
     * Ignores profileId and uses strict less-than: with cutoff 1000, a row at 999 is removed and
     * one at 1000 is kept.
     */
    @Query("DELETE FROM watch_progress WHERE lastWatched < :cutoffMs")
    suspend fun deleteOlderThan(cutoffMs: Long)
}
