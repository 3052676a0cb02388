package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import com.ralvozo.iptvnovaplayertv.data.local.entity.FavoriteItem

/**
 * UI state for favorites screen.
 */
data class FavoriteUiState(
    val favorites: List<FavoriteItem> = emptyList(),
    val movies: List<FavoriteItem> = emptyList(),
    val series: List<FavoriteItem> = emptyList(),
    val channels: List<FavoriteItem> = emptyList(),
    val isLoading: Boolean = false,
    val profileId: Long = 0L,
)
