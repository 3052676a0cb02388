/*
 * Shows the login screen and turns a successful login into navigation to Home. The onLogin lambda
 * first stores the session in the NavigationViewModel. It then navigates to a Home route built
 * from the same four values and pops Login inclusively. Error messages are accepted and ignored.
 */
package com.ralvozo.iptvnovaplayertv.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvozo.iptvnovaplayertv.ui.screens.LoginScreen
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel

internal class LoginComposable(
    private val navVm: NavigationViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {

        // This is keyed on both navVm and navController, so a new lambda is built only when one of
        // them changes.
        val onLogin = remember(navVm, navController) {
            { profileId: Long, serverUrl: String, username: String, password: String ->
                navVm.setSession(profileId, serverUrl, username, password)
                navController.navigate(
                    Screen.Home.createRoute(profileId, serverUrl, username, password)
                ) {
                    // Remove login from the back stack so Back won't return to it
                    popUpTo(Screen.Login.route) { inclusive = true }
                }
            }
        }

        // The remembered no-op keeps the same error callback instance across recompositions.
        val onError = remember {
            { _: String -> }
        }

        LoginScreen(onLogin, onError)
    }
}
