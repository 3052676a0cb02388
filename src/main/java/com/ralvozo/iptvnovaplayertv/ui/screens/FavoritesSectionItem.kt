/*
 * Shows up to twenty favourites as a horizontal row inside a titled content section, with padding
 * and spacing multiplied by scale. The favourites list is read from a Compose State inside the
 * row's content, so a change to the list rebuilds the items. The content type for each item and
 * how it is drawn both come from favoritesContentType and favoritesItemContent. The server URL,
 * user name, password and the three callbacks are handed to favoritesItemContent unchanged.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp

import com.ralvozo.iptvnovaplayertv.data.local.entity.FavoriteItem
import com.ralvozo.iptvnovaplayertv.data.model.Movie
import com.ralvozo.iptvnovaplayertv.data.model.Series

internal class FavoritesSectionItem(
    private val scale: Float,
    private val favoritesDelegate: State<List<FavoriteItem>>,
    private val onPlayChannel: (String, String) -> Unit,
    private val serverUrl: String,
    private val username: String,
    private val password: String,
    private val onMovieSelected: (Movie) -> Unit,
    private val onSeriesSelected: (Series) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        ContentSection(
            title = "Tendances (Favoris)",
        ) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = (48 * scale).dp),
                horizontalArrangement = Arrangement.spacedBy((16 * scale).dp)
            ) {
                // The State is read here, inside the row's builder, and not in the constructor, so
                // each rebuild of the row sees the list as it is now.
                val favoritesState by favoritesDelegate
                // Caps the row at the first 20 entries in list order. A shorter list is shown
                // whole, and an empty list gives a row with no items.
                val favoritesToShow = favoritesState.take(20)
                // A null key makes the lazy row identify items by position, so reordering the
                // favourites does not move existing item state with its entry.
                items(
                    count = favoritesToShow.size,
                    key = null,
                    contentType = favoritesContentType(favoritesToShow),
                    itemContent = favoritesItemContent(
                        favoritesToShow = favoritesToShow,
                        onPlayChannel = onPlayChannel,
                        serverUrl = serverUrl,
                        username = username,
                        password = password,
                        onMovieSelected = onMovieSelected,
                        onSeriesSelected = onSeriesSelected,
                    ),
                )
            }
        }
    }
}
