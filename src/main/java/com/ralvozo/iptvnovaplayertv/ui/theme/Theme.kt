/*
 * Supplies the app's dark Material 3 colour scheme, two shared rounded card shapes, and the UI
 * scale local that screens multiply their sizes by, with a default of 1 when nothing provides it.
 */
package com.ralvozo.iptvnovaplayertv.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Facteur de zoom de l'interface, fourni par MainActivity depuis NavigationViewModel.uiScale. */
val LocalUIScale = compositionLocalOf { 1f }

object NovaShapes {
    val CardLarge = RoundedCornerShape(12.dp)
    val CardMedium = RoundedCornerShape(8.dp)
}

private val NovaColors = darkColorScheme(
    primary = Color(0xFFE50914),
    onPrimary = Color.White,
    background = Color(0xFF0A0A0F),
    onBackground = Color.White,
    surface = Color(0xFF16161E),
    onSurface = Color.White
)

@Composable
fun IPTVNOVAPLAYERTVTheme(content: @Composable () -> Unit) {
    // Every screen gets the dark scheme; no light scheme is defined.
    MaterialTheme(colorScheme = NovaColors, content = content)
}
