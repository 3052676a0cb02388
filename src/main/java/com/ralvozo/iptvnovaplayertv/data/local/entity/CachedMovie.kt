package com.ralvozo.iptvnovaplayertv.data.local.entity

/**
 * Película cacheada localmente.
 */
data class CachedMovie(
    val profileId: Long,
    val streamId: Int,
    val name: String = "",
    val streamIcon: String = "",
    val rating: String = "",
    val categoryId: String = "",
    val containerExtension: String = "",
    val added: String? = null
)
