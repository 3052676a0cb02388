package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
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
import com.ralvozo.iptvnovaplayertv.data.model.Movie
import com.ralvozo.iptvnovaplayertv.ui.theme.LocalUIScale

@Composable
internal fun BrowseMovieCard(movie: Movie, onClick: () -> Unit) {
    // This focus flag drives both the white border and the play overlay. It lives only as long as
    // the card is composed.
    var focused by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Every dp and sp size in this card is multiplied by this factor. At a scale of 1.5, the 12dp
    // corners become 18dp.
    val scale = LocalUIScale.current
    
    // onFocusChanged must stay before clickable, because it only reports focus for the focusable
    // node after it in the chain. aspectRatio(0.7f) sets width over height, so a 140dp-wide card
    // is 200dp tall.
    Surface(
        modifier = Modifier.fillMaxWidth().aspectRatio(0.7f).onFocusChanged { focused = it.isFocused }.clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp * scale),
        color = OrbCard,
        border = if (focused) androidx.compose.foundation.BorderStroke(2.dp * scale, OrbWhite) else null
    ) {
        // Children stack in declaration order: poster first, then the bottom text bar, then the
        // focus overlay.
        Box(contentAlignment = Alignment.TopStart) {
            AsyncImage(
                model = ImageRequest.Builder(context).data(movie.streamIcon).crossfade(true).build(),
                contentDescription = movie.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // TEXT PANEL: Bold white title + gold star rating row.
            // Sits at the very bottom of the card on a semi-transparent black bar.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(androidx.compose.ui.Alignment.BottomCenter)
                    .background(Color(0xE0000000))
                    .padding(8.dp * scale)
            ) {
                Column {
                    // The title is capped at two lines so long names cannot push the rating row
                    // off the card.
                    Text(
                        text = movie.name,
                        color = OrbWhite,
                        fontSize = 11.sp * scale,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(text = "⭐", color = OrbGold, fontSize = 10.sp * scale)
                        Spacer(Modifier.width(2.dp * scale))
                        Text(
                            // Blank or "0" ratings are shown as "0.0"
                            text = movie.rating?.takeIf { it.isNotBlank() && it != "0" } ?: "0.0",
                            color = OrbWhite,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            // The overlay is declared last so it draws above the image and the text panel. Its 10%
            // accent tint keeps the poster visible.
            if (focused) {
                Box(modifier = Modifier.fillMaxSize().background(OrbAccent.copy(0.1f)), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(40.dp), tint = OrbWhite)
                }
            }
        }
    }
}

private val OrbCard = Color(0xFF14141F)
private val OrbGold = Color(0xFFFFB300)
internal val OrbAccent = Color(0xFF2252F3)
internal val OrbWhite = Color.White
