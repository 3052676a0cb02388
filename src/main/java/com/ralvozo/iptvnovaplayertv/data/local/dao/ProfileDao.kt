/*
 * Room DAO for profiles, offering an observable list, a snapshot list, lookup by id and full or
 * single-column updates. updateSyncTime and updateServerUrl change one column by id without
 * loading the row.
 */
package com.ralvozo.iptvnovaplayertv.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.ralvozo.iptvnovaplayertv.data.local.entity.Profile
import kotlinx.coroutines.flow.Flow

@Dao
interface ProfileDao {
    @Query("SELECT * FROM profiles ORDER BY name ASC")
    fun getAllProfiles(): Flow<List<Profile>>

    @Query("SELECT * FROM profiles ORDER BY name ASC")
    suspend fun getAllProfilesSuspend(): List<Profile>

    /**
     * Returns null when no profile has this id.
     */
    @Query("SELECT * FROM profiles WHERE id = :id")
    suspend fun getProfileById(id: Long): Profile?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(profile: Profile): Long

    /**
     * Matches on the primary key; a profile not in the table is left unwritten.
     */
    @Update
    suspend fun update(profile: Profile)

    @Query("DELETE FROM profiles WHERE id = :id")
    suspend fun delete(id: Long)

    /**
     * Only lastSyncAt changes; an unknown id affects no row.
     */
    @Query("UPDATE profiles SET lastSyncAt = :time WHERE id = :id")
    suspend fun updateSyncTime(id: Long, time: Long)

    /**
     * Only activeServerUrl changes, leaving the other columns as stored.
     */
    @Query("UPDATE profiles SET activeServerUrl = :url WHERE id = :id")
    suspend fun updateServerUrl(id: Long, url: String)
}
