/*
 * Renders a settings section that lets the user choose the interface scale from a list of labelled
 * values. Each entry becomes a focusable, clickable row that sends its value to the navigation
 * view model. The row whose value equals the model's current uiScale is drawn in the accent colour
 * with a check mark. Sizes are multiplied by the scale argument, so the section grows with the
 * current scale.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel

@Composable
fun LazyItemScope.SettingsScaleItem(
    scale: Float,
    scales: List<Pair<String, Float>>,
    navVm: NavigationViewModel
) {
    SettingsSectionTitle("📏 Taille de l'interface")
    Card(
        shape = RoundedCornerShape(12.dp * scale),
        colors = CardDefaults.cardColors(containerColor = CardBg)
    ) {
        Column(Modifier.padding(8.dp * scale)) {
            for (entry in scales) {
                val label = entry.first
                val value = entry.second
                // Exact Float equality, so a row is marked active only when uiScale holds the very
                // same value as the entry (1.25f matches 1.25f).
                val isActive = navVm.uiScale == value
                // Remembered once per loop pass, so each row keeps its own focus flag for its
                // highlight.
                var isFocused by remember { mutableStateOf(false) }
                // Clip comes before background so the highlight has rounded corners.
                // onFocusChanged sits before clickable so it sees the clickable's focus. Padding
                // comes last, so the whole padded area responds.
                Row(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp * scale))
                        .background(if (isFocused) Color(0xFF1A1A2E) else Color.Transparent)
                        .onFocusChanged { isFocused = it.isFocused }
                        .clickable { navVm.setUiScale(value) }
                        .padding(horizontal = 16.dp * scale, vertical = 12.dp * scale),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The label scales with the UI (14 × 1.5 gives 21sp), but the check mark keeps
                    // its default size.
                    Text(label, color = if (isActive) OrbAccent else White, fontSize = (14f * scale).sp)
                    if (isActive) Text("✓", color = OrbAccent, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
