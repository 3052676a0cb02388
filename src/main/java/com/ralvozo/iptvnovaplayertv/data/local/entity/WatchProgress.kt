/*
 * Room row holding one profile's playback position for a content item, keyed by profile and
 * content id, with getters that derive a percentage, resumability and a clock-style position.
 */
package com.ralvozo.iptvnovaplayertv.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/** Watch progress of a single content item */
@Entity(tableName = "watch_progress", primaryKeys = ["profileId", "id"])
data class WatchProgress(
    val profileId: Long,
    @ColumnInfo(name = "id") val contentId: String,
    val title: String,
    val coverUrl: String,
    val streamUrl: String,
    val positionMs: Long,
    val durationMs: Long,
    val type: String,
    @ColumnInfo(name = "lastWatched") val lastWatchedAt: Long = System.currentTimeMillis(),
) {
    /**
     * Truncating integer math, so 1234 of 5000 ms gives 24; a zero or negative duration yields 0.
     */
    val progressPct: Int get() = if (durationMs > 0) ((positionMs * 100L / durationMs).toInt().coerceIn(0, 100)) else 0
    /**
     * Barely started (under 3%) or nearly finished (over 95%) items are not offered for resume.
     */
    val isResumable: Boolean get() = progressPct in 3..95
    val formattedPosition: String get() {
        val s = positionMs / 1000
        val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        // For example, 3725000 ms becomes "1:02:05"; under an hour only "MM:SS" is shown.
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%02d:%02d".format(m, sec)
    }
}
