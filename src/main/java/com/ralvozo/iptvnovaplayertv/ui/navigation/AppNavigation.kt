/*
 * Builds the app's root screen: a NavHost that maps each route to its destination, with a top
 * navigation bar drawn over it on browse and detail routes. The current route, read from the back
 * stack, decides whether the bar shows, whether content is padded below it, and which bar item is
 * highlighted. A launched effect keyed on the profile id and route moves the user between login
 * and home. Session values held in NavigationViewModel (profile id, server URL, username,
 * password) are copied into the home and live TV routes whenever those are opened.
 */
package com.ralvozo.iptvnovaplayertv.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.ralvozo.iptvnovaplayertv.ui.theme.LocalUIScale
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavSection
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.ProfileViewModel

// Palette
private val OrbBg = Color(0xFF08080C)
private val OrbSide = Color(0xFF0F0F1A)
private val OrbAccent = Color(0xFF2252F3)
private val OrbWhite = Color.White
private val OrbTextDim = Color(0xFF70707F)
private val OrbRed = Color(0xFFE5153A)

/**
 * Checked with `in`, which means whole-route equality, not prefix matching; an empty route (before
 * the graph has a destination) is not in this list.
 */
private val FULLSCREEN_PREFIXES = listOf("login", "player")

@Composable
fun AppNavigation(navVm: NavigationViewModel = viewModel()) {
    val scale = LocalUIScale.current
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Empty until the NavHost has placed its first destination. The route here is the registered
    // route pattern, so every prefix check below compares against patterns, not filled-in argument
    // values.
    val currentRoute = backStackEntry?.destination?.route ?: ""

    // Routes that begin with one of these show the top bar. Login, player, search, settings and
    // multiview are absent, so the bar is hidden there, even though search and multiview have
    // their own bar items.
    val NAV_BAR_PREFIXES = listOf(
        "home", "livetv", "moviesbrowse",
        "seriesbrowse", "favorites",
        "moviedetail", "seriesdetail"
    )
    
    // For example, a route starting with "seriesdetail" shows the bar, while one starting with
    // "search" hides it.
    val showTopNav = NAV_BAR_PREFIXES.any { currentRoute.startsWith(it) }
    
    // Screens that are full-bleed (no top padding)
    val isFullBleed = currentRoute.startsWith(Screen.Home.route) || 
                      currentRoute.startsWith(Screen.MovieDetail.route) || 
                      currentRoute.startsWith(Screen.SeriesDetail.route)

    // Keyed on profileId and currentRoute, so a session restored at start (profileId from the
    // preferences) is seen once the login route exists (currentRoute is empty at first).
    LaunchedEffect(navVm.profileId, currentRoute) {
        // A stored session found while on login jumps to home, and login is popped inclusively so
        // Back does not return to it.
        if (navVm.profileId > 0 && currentRoute == Screen.Login.route) {
            navController.navigate(Screen.Home.createRoute(navVm.profileId, navVm.serverUrl, navVm.username, navVm.password)) {
                popUpTo(Screen.Login.route) { inclusive = true }
            }
        } else if (navVm.profileId == 0L && currentRoute !in FULLSCREEN_PREFIXES) {
            navController.navigate(Screen.Login.route) {
                popUpTo(0) { inclusive = true }
            }
        }
    }

    val profileVm: ProfileViewModel = viewModel()
    val profiles by profileVm.profiles.collectAsState(initial = emptyList())
    // Null until the profiles flow emits a list containing this id; the bar then falls back to the
    // "Profile" label.
    val currentProfile = profiles.firstOrNull { it.id == navVm.profileId }

    // The bar is declared after the NavHost inside this Box, so it is drawn on top of the screen
    // content.
    Box(Modifier.fillMaxSize().background(OrbBg), contentAlignment = Alignment.TopStart) {

        // The 80.dp times scale top padding matches the bar height set in DisneyTopNavBar, so
        // padded screens start just below the bar. For example, at a scale of 1.5 both are 120dp.
        NavHost(
            navController = navController,
            startDestination = Screen.Login.route,
            // No top padding for full-bleed screens
            modifier = Modifier
                .fillMaxSize()
                .padding(top = if (showTopNav && !isFullBleed) (80.dp * scale) else 0.dp)
        ) {
            composable(Screen.Login.route) {
                with(LoginComposable(navVm, navController)) { invoke(it) }
            }

            // Declaring these arguments lets Navigation parse them from the route built by
            // Screen.Home.createRoute, with profileId read as a Long. The live TV destination
            // below declares the same four.
            composable(
                Screen.Home.route,
                arguments = listOf(
                    navArgument("profileId") { type = NavType.LongType },
                    navArgument("serverUrl") { type = NavType.StringType },
                    navArgument("username") { type = NavType.StringType },
                    navArgument("password") { type = NavType.StringType }
                )
            ) {
                AppNavigationHomeDestination(navVm, navController)(this, it)
            }

            composable(
                Screen.LiveTV.route,
                arguments = listOf(
                    navArgument("profileId") { type = NavType.LongType },
                    navArgument("serverUrl") { type = NavType.StringType },
                    navArgument("username") { type = NavType.StringType },
                    navArgument("password") { type = NavType.StringType }
                )
            ) {
                with(LiveTvComposable(navVm, navController)) { invoke(it) }
            }

            // The detail destinations declare no argument types, so any placeholders in their
            // routes are read as strings by default.
            composable(Screen.MovieDetail.route) {
                with(MovieDetailComposable(navVm, navController)) { invoke(it) }
            }

            composable(Screen.SeriesDetail.route) {
                with(SeriesDetailComposable(navVm, navController)) { invoke(it) }
            }

            // Player arguments are all strings. Player is one of FULLSCREEN_PREFIXES, which keeps
            // the logout redirect from firing on this exact route.
            composable(
                Screen.Player.route,
                arguments = listOf(
                    navArgument("streamUrl") { type = NavType.StringType },
                    navArgument("title") { type = NavType.StringType },
                    navArgument("type") { type = NavType.StringType }
                )
            ) {
                with(PlayerComposable(navController, navVm)) { invoke(it) }
            }

            composable(Screen.MoviesBrowse.route) {
                MoviesBrowseComposable(navVm, navController)(this, it)
            }

            composable(Screen.SeriesBrowse.route) {
                SeriesBrowseComposable(navVm, navController)(this, it)
            }

            // Only the view model is passed here; the multiview destination gets no NavController.
            composable(Screen.MultiView.route) {
                MultiViewComposable(navVm)(this, it)
            }

            composable(Screen.Favorites.route) {
                FavoritesComposable(navVm, navController)(this, it)
            }
            
            composable(Screen.Search.route) {
                AppNavigationSearchDestination(navVm, navController)(this, it)
            }

            composable(Screen.Settings.route) {
                AppNavigationSettingsDestination(navVm, navController)(this, it)
            }
        }

        // Shown only on the routes matched by NAV_BAR_PREFIXES, so the content padding and the bar
        // appear together except on full-bleed routes.
        if (showTopNav) {
            DisneyTopNavBar(
                currentRoute = currentRoute,
                navController = navController,
                navVm = navVm,
                profileName = currentProfile?.displayName ?: "Profile"
            )
        }
    }
}

