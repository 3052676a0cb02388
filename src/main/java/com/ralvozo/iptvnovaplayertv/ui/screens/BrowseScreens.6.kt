package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.ralvozo.iptvnovaplayertv.data.model.Series
import com.ralvozo.iptvnovaplayertv.ui.theme.LocalUIScale

/** Orb color palette */
internal val OrbAccent = Color(0xFF2252F3)
internal val OrbWhite = Color.White
internal val OrbGray = Color(0xFF70707F)
private val OrbCard = Color(0xFF14141F)

// ═══════════════════════════════════════════════════════════════
// SERIES CARD
// ═══════════════════════════════════════════════════════════════
@Composable
private fun BrowseSeriesCard(series: Series, onClick: () -> Unit) {
    // Drives both the white border and the play overlay, so the focused card stands out on a TV
    // remote.
    var focused by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Every dp and sp below is multiplied by this factor so the card scales with the UI.
    val scale = LocalUIScale.current

    // onFocusChanged must come before clickable so it sees the focus of the focus target that
    // clickable adds; placed after it, focused would never change. Height is width / 0.7, so a
    // 140dp-wide card is 200dp tall.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.7f)
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick() },
        shape = RoundedCornerShape(12.dp * scale), color = OrbCard,
        border = if (focused) BorderStroke(2.dp * scale, OrbWhite) else null
    ) {
        Box {
            AsyncImage(model = ImageRequest.Builder(context).data(series.cover).crossfade(true).build(),
                contentDescription = series.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // Alpha 0xE0 (about 88% black) keeps the caption readable over any cover art.
            Box(Modifier.fillMaxWidth().align(Alignment.BottomCenter).background(Color(0xE0000000)).padding(8.dp * scale)) {
                Column {
                    Text(series.name, color = OrbWhite, fontSize = 11.sp * scale, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("📺", fontSize = 10.sp * scale, color = OrbAccent)
                        Spacer(Modifier.width(4.dp * scale))
                        // A null or blank genre falls back to the generic "Série" label.
                        Text(series.genre?.takeIf { it.isNotBlank() } ?: "Série", color = OrbGray, fontSize = 9.sp * scale, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            // Drawn last, so the tint and icon sit above both cover and caption.
            if (focused) Box(Modifier.fillMaxSize().background(OrbAccent.copy(0.1f)), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.PlayArrow, null, Modifier.size(40.dp * scale), tint = OrbWhite)
            }
        }
    }
}
