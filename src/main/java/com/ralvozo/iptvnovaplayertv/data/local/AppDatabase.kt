/*
 * Room database for profiles, watch progress, favorites and cached channels, movies, series and
 * categories. Callers get one shared instance through getInstance and reach the tables through the
 * four DAO accessors.
 */
package com.ralvozo.iptvnovaplayertv.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.ralvozo.iptvnovaplayertv.data.local.dao.ContentCacheDao
import com.ralvozo.iptvnovaplayertv.data.local.dao.FavoriteDao
import com.ralvozo.iptvnovaplayertv.data.local.dao.ProfileDao
import com.ralvozo.iptvnovaplayertv.data.local.dao.WatchProgressDao
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedCategory
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedChannel
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedMovie
import com.ralvozo.iptvnovaplayertv.data.local.entity.CachedSeries
import com.ralvozo.iptvnovaplayertv.data.local.entity.FavoriteItem
import com.ralvozo.iptvnovaplayertv.data.local.entity.Profile
import com.ralvozo.iptvnovaplayertv.data.local.entity.WatchProgress

/**
 * The builder registers no migrations and calls fallbackToDestructiveMigration, so raising this
 * version makes Room drop and rebuild every table on upgrade. Profiles, favorites and progress are
 * lost along with the cache.
 */
@Database(
    entities = [Profile::class, WatchProgress::class, FavoriteItem::class, CachedChannel::class, CachedMovie::class, CachedSeries::class, CachedCategory::class],
    version = 3,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun watchProgressDao(): WatchProgressDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun profileDao(): ProfileDao
    abstract fun contentCacheDao(): ContentCacheDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "nova_iptv.db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
