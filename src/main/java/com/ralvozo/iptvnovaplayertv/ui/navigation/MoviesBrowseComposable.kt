/*
 * Renders the movie browsing destination as a function object matching Navigation Compose's
 * destination content signature. It passes navVm's profile and server credentials into
 * MoviesBrowseScreen. A chosen movie is stored in navVm, then the movie detail route opens, and
 * back pops the stack.
 */
package com.ralvozo.iptvnovaplayertv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ralvozo.iptvnovaplayertv.data.model.Movie
import com.ralvozo.iptvnovaplayertv.ui.screens.MoviesBrowseScreen
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel

/** Movies browsing. */
internal class MoviesBrowseComposable(
    private val navVm: NavigationViewModel,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val profileId = navVm.profileId
        MoviesBrowseScreen(
            profileId = profileId,
            serverUrl = navVm.serverUrl,
            username = navVm.username,
            password = navVm.password,
            onMovieSelected = remember(navVm, navController) {
                { movie: Movie ->
                    navVm.setSelectedMovie(movie)
                    // The selection is set first because the detail route carries no movie
                    // argument.
                    navController.navigate(Screen.MovieDetail.route)
                }
            },
            onBack = remember(navController) {
                { navController.popBackStack() }
            }
        )
    }
}
