/*
 * Cached live channel, one row per (profileId, streamId); watchCount feeds the most-watched query
 * and incrementWatchCount.
 */
package com.ralvozo.iptvnovaplayertv.data.local.entity

import androidx.room.Entity

@Entity(tableName = "cached_channels",
    primaryKeys = ["profileId", "streamId"])
data class CachedChannel(
    val profileId: Long,
    val streamId: Int,
    val name: String = "",
    val streamIcon: String = "",
    val categoryId: String = "",
    val rating: String = "",
    val containerExtension: String = "ts",
    val tvArchive: Int = 0,
    val watchCount: Int = 0
)
