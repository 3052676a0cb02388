/*
 * Renders the favorites destination as a function object matching the content signature of a
 * Navigation Compose destination. It wires FavoritesScreen's callbacks to navigation: a movie or
 * series pick is stored in navVm and then opens its detail route, and a channel pick opens the
 * player route with the URL, title and "live".
 */
package com.ralvozo.iptvnovaplayertv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ralvozo.iptvnovaplayertv.data.model.Movie
import com.ralvozo.iptvnovaplayertv.data.model.Series
import com.ralvozo.iptvnovaplayertv.ui.screens.FavoritesScreen
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel

/** Favorites — user's saved items. */
internal class FavoritesComposable(
    private val navVm: NavigationViewModel,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        FavoritesScreen(
            navVm = navVm,
            onMovieSelected = remember(navVm, navController) {
                { movie: Movie ->
                    navVm.setSelectedMovie(movie)
                    // The detail route carries no movie argument, so the selection must be stored
                    // in navVm before navigating.
                    navController.navigate(Screen.MovieDetail.route)
                }
            },
            onSeriesSelected = remember(navVm, navController) {
                { series: Series ->
                    navVm.setSelectedSeries(series)
                    navController.navigate(Screen.SeriesDetail.route)
                }
            },
            onPlayChannel = remember(navController) {
                { url: String, title: String ->
                    navController.navigate(Screen.Player.createRoute(url, title, "live"))
                }
            }
        )
    }
}
