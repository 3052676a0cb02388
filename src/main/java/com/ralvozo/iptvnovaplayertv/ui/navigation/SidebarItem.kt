/*
 * Describes one sidebar entry as an icon, a label and a route string.
 */
package com.ralvozo.iptvnovaplayertv.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

data class SidebarItem(
    val icon: ImageVector,
    val label: String,
    val route: String
)
