package com.ralvozo.iptvnovaplayertv.data.local.entity

/**
 * Favorite for one profile; addedAt defaults to current epoch milliseconds at construction.
 */
data class FavoriteItem(
    val profileId: Long,
    val itemId: String,
    val title: String,
    val coverUrl: String,
    val streamUrl: String,
    val type: String,
    val addedAt: Long = System.currentTimeMillis()
) {
    // Número tras el último "_" de itemId; 0 si no es numérico
    val numericId: Int get() = try { itemId.substringAfterLast("_").toInt() } catch (e: Exception) { 0 }
}
