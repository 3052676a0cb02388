/*
 * Room entity that stores each profile's favorite items, keyed by profile and item id, with a
 * numeric id derived from the item id.
 */
package com.ralvozo.iptvnovaplayertv.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Each profile can hold a given item id only once, and the properties itemId and type are stored
 * in the columns "id" and "contentType".
 */
@Entity(tableName = "favorites", primaryKeys = ["profileId", "id"])
data class FavoriteItem(
    val profileId: Long,
    @ColumnInfo(name = "id") val itemId: String,
    val title: String,
    val coverUrl: String,
    val streamUrl: String,
    @ColumnInfo(name = "contentType") val type: String,
    val addedAt: Long = System.currentTimeMillis()
) {
    // Número tras el último "_" de itemId; 0 si no es numérico
    val numericId: Int get() = try { itemId.substringAfterLast("_").toInt() } catch (e: Exception) { 0 }
}
