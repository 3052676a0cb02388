package com.ralvozo.iptvnovaplayertv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvozo.iptvnovaplayertv.ui.screens.HomeScreen
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.ProfileViewModel

/** Home destination: restores the session from the route arguments and wires player, detail and browse navigation. */
class AppNavigationHomeDestination(
    private val navVm         : NavigationViewModel,
    private val navController : NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        // Bundle.getLong returns 0 for a missing key, so the navVm fallback applies only when the
        // entry has no arguments at all.
        val profileId = back.arguments?.getLong("profileId") ?: navVm.profileId
        // A missing string argument falls back to the session already held in navVm. Only present
        // values are decoded.
        val url       = back.arguments?.getString("serverUrl")
            ?.decode() ?: navVm.serverUrl
        val user      = back.arguments?.getString("username")
            ?.decode() ?: navVm.username
        val pass      = back.arguments?.getString("password")
            ?.decode() ?: navVm.password
        // Runs once per Home entry (not when Home recomposes while leaving after a logout, which
        // would bring the session back), so navVm holds the session HomeScreen receives.
        LaunchedEffect(profileId, url, user, pass) { navVm.setSession(profileId, url, user, pass) }

        // Scoped to this back stack entry, so it lives as long as Home is on the stack.
        val profileViewModel: ProfileViewModel = viewModel()
        HomeScreen(
            profileId      = profileId,
            serverUrl      = url,
            username       = user,
            password       = pass,
            // Live / VOD player nav
            onLivePlay      = { ch, ctx -> navController.navigate(Screen.Player.createRoute(ch, ctx,"live")) },
            onVodPlay       = { ep, ctx -> navController.navigate(Screen.Player.createRoute(ep, ctx,"movie")) },
            // Detail nav
            onMovieClick    = { movie  -> navVm.setSelectedMovie(movie);  navController.navigate(Screen.MovieDetail.route) },
            onSeriesClick   = { series -> navVm.setSelectedSeries(series); navController.navigate(Screen.SeriesDetail.route) },
            // Browse nav
            onMoviesBrowse  = { navController.navigate(Screen.MoviesBrowse.route)  },
            onSeriesBrowse  = { navController.navigate(Screen.SeriesBrowse.route)  },
            // Other
            onFavoritesNav  = { navController.navigate(Screen.Favorites.route) },
            onLogout        = { navVm.logout() },
            profileViewModel = profileViewModel
        )
    }
}
