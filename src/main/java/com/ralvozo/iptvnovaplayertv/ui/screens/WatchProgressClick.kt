/*
 * Handles a click on a watch-progress entry by opening the matching movie or series details,
 * rebuilt from its stored content id.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

import com.ralvozo.iptvnovaplayertv.data.local.entity.WatchProgress
import com.ralvozo.iptvnovaplayertv.data.model.Movie
import com.ralvozo.iptvnovaplayertv.data.model.Series

internal class WatchProgressClick(
    val wp: WatchProgress,
    val onMovieSelected: (Movie) -> Unit,
    val onSeriesSelected: (Series) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        if (wp.type == "movie") {
            // For contentId "movie_42" the id is 42, and an id that cannot be parsed becomes 0.
            onMovieSelected(Movie(wp.contentId.removePrefix("movie_").toIntOrNull() ?: 0, wp.title, wp.coverUrl))
        } else if (wp.type == "series" || wp.contentId.startsWith("series_")) {
            // Series entries may carry an episode suffix after the series id
            val sId: Int = wp.contentId.removePrefix("series_").substringBefore("_").toIntOrNull() ?: 0
            // For "series_5_12" sId is 5. Entries that match neither branch do nothing.
            onSeriesSelected(Series(sId, wp.title, wp.coverUrl))
        }
    }
}
