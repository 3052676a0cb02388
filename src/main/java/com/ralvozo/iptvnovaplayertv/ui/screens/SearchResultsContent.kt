/*
 * Draws grouped search results for live channels, films and series. Each group appears only when
 * it has matches, and it shows one tappable row per match. Every row's click handler first acts on
 * its item and then calls onClear. When q has at least two characters and hasResults is false, a
 * message quoting query is shown.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvozo.iptvnovaplayertv.data.model.Channel
import com.ralvozo.iptvnovaplayertv.data.model.Movie
import com.ralvozo.iptvnovaplayertv.data.model.Series

internal class SearchResultsContent(
    val scale: Float,
    val matchChannels: List<Channel>,
    val matchMovies: List<Movie>,
    val matchSeries: List<Series>,
    val q: String,
    val hasResults: Boolean,
    val query: String,
    val onPlayChannel: (url: String, title: String) -> Unit,
    val serverUrl: String,
    val username: String,
    val password: String,
    val onClear: () -> Unit,
    val onMovieSelected: (Movie) -> Unit,
    val onSeriesSelected: (Series) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // All padding and font sizes are multiplied by scale, so at scale 1.5 this vertical
        // padding is 9 dp.
        Column(modifier = Modifier.padding(vertical = (6 * scale).dp)) {
            if (matchChannels.isNotEmpty()) {
                SearchGroupHeader("📡 Live TV")
                // Because remember is called inside the loop, its slots are positional. Each
                // channel's click lambda stays cached until one of its captured values changes.
                matchChannels.forEach { channel ->
                    val onClick = remember(onPlayChannel, serverUrl, username, password, channel, onClear) {
                        {
                            // For example, serverUrl S, username U, password P and stream id 7
                            // give S/live/U/P/7.ts.
                            onPlayChannel("${serverUrl}/live/${username}/${password}/${channel.streamId}.ts", channel.name)
                            // onClear runs only after the channel has been passed to
                            // onPlayChannel.
                            onClear()
                        }
                    }
                    SearchResultRow(channel.streamIcon, channel.name, "LIVE", onClick)
                }
            }
            if (matchMovies.isNotEmpty()) {
                SearchGroupHeader("🎬 Films")
                matchMovies.forEach { movie ->
                    val onClick = remember(onMovieSelected, movie, onClear) {
                        {
                            onMovieSelected(movie)
                            onClear()
                        }
                    }
                    SearchResultRow(movie.streamIcon, movie.name, "FILM", onClick)
                }
            }
            if (matchSeries.isNotEmpty()) {
                SearchGroupHeader("🎭 Séries")
                matchSeries.forEach { series ->
                    val onClick = remember(onSeriesSelected, series, onClear) {
                        {
                            onSeriesSelected(series)
                            onClear()
                        }
                    }
                    SearchResultRow(series.cover, series.name, "SÉRIE", onClick)
                }
            }
            // A one-character q shows no message even when there are no matches. hasResults is
            // passed in rather than computed from the three lists here.
            if (q.length >= 2 && !hasResults) {
                Text(text = "Aucun résultat pour « $query »", color = OrbGray, fontSize = (12 * scale).sp, modifier = Modifier.padding(horizontal = (16 * scale).dp, vertical = (10 * scale).dp))
            }
        }
    }
}
