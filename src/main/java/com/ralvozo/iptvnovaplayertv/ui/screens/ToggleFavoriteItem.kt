/*
 * Builds a favorite record from the shown content and flips its stored state through the
 * repository, then copies the returned state into isFav.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.runtime.MutableState
import com.ralvozo.iptvnovaplayertv.data.local.LocalRepository
import com.ralvozo.iptvnovaplayertv.data.local.entity.FavoriteItem
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel

@Suppress("FunctionName")
suspend fun toggleFavoriteItem(
    navVm: NavigationViewModel?,
    repo: LocalRepository,
    contentId: String,
    title: String,
    coverUrl: String,
    streamUrl: String,
    type: String,
    isFav: MutableState<Boolean>,
) {
    // Without a NavigationViewModel the record is filed under profile 0.
    val profileId = navVm?.profileId ?: 0L
    // For type "series" and contentId "42_7", itemId becomes "42"; a contentId with no underscore
    // stays whole.
    val favoriteItem = FavoriteItem(
        profileId = profileId,
        // A series is a favorite as "series_<seriesId>" and a live stream as a "channel", as the lists read them.
        itemId = if (type == "series") contentId.substringBeforeLast("_") else contentId,
        title = title,
        coverUrl = coverUrl,
        streamUrl = streamUrl,
        type = if (type == "live") "channel" else type
    )
    val newFavState = repo.toggleFavorite(favoriteItem)
    setFavorite(isFav, newFavState)
}
