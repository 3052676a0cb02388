/*
 * Shows the movie detail screen. It passes the shared NavigationViewModel straight to
 * MovieDetailScreen instead of reading route arguments, so the movie shown depends on what that
 * view model holds. Play opens the player route tagged "movie".
 */
package com.ralvozo.iptvnovaplayertv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvozo.iptvnovaplayertv.ui.screens.MovieDetailScreen
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel

internal class MovieDetailComposable(
    private val navVm: NavigationViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // The explicit Unit turns popBackStack's Boolean result into a () -> Unit callback.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        val onPlay = remember(navController) {
            { url: String, title: String ->
                navController.navigate(Screen.Player.createRoute(url, title, "movie"))
                Unit
            }
        }
        MovieDetailScreen(navVm, onBack, onPlay)
    }
}
