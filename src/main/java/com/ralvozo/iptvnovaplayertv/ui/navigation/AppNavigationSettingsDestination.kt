/*
 * Shows the settings screen for the active profile and returns by popping the back stack.
 */
package com.ralvozo.iptvnovaplayertv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvozo.iptvnovaplayertv.ui.screens.SettingsScreen
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel

/** Settings destination. */
class AppNavigationSettingsDestination(
    private val navVm         : NavigationViewModel,
    private val navController : NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // profileId comes from navVm, which Home fills through setSession, not from this entry's
        // route arguments; sync start triggers no navigation here.
        SettingsScreen(
            profileId   = navVm.profileId,
            navVm       = navVm,
            onBack      = { navController.popBackStack() },
            onSyncStarted = { },
        )
    }
}
