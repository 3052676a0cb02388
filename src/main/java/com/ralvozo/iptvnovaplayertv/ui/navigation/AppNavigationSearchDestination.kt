/*
 * Renders the search screen and turns its callbacks into navigation on the shared controller.
 * Movie and series picks are stored in navVm before a detail route is pushed. Channel picks open
 * the player directly in live mode, and back pops the stack.
 */
package com.ralvozo.iptvnovaplayertv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvozo.iptvnovaplayertv.ui.screens.SearchScreen
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel

/** Search destination. Live item starts the live player. */
class AppNavigationSearchDestination(
    private val navVm         : NavigationViewModel,
    private val navController : NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The detail routes take no item argument, so setSelected* must run before navigate or the
        // detail screen would lack the chosen item.
        SearchScreen(
            navVm          = navVm,
            onMovieClick   = {
                navVm.setSelectedMovie(it)
                navController.navigate(Screen.MovieDetail.route)
            },
            onSeriesClick  = {
                navVm.setSelectedSeries(it)
                navController.navigate(Screen.SeriesDetail.route)
            },
            onChannelClick = { url, title ->
                navController.navigate(Screen.Player.createRoute(url, title, "live"))
            },
            onBack         = { navController.popBackStack() },
        )
    }
}
