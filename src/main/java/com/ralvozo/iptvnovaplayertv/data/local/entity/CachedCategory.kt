/*
 * Cached category row; the three-part key lets one categoryId exist separately per profile and per
 * content type.
 */
package com.ralvozo.iptvnovaplayertv.data.local.entity

import androidx.room.Entity

@Entity(tableName = "cached_categories",
    primaryKeys = ["profileId", "categoryId", "contentType"])
data class CachedCategory(
    val profileId: Long,
    val categoryId: String,
    val categoryName: String,
    val contentType: String
)
