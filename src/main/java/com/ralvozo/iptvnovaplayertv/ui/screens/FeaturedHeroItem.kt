/*
 * Renders the home screen's featured hero from the current HomeUiState and builds its play and
 * details callbacks. Because invoke reads stateDelegate.value, the composable recomposes when the
 * state changes. Nothing is drawn while featuredItem is null. Any type other than "movie" is
 * handled as a series.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.ralvozo.iptvnovaplayertv.data.model.Movie
import com.ralvozo.iptvnovaplayertv.data.model.Series
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.FeaturedItem
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.HomeUiState

internal class FeaturedHeroItem(
    val stateDelegate: State<HomeUiState>,
    val onPlayMovie: (url: String, title: String) -> Unit,
    val serverUrl: String,
    val username: String,
    val password: String,
    val onSeriesSelected: (Series) -> Unit,
    val onMovieSelected: (Movie) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val item: FeaturedItem? = stateDelegate.value.featuredItem
        if (item != null) {
            // Movies play directly; series open their details
            val onPlay = remember(item, onPlayMovie, serverUrl, username, password, onSeriesSelected) {
                {
                    if (item.type == "movie") {
                        // For example, serverUrl S, username U, password P and id 12 give
                        // S/movie/U/P/12.mp4.
                        onPlayMovie("${serverUrl}/movie/${username}/${password}/${item.id}.mp4", item.title)
                    } else {
                        onSeriesSelected(Series(item.id, item.title, item.imageUrl))
                    }
                }
            }
            val onDetails = remember(item, onMovieSelected, onSeriesSelected) {
                {
                    if (item.type == "movie") {
                        onMovieSelected(Movie(item.id, item.title, item.imageUrl))
                    } else {
                        // Unlike the play path, the details path also passes the item description
                        // as the series plot.
                        onSeriesSelected(Series(item.id, item.title, item.imageUrl, plot = item.description))
                    }
                }
            }
            PremiumHero(item, onPlay, onDetails)
        }
    }
}
