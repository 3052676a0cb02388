/*
 * Shows several live channels at once. The channel list comes from a HomeViewModel initialized
 * here with navVm's server credentials, and its state feeds MultiViewScreen alongside those
 * credentials.
 */
package com.ralvozo.iptvnovaplayertv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry

import com.ralvozo.iptvnovaplayertv.ui.screens.MultiViewScreen
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.HomeViewModel
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel

/** MultiView of the live channels. */
internal class MultiViewComposable(
    private val navVm: NavigationViewModel,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // viewModel() returns the instance held by the current ViewModelStoreOwner, so
        // recomposition reuses it.
        val hVm: HomeViewModel = viewModel()
        // Keyed on server URL and username only, so a password change alone does not re-run
        // initialize.
        LaunchedEffect(navVm.serverUrl, navVm.username) { hVm.initialize(navVm.serverUrl, navVm.username, navVm.password) }
        // Recomposes the screen whenever uiState emits a new value.
        val hState by hVm.uiState.collectAsState()
        MultiViewScreen(
            channels = hState.liveChannels,
            serverUrl = navVm.serverUrl,
            username = navVm.username,
            password = navVm.password
        )
    }
}
