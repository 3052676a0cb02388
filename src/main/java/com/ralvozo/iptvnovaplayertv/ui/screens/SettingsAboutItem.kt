/*
 * Shows the settings About entry: a section title above a version line in TextGray, with text size
 * and padding sized by scale.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.SettingsAboutItem(scale: Float) {
    SettingsSectionTitle("ℹ️ À propos")
    // Scale 1.5 gives 18 sp text and 12 dp side padding.
    Text("Version 1.0.0 (Nova Player TV)", fontSize = (12 * scale).sp, color = TextGray, modifier = Modifier.padding(horizontal = 8.dp * scale))
}
