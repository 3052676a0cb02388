package com.ralvozo.iptvnovaplayertv.ui.viewmodel

import com.ralvozo.iptvnovaplayertv.data.model.Category
import com.ralvozo.iptvnovaplayertv.data.model.Channel
import com.ralvozo.iptvnovaplayertv.data.model.Movie
import com.ralvozo.iptvnovaplayertv.data.model.Series

/** État de l'accueil : cache Room du profil (isFromCache) ou chargement réseau (profileId 0). */
data class HomeUiState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val serverUrl: String = "",
    val username: String = "",
    val password: String = "",
    val profileId: Long = 0L,
    val isFromCache: Boolean = false,
    val activeSection: NavSection = NavSection.HOME,
    val liveChannels: List<Channel> = emptyList(),
    val movies: List<Movie> = emptyList(),
    val series: List<Series> = emptyList(),
    val liveCategories: List<Category> = emptyList(),
    val movieCategories: List<Category> = emptyList(),
    val seriesCategories: List<Category> = emptyList(),
    val topMovies: List<Movie> = emptyList(),
    val recentMovies: List<Movie> = emptyList(),
    val recentSeries: List<Series> = emptyList(),
    val topChannels: List<Channel> = emptyList(),
    val featuredItem: FeaturedItem? = null,
)
