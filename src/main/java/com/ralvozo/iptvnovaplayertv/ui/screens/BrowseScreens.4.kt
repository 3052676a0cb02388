package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvozo.iptvnovaplayertv.ui.theme.LocalUIScale

// Category menu item: a focusable surface with an optional back arrow,
// a count, a label and an active marker, scaled by the UI scale.
private val OrbAccent = Color(0xFF2252F3); private val OrbWhite = Color.White; private val OrbGray = Color(0xFF70707F)

@Composable private fun CategoryMenuItem(label: String, count: Int = 0, active: Boolean, onClick: () -> Unit, isBack: Boolean = false) {
    val scale = LocalUIScale.current
    var focused by remember { mutableStateOf(false) }
    // Active takes precedence over focus, so an active item keeps its accent tint even while
    // focused. The focused flag is updated only through onFocusChanged.
    Surface(onClick, Modifier.fillMaxWidth().padding(horizontal = 12.dp * scale, vertical = 2.dp * scale).onFocusChanged { focused = it.isFocused }, shape = RoundedCornerShape(8.dp * scale), color = when { active -> OrbAccent.copy(alpha = 0.15f); focused -> Color(0xFF1E1E30); else -> Color.Transparent }) {
        Row(Modifier.padding(horizontal = 16.dp * scale, vertical = 12.dp * scale), Arrangement.Start, Alignment.CenterVertically) {
            if (isBack) {
                Text("← ", color = OrbGray, fontSize = (13f * scale).sp)
            }
            // The back item never shows a count, and a count of zero or less (the default is 0) is
            // hidden.
            if (!isBack && count > 0) {
                // Uses the same color order as the label (active, then focused, then gray), dimmed
                // to 60% alpha.
                Text("($count) ", Modifier.padding(end = 4.dp * scale), color = (if (active) OrbAccent else if (focused) OrbWhite else OrbGray).copy(alpha = 0.6f), fontSize = (11f * scale).sp, fontWeight = FontWeight.Bold)
            }
            // The weight takes the leftover width, pushing the active dot to the row's end. Long
            // labels are cut to one ellipsized line.
            Text(label, Modifier.weight(1f), color = if (active) OrbAccent else if (focused) OrbWhite else OrbGray, fontSize = (13f * scale).sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
            if (active) {
                Spacer(Modifier.width(8.dp * scale))
                Box(Modifier.size(6.dp * scale).background(OrbAccent, CircleShape))
            }
        }
    }
}
