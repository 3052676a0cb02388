/*
 * Shows the series detail screen. SeriesDetailScreen reads from the shared NavigationViewModel,
 * not from route arguments. Back pops the stack, and play opens the player route tagged "series".
 */
package com.ralvozo.iptvnovaplayertv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvozo.iptvnovaplayertv.ui.screens.SeriesDetailScreen
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel

internal class SeriesDetailComposable(
    private val navVm: NavigationViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        val onPlay = remember(navController) {
            { url: String, title: String ->
                navController.navigate(Screen.Player.createRoute(url, title, "series"))
                Unit
            }
        }
        SeriesDetailScreen(navVm, onBack, onPlay)
    }
}
