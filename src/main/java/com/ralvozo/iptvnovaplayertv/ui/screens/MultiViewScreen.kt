/*
 * Shows up to four live streams at once in a grid, each filled slot playing its own ExoPlayer, on
 * a screen driven by focus and clicks. MultiViewScreen holds the shared state: the layout mode, a
 * four-entry list of chosen channels and the index of the slot whose picker is open. Clicking a
 * slot stores its index, which opens ChannelPickerDialog; choosing a channel writes it into the
 * list at that index and closes the dialog, and the slot then builds a player from the server
 * credentials. Only the focused slot has sound; the other slots are muted.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.foundation.BorderStroke
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ralvozo.iptvnovaplayertv.data.model.Channel

/**
 * Multi-View : 2 ou 4 flux simultanés.
 */
@Composable
fun MultiViewScreen(
    channels: List<Channel>,
    serverUrl: String,
    username: String,
    password: String
) {
    // Only 2 and 4 are ever set. With 2, slots 3 and 4 leave composition and their players are
    // released, but their channels stay in selectedChannels, so switching back to 4 builds new
    // players for them.
    var mode by remember { mutableStateOf(4) } // 2 or 4 slots
    // Keeps four entries in both modes, so the indices 0 to 3 used by the slot click handlers are
    // always valid; null marks an empty slot.
    val selectedChannels = remember {
        mutableStateListOf<Channel?>(null, null, null, null)
    }
    // Holds the index, 0 to 3, of the slot being filled while the picker is shown.
    var pickingSlot by remember { mutableStateOf(-1) } // -1 = no picker open

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF08080C)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Title + mode toggle
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "📺 MULTI-VIEW",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black
                )
                // The weighted spacer takes the leftover width, which pushes the mode label and
                // buttons to the right edge.
                Spacer(Modifier.weight(1f))
                Text("Mode : ", color = Color(0xFF70707F), fontSize = 12.sp)
                ModeButton("2 Écrans", mode == 2) { mode = 2 }
                Spacer(Modifier.width(8.dp))
                ModeButton("4 Écrans", mode == 4) { mode = 4 }
            }

            Spacer(Modifier.height(16.dp))

            // Grid slots
            Column(modifier = Modifier.weight(1f)) {
                // Top row (slots 0, 1)
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Each slot has weight 1, so the two slots split the row width evenly. The
                    // row's own weight splits the grid height with the bottom row in mode 4, or
                    // takes all of it in mode 2.
                    MultiViewSlot(
                        modifier = Modifier.weight(1f),
                        channel = selectedChannels[0],
                        label = "1",
                        serverUrl = serverUrl,
                        username = username,
                        password = password,
                        onClick = { pickingSlot = 0 }
                    )
                    MultiViewSlot(
                        modifier = Modifier.weight(1f),
                        channel = selectedChannels[1],
                        label = "2",
                        serverUrl = serverUrl,
                        username = username,
                        password = password,
                        onClick = { pickingSlot = 1 }
                    )
                }

                // Bottom row (slots 2, 3) — only in 4 mode
                if (mode == 4) {
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        MultiViewSlot(
                            modifier = Modifier.weight(1f),
                            channel = selectedChannels[2],
                            label = "3",
                            serverUrl = serverUrl,
                            username = username,
                            password = password,
                            onClick = { pickingSlot = 2 }
                        )
                        MultiViewSlot(
                            modifier = Modifier.weight(1f),
                            channel = selectedChannels[3],
                            label = "4",
                            serverUrl = serverUrl,
                            username = username,
                            password = password,
                            onClick = { pickingSlot = 3 }
                        )
                    }
                }
            }
        }

        // Channel Picker Dialog
        if (pickingSlot != -1) {
            // onSelect writes the channel before resetting pickingSlot; resetting it first would
            // index the list with -1 and throw.
            ChannelPickerDialog(
                channels = channels,
                onDismiss = { pickingSlot = -1 },
                onSelect = { ch ->
                    selectedChannels[pickingSlot] = ch
                    pickingSlot = -1
                }
            )
        }
    }
}

