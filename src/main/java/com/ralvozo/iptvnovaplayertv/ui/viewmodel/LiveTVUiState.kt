/*
 * Holds the immutable snapshot that the live TV screen draws from. It combines load status,
 * channel lists, the current selection and favourites, per-category counts, programme data and the
 * playback credentials, and offers two helpers that derive values from them.
 */
package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import com.ralvozo.iptvnovaplayertv.data.model.Category
import com.ralvozo.iptvnovaplayertv.data.model.Channel
import com.ralvozo.iptvnovaplayertv.data.model.EpgProgram

data class LiveTVUiState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val categories: List<Category> = emptyList(),
    val allChannels: List<Channel> = emptyList(),
    val filteredChannels: List<Channel> = emptyList(),
    val selectedCategoryId: String = CAT_ALL,
    val selectedChannel: Channel? = null,
    val favoriteIds: Set<Int> = emptySet(),
    val searchQuery: String = "",
    val totalChannelsCount: Int = 0,
    val categoryCounts: Map<String, Int> = emptyMap(),

    // EPG
    val epgMap: Map<Int, List<EpgProgram>> = emptyMap(),

    // Player credentials
    val serverUrl: String = "",
    val username: String = "",
    val password: String = "",
    val profileId: Long = 0L,
) {
    /**
     * Uses the favourites set size for CAT_FAV and the stored total for CAT_ALL. For real ids it
     * looks up categoryCounts, and an unknown id counts as 0.
     */
    fun channelCount(categoryId: String): Int = when (categoryId) {
        CAT_ALL -> totalChannelsCount
        CAT_FAV -> favoriteIds.size
        else -> categoryCounts[categoryId] ?: 0
    }

    /**
     * Joins serverUrl, "live", username, password and the selected channel's streamId with slashes
     * and adds a .ts suffix, so streamId 42 ends in /42.ts. It returns an empty string when no
     * channel is selected.
     */
    fun streamUrl(): String = selectedChannel?.let {
        "$serverUrl/live/$username/$password/${it.streamId}.ts"
    } ?: ""
}
