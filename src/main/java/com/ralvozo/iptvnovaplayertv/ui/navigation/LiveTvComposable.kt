/*
 * Shows the live TV screen. It reads the profile id, server URL, username and password from the
 * back stack entry. Any value the entry lacks is taken from the NavigationViewModel instead. The
 * resolved values go back into the view model through setSession and then to LiveTVScreen. Back
 * pops the stack, and play opens the player route tagged "live".
 */
package com.ralvozo.iptvnovaplayertv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvozo.iptvnovaplayertv.ui.screens.LiveTVScreen
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel

internal class LiveTvComposable(
    private val navVm: NavigationViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(back: NavBackStackEntry) {
        // Each argument falls back on its own, so an entry that carries only some of them mixes
        // route values with view model values.
        val profileId = back.arguments?.getLong("profileId") ?: navVm.profileId
        val serverUrl = back.arguments?.getString("serverUrl")?.decode() ?: navVm.serverUrl
        val username  = back.arguments?.getString("username")?.decode()  ?: navVm.username
        val password  = back.arguments?.getString("password")?.decode()  ?: navVm.password

        navVm.setSession(profileId, serverUrl, username, password)

        // Returning Unit makes the lambda () -> Unit rather than returning popBackStack's Boolean.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        val onPlay = remember(navController) {
            { url: String, title: String ->
                navController.navigate(Screen.Player.createRoute(url, title, "live"))
                Unit
            }
        }

        LiveTVScreen(profileId, serverUrl, username, password, onBack, onPlay)
    }
}