@Composable
private fun ModeButton(label: String, selected: Boolean, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // With selected checked first, the selected button keeps its blue fill when focused, and focus
    // then shows only through the white border.
    Surface(
        onClick = onClick,
        modifier = Modifier.onFocusChanged { focused = it.isFocused },
        shape = RoundedCornerShape(8.dp),
        color = when {
            selected -> Color(0xFF2252F3)
            focused -> Color(0xFF14141F)
            else -> Color.Transparent
        },
        border = BorderStroke(1.dp, if (focused) Color.White else Color(0xFF20202F))
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color.White,
            fontSize = 12.sp
        )
    }
}

@Composable
private fun MultiViewSlot(
    modifier: Modifier,
    channel: Channel?,
    label: String,
    serverUrl: String,
    username: String,
    password: String,
    onClick: () -> Unit
) {
    // This one flag drives the slot border colour, the name overlay and whether the slot's player
    // is audible.
    var focused by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Padding comes before clip and background, so each slot keeps a 4 dp gap around its rounded
    // card. The clickable modifier makes the box focusable, and onFocusChanged records that focus.
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF0F0F1A))
            .border(
                2.dp,
                if (focused) Color(0xFFE5153A) else Color(0xFF20202F),
                RoundedCornerShape(8.dp)
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // An empty slot shows only the placeholder and creates no player.
        if (channel == null) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("➕", color = Color(0xFF70707F), fontSize = 24.sp)
                Text("Slot $label", color = Color(0xFF70707F), fontSize = 12.sp)
                Text("Cliquer pour ajouter", color = Color(0xFF40404F), fontSize = 10.sp)
            }
        } else {
            // Display the live stream
            // Build URL for this slot
            val url = "${serverUrl}/live/${username}/${password}/${channel.streamId}.ts"
            // The player is rebuilt only when streamId changes. Recomposing with the same channel,
            // or picking the same channel again, reuses it. For serverUrl S, username U, password
            // P and streamId 42, the url above is S/live/U/P/42.ts.
            val exoPlayer = remember(channel.streamId) {
                ExoPlayer.Builder(context).build().apply {
                    setMediaItem(MediaItem.fromUri(url))
                    prepare()
                    playWhenReady = true
                    // Mute all except focused slot
                    volume = if (focused) 1f else 0f
                }
            }

            // Handle focus change to switch audio
            LaunchedEffect(focused) {
                // Re-runs on every focus change. Moving focus from slot 1 to slot 2 sets slot 1 to
                // volume 0 and slot 2 to volume 1; the builder's own volume setting covers the
                // first frame.
                exoPlayer.volume = if (focused) 1f else 0f
            }

            // Uses the same key as the remember above. When the channel changes, the old effect's
            // onDispose releases the previous player captured in its closure, and it also releases
            // the player when the slot leaves composition.
            DisposableEffect(channel.streamId) {
                onDispose { exoPlayer.release() }
            }

            // The factory runs once per AndroidView; update attaches the player remembered above
            // again when the slot gets another channel.
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        // The player is attached here for the first view; the update lambda below
                        // re-attaches it after a channel change.
                        player = exoPlayer
                        // No playback controls are shown; playback starts on its own through
                        // playWhenReady.
                        useController = false
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    }
                },
                update = { it.player = exoPlayer },
                modifier = Modifier.fillMaxSize()
            )

            // Channel name overlay at bottom
            if (focused) {
                // Fades from transparent at the top to 60 % black at the bottom so the white
                // channel name stays readable over the video.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f))
                            )
                        )
                )
                Text(
                    text = channel.name,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(8.dp),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

@Composable
private fun ChannelPickerDialog(
    channels: List<Channel>,
    onDismiss: () -> Unit,
    onSelect: (Channel) -> Unit
) {
    // Back or a tap outside calls onDismiss, which closes the picker and leaves the slot's channel
    // unchanged.
    Dialog(onDismissRequest = onDismiss) {
        // Takes 80 % of the space the dialog offers in each direction.
        Surface(
            modifier = Modifier.fillMaxSize(0.8f),
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF14141F),
            border = BorderStroke(1.dp, Color(0xFF20202F))
        ) {
            // List of channels; picking one fills the slot
            LazyColumn(modifier = Modifier.padding(16.dp)) {
                // Each channel becomes one clickable row. With an empty list the dialog shows
                // nothing to pick and can only be dismissed.
                items(channels) { ch ->
                    Text(
                        text = ch.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(ch) }
                            .padding(8.dp),
                        color = Color.White,
                        fontSize = 14.sp
                    )
                }
            }
        }
    }
}
