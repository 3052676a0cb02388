/*
 * Lazily builds one shared Media3 disk cache in the app cache folder, capped at 500 MiB with
 * least-recently-used eviction, and returns that same instance until release clears it.
 */
package com.ralvozo.iptvnovaplayertv.utils

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

@UnstableApi
object ExoPlayerCacheManager {
    private var cache: SimpleCache? = null

    fun getCache(context: Context): SimpleCache {
        if (cache == null) {
            // 500 * 1024 * 1024 = 524,288,000 bytes; the L suffix keeps the product in Long.
            val cacheSize: Long = 500L * 1024 * 1024
            val evictor = LeastRecentlyUsedCacheEvictor(cacheSize)
            val databaseProvider = StandaloneDatabaseProvider(context)
            cache = SimpleCache(File(context.cacheDir, "media3_cache"), evictor, databaseProvider)
        }
        return cache!!
    }

    fun release() {
        cache?.release()
        // Clearing the field lets the next getCache call build a fresh cache over the same folder.
        cache = null
    }
}
