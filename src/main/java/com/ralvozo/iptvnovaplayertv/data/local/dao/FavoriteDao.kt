/*
 * Room DAO for per-profile favorites, keyed by profileId and a string id. The lists are observable
 * Flows, while membership checks, adds and removals are one-shot suspend calls.
 */
package com.ralvozo.iptvnovaplayertv.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralvozo.iptvnovaplayertv.data.local.entity.FavoriteItem
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {

    /**
     * Newest first, across all content types.
     */
    @Query("SELECT * FROM favorites WHERE profileId = :profileId ORDER BY addedAt DESC")
    fun getAllFavorites(profileId: Long): Flow<List<FavoriteItem>>

    /**
     * Filters by type and sorts by title, unlike getAllFavorites.
     */
    @Query("SELECT * FROM favorites WHERE profileId = :profileId AND contentType = :type ORDER BY title ASC")
    fun getFavoritesByType(profileId: Long, type: String): Flow<List<FavoriteItem>>

    /**
     * EXISTS yields 0 or 1, which Room maps to false or true.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE profileId = :profileId AND id = :id)")
    suspend fun isFavorite(profileId: Long, id: String): Boolean

    /**
     * REPLACE makes adding an existing favorite overwrite it rather than fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun add(item: FavoriteItem)

    /**
     * Removing an id that is not present deletes nothing.
     */
    @Query("DELETE FROM favorites WHERE profileId = :profileId AND id = :id")
    suspend fun remove(profileId: Long, id: String)

    @Query("DELETE FROM favorites WHERE profileId = :profileId")
    suspend fun deleteAllForProfile(profileId: Long)
}
