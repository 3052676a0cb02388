package com.ralvozo.iptvnovaplayertv.data.local.entity

/**
 * Serie cacheada localmente.
 */
data class CachedSeries(
    val profileId: Long,
    val seriesId: Int,
    val name: String = "",
    val cover: String = "",
    val plot: String = "",
    val genre: String = "",
    val rating: String = "",
    val categoryId: String = "",
    val lastModified: String? = null
)
