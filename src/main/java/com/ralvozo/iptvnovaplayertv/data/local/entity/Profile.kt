package com.ralvozo.iptvnovaplayertv.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

// ─── Profile ───────────────────────────────────────────────────────────────
/**
 * Each profile represents one IPTV account (server credentials).
 */
@Entity(tableName = "profiles")
data class Profile(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "name") val displayName: String = "",
    @ColumnInfo(name = "activeServerUrl") val serverUrl: String = "",             // http(s)://host:port
    val username: String = "",
    val password: String = "",
    val avatarColor: String = AVATAR_COLORS.random(),  // hex color for avatar circle
    val lastSyncAt: Long = 0L,             // 0 = never synced
    val parentalPin: String = "",          // empty = no PIN set
    val isParentalLocked: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
) {
    /** First character of displayName, uppercased — used as avatar initial */
    val initial: String get() = displayName.takeIf { it.isNotBlank() }?.first()?.uppercase() ?: "?"

    /** Short server hint shown in UI (host without scheme/path) */
    val serverHint: String get() = runCatching {
        serverUrl
            .removePrefix("http://").removePrefix("https://")
            .substringBefore("/").substringBefore(":")
    }.getOrDefault(serverUrl)

    /**
     * Any positive timestamp counts as synced. The default 0 means never synced.
     */
    val isSynced: Boolean get() = lastSyncAt > 0L
}

// Palette for profile avatars
private val AVATAR_COLORS = listOf(
    "#E5153A", "#1565C0", "#2E7D32", "#6A1B9A",
    "#E65100", "#00695C", "#AD1457", "#0277BD",
)
