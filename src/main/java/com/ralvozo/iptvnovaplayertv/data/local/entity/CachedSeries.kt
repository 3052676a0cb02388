package com.ralvozo.iptvnovaplayertv.data.local.entity

import androidx.room.Entity

/**
 * Serie cacheada localmente.
 */
@Entity(tableName = "cached_series", primaryKeys = ["profileId", "seriesId"])
data class CachedSeries(
    val profileId: Long,
    val seriesId: Int,
    val name: String = "",
    val cover: String = "",
    val plot: String = "",
    val genre: String = "",
    val rating: String = "",
    val categoryId: String = "",
    val lastModified: String? = null,
    val addedAt: Long = System.currentTimeMillis()
)
