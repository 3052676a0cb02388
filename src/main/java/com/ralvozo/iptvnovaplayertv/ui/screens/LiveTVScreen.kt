package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.ralvozo.iptvnovaplayertv.ui.theme.LocalUIScale
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.LiveTVViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Live TV: categories with counts, the channel list of the selected category, and the selected
// channel's preview with its simulated guide. OrbAccent, OrbWhite and OrbGray are the package's.
private val OrbBg    = Color(0xFF08080C)
private val OrbCard  = Color(0xFF14141F)
private val OrbRed   = Color(0xFFE5153A)
private val OrbFocus = Color(0xFF1E1E30)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LiveTVScreen(
    profileId: Long,
    serverUrl: String,
    username: String,
    password: String,
    onBack: () -> Unit,
    onPlay: (url: String, title: String) -> Unit,
) {
    val vm: LiveTVViewModel = viewModel()
    val state by vm.state.collectAsState()
    val scale = LocalUIScale.current

    LaunchedEffect(profileId) { vm.initialize(profileId, serverUrl, username, password) }

    val playChannel = { ch: com.ralvozo.iptvnovaplayertv.data.model.Channel ->
        onPlay(ch.streamUrl(serverUrl, username, password), ch.name)
    }

    Row(Modifier.fillMaxSize().background(OrbBg)) {
        // ── Categories ──
        Column(Modifier.weight(0.26f).fillMaxHeight().background(OrbCard).padding(vertical = 12.dp * scale)) {
            LiveRow(label = "← Retour", active = false, onClick = onBack)
            Text("📺 Chaînes", Modifier.padding(16.dp * scale), color = OrbWhite, fontSize = (18f * scale).sp, fontWeight = FontWeight.Bold)
            LazyColumn(Modifier.weight(1f)) {
                items(state.categories, key = { it.categoryId }) { cat ->
                    LiveRow(
                        label  = cat.categoryName,
                        count  = state.channelCount(cat.categoryId),
                        active = cat.categoryId == state.selectedCategoryId,
                        onClick = { vm.selectCategory(cat.categoryId) },
                    )
                }
            }
        }

        // ── Channels ──
        Column(Modifier.weight(0.32f).fillMaxHeight().padding(12.dp * scale)) {
            OutlinedTextField(
                value = state.searchQuery,
                onValueChange = { vm.search(it) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = { Text("Rechercher une chaîne…", color = OrbGray, fontSize = (12f * scale).sp) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = OrbWhite, unfocusedTextColor = OrbWhite,
                    focusedBorderColor = OrbAccent, unfocusedBorderColor = OrbFocus,
                ),
            )
            Spacer(Modifier.height(8.dp * scale))
            when {
                state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = OrbAccent)
                }
                state.error != null -> Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                    Text(state.error ?: "", color = OrbRed, fontSize = (13f * scale).sp)
                    Spacer(Modifier.height(12.dp * scale))
                    LiveButton("Réessayer", onClick = { vm.retry() })
                }
                state.filteredChannels.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Aucune chaîne trouvée", color = OrbGray, fontSize = (13f * scale).sp)
                }
                else -> LazyColumn(Modifier.weight(1f)) {
                    items(state.filteredChannels, key = { it.streamId }) { ch ->
                        // A click selects the channel for the preview; "Plein écran" plays it.
                        LiveRow(
                            label   = ch.name,
                            logo    = ch.streamIcon,
                            fav     = ch.streamId in state.favoriteIds,
                            active  = ch.streamId == state.selectedChannel?.streamId,
                            onClick = { vm.selectChannel(ch) },
                        )
                    }
                }
            }
        }

        // ── Preview of the selected channel ──
        val ch = state.selectedChannel
        Column(Modifier.weight(0.42f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(16.dp * scale), verticalArrangement = Arrangement.spacedBy(12.dp * scale)) {
            if (ch == null) {
                Text("Sélectionnez une chaîne", color = OrbGray, fontSize = (14f * scale).sp)
            } else {
                Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black, RoundedCornerShape(12.dp * scale)), contentAlignment = Alignment.Center) {
                    AsyncImage(model = ch.streamIcon, contentDescription = ch.name, contentScale = ContentScale.Fit,
                        modifier = Modifier.size(140.dp * scale))
                    Row(Modifier.align(Alignment.TopStart).padding(10.dp * scale).background(OrbRed, RoundedCornerShape(4.dp * scale))
                        .padding(horizontal = 8.dp * scale, vertical = 3.dp * scale), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(6.dp * scale).background(OrbWhite, CircleShape))
                        Spacer(Modifier.width(5.dp * scale))
                        Text("EN DIRECT", color = OrbWhite, fontSize = (10f * scale).sp, fontWeight = FontWeight.Bold)
                    }
                }
                Text(ch.name, color = OrbWhite, fontSize = (20f * scale).sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp * scale), verticalArrangement = Arrangement.spacedBy(8.dp * scale)) {
                    LiveButton("◀ Précédente", onClick = { vm.previousChannel() })
                    LiveButton("▶ Plein écran", primary = true, onClick = { playChannel(ch) })
                    LiveButton("Suivante ▶", onClick = { vm.nextChannel() })
                    val isFav = ch.streamId in state.favoriteIds
                    LiveButton(if (isFav) "Retirer des Favoris" else "Ajouter aux Favoris",
                        icon = if (isFav) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        onClick = { vm.toggleFavorite(ch.streamId) })
                }
                // ── Simulated guide ──
                Text("Programme", color = OrbGray, fontSize = (12f * scale).sp, fontWeight = FontWeight.Bold)
                val fmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
                val now = System.currentTimeMillis() / 1000
                state.epgMap[ch.streamId].orEmpty().forEach { p ->
                    val current = now in p.startTime until p.endTime
                    Row(Modifier.fillMaxWidth().background(if (current) OrbAccent.copy(alpha = 0.15f) else OrbCard, RoundedCornerShape(8.dp * scale))
                        .padding(horizontal = 12.dp * scale, vertical = 8.dp * scale), verticalAlignment = Alignment.CenterVertically) {
                        Text("${fmt.format(Date(p.startTime * 1000))} – ${fmt.format(Date(p.endTime * 1000))}",
                            color = OrbGray, fontSize = (11f * scale).sp, modifier = Modifier.width(100.dp * scale))
                        Text(p.title, Modifier.weight(1f), color = OrbWhite, fontSize = (12f * scale).sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (current) Text("EN COURS", color = OrbAccent, fontSize = (10f * scale).sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/** A focusable list row (category or channel): optional logo, label, favourite mark and count. */
@Composable
private fun LiveRow(label: String, active: Boolean, onClick: () -> Unit, count: Int = 0, logo: String? = null, fav: Boolean = false) {
    val scale = LocalUIScale.current
    var focused by remember { mutableStateOf(false) }
    Surface(onClick, Modifier.fillMaxWidth().padding(horizontal = 8.dp * scale, vertical = 2.dp * scale).onFocusChanged { focused = it.isFocused },
        shape = RoundedCornerShape(8.dp * scale),
        color = when { active -> OrbAccent.copy(alpha = 0.15f); focused -> OrbFocus; else -> Color.Transparent },
        border = if (focused) BorderStroke(1.dp, OrbWhite.copy(alpha = 0.4f)) else null) {
        Row(Modifier.padding(horizontal = 12.dp * scale, vertical = 10.dp * scale), verticalAlignment = Alignment.CenterVertically) {
            if (logo != null) {
                AsyncImage(model = logo, contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.size(32.dp * scale))
                Spacer(Modifier.width(10.dp * scale))
            }
            Text(label, Modifier.weight(1f), color = if (active) OrbAccent else if (focused) OrbWhite else OrbGray,
                fontSize = (13f * scale).sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (fav) Text("❤", color = OrbRed, fontSize = (11f * scale).sp)
            if (count > 0) Text(" $count", color = OrbGray.copy(alpha = 0.7f), fontSize = (11f * scale).sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun LiveButton(label: String, onClick: () -> Unit, primary: Boolean = false, icon: ImageVector? = null) {
    val scale = LocalUIScale.current
    var focused by remember { mutableStateOf(false) }
    Surface(onClick, Modifier.onFocusChanged { focused = it.isFocused }, shape = RoundedCornerShape(8.dp * scale),
        color = if (primary) OrbAccent else if (focused) OrbFocus else OrbCard,
        border = if (focused) BorderStroke(2.dp, OrbWhite) else null) {
        Row(Modifier.padding(horizontal = 14.dp * scale, vertical = 9.dp * scale), verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) {
                Icon(icon, null, tint = OrbRed, modifier = Modifier.size(16.dp * scale))
                Spacer(Modifier.width(6.dp * scale))
            }
            Text(label, color = OrbWhite, fontSize = (12f * scale).sp, fontWeight = FontWeight.Medium)
        }
    }
}