/**
 * Draws the bar as a fixed-height row with a black-to-transparent gradient. It holds a title, a
 * horizontally scrollable list of section items, and a profile item that opens settings.
 */
@Composable
private fun DisneyTopNavBar(
    currentRoute: String,
    navController: androidx.navigation.NavController,
    navVm: NavigationViewModel,
    profileName: String
) {
    val scale = LocalUIScale.current
    Row(
        Modifier
            .fillMaxWidth()
            .height(80.dp * scale)
            .background(
                Brush.verticalGradient(
                    listOf(Color.Black.copy(alpha = 0.8f), Color.Transparent)
                )
            )
            .padding(horizontal = 48.dp * scale),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "NOVA+",
            color = Color.White,
            fontSize = (28 * scale).sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier.padding(end = 32.dp * scale)
        )

        // Each entry is a label, a route prefix used only to decide highlighting, and the
        // destination to open when the item is clicked.
        val items = listOf(
            Triple("HOME", "home", Screen.Home),
            Triple("SEARCH", "search", Screen.Search),
            Triple("+ WATCHLIST", "favorites", Screen.Favorites),
            Triple("★ Chaînes", "livetv", Screen.LiveTV),
            Triple("MOVIES", "moviesbrowse", Screen.MoviesBrowse),
            Triple("SERIES", "seriesbrowse", Screen.SeriesBrowse),
            Triple(NavSection.MULTIVIEW.label.uppercase(), "multiview", Screen.MultiView)
        )

        // Takes the remaining width, pushing the profile item to the right edge; scrolls when the items don't fit.
        Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            items.forEach { (label, route, dest) ->
                var isFocused by remember { mutableStateOf(false) }
                // A detail route such as "moviedetail..." does not start with "moviesbrowse", so
                // no item is highlighted on detail screens.
                val isActive = currentRoute.startsWith(route)
                
                Box(
                    modifier = Modifier
                        .onFocusChanged { isFocused = it.isFocused }
                        .clickable {
                            // The session values are read when the item is clicked, not during
                            // composition, so the route is built from the latest login state.
                            val su = navVm.serverUrl
                            val us = navVm.username
                            val pw = navVm.password
                            val pi = navVm.profileId
                            // Home and live TV need the session values embedded in their routes;
                            // every other item navigates by its bare route. launchSingleTop stops
                            // a second copy from being pushed when that destination is already on
                            // top.
                            when (dest.route) {
                                Screen.Home.route -> navController.navigate(Screen.Home.createRoute(pi, su, us, pw)) { launchSingleTop = true }
                                Screen.LiveTV.route -> navController.navigate(Screen.LiveTV.createRoute(pi, su, us, pw)) { launchSingleTop = true }
                                else -> navController.navigate(dest.route) { launchSingleTop = true }
                            }
                        }
                        .padding(end = 24.dp * scale),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = label,
                            color = if (isFocused || isActive) Color.White else Color.White.copy(alpha = 0.7f),
                            fontSize = (12 * scale).sp,
                            fontWeight = FontWeight.Bold
                        )
                        // An active item gets a solid underline and a focused-only item gets a
                        // half-transparent one. Their 2dp and 20dp sizes are not multiplied by
                        // scale.
                        if (isActive) {
                            Spacer(Modifier.height(2.dp))
                            Box(Modifier.width(20.dp).height(2.dp).background(Color.White))
                        } else if (isFocused) {
                            Spacer(Modifier.height(2.dp))
                            Box(Modifier.width(20.dp).height(2.dp).background(Color.White.copy(alpha = 0.5f)))
                        }
                    }
                }
            }
        }

        // User profile item
        var profileFocused by remember { mutableStateOf(false) }
        // Clicking opens settings without launchSingleTop. The circular border is 2dp times scale
        // while focused and zero width otherwise.
        Row(
            Modifier
                .onFocusChanged { profileFocused = it.isFocused }
                .clickable { navController.navigate(Screen.Settings.route) }
                .border(if (profileFocused) 2.dp * scale else 0.dp * scale, Color.White, CircleShape)
                .padding(4.dp * scale),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Limited to one line so a long profile name does not push the avatar out of the row.
            Text(
                text = profileName,
                color = Color.White.copy(alpha = 0.8f),
                fontSize = (12 * scale).sp,
                maxLines = 1,
                modifier = Modifier.padding(end = 12.dp * scale)
            )
            Box(
                Modifier
                    .size(36.dp * scale)
                    .background(Color.DarkGray, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text("👤", fontSize = (16 * scale).sp)
            }
        }
    }
}
