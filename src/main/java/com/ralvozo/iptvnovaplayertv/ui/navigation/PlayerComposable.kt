/*
 * Shows the player screen using its route arguments. The stream URL and title pass through
 * decode(), and the type is read as given. A missing URL or title becomes an empty string, and a
 * missing type becomes "live". PlayerScreen always gets a back action, plus a second one only for
 * series.
 */
package com.ralvozo.iptvnovaplayertv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvozo.iptvnovaplayertv.ui.screens.PlayerScreen
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel

internal class PlayerComposable(
    private val navController: NavHostController,
    private val navVm: NavigationViewModel
) {
    @Composable
    operator fun AnimatedContentScope.invoke(back: NavBackStackEntry) {
        val streamUrl = back.arguments?.getString("streamUrl")?.decode() ?: ""
        val title     = back.arguments?.getString("title")?.decode()     ?: ""
        val type      = back.arguments?.getString("type") ?: "live"

        // For example, type "movie" gives seriesBack = null, while type "series" gives a lambda
        // that pops the stack, just like onBack.
        val seriesBack: (() -> Unit)? = if (type == "series") {
            remember(navController) { { navController.popBackStack(); Unit } }
        } else null

        val onBack = remember(navController) { { navController.popBackStack(); Unit } }

        PlayerScreen(streamUrl, title, type, onBack, navVm, seriesBack)
    }
}
