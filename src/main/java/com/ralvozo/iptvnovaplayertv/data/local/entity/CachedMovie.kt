package com.ralvozo.iptvnovaplayertv.data.local.entity

import androidx.room.Entity

/**
 * Película cacheada localmente.
 */
@Entity(tableName = "cached_movies", primaryKeys = ["profileId", "streamId"])
data class CachedMovie(
    val profileId: Long,
    val streamId: Int,
    val name: String = "",
    val streamIcon: String = "",
    val rating: String = "",
    val categoryId: String = "",
    val containerExtension: String = "",
    val added: String? = null,
    val addedAt: Long = System.currentTimeMillis()
)
