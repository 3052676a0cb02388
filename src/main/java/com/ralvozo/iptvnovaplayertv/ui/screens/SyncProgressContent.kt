/*
 * Draws a sync status panel from a single SyncState snapshot held in a constructor val, so new
 * progress needs a new instance. The panel's state is chosen in a fixed order in each place it
 * matters: error first, then done, then in progress. An error hides the counts, the progress bar
 * and the warning not to close the app. A finished sync keeps the counts but drops the bar and the
 * warning. The class implements a composable function type, so an instance can be passed wherever
 * a composable content lambda is expected.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvozo.iptvnovaplayertv.ui.theme.LocalUIScale
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.SyncState

/**
 * Sync status panel: spinner (or the error / success icon), heading, current message, the counts
 * synced so far and, once a total is known, a progress bar with a count. Every size is multiplied
 * by scale.
 */
internal class SyncProgressContent(
    private val scale: Float,
    private val sync: SyncState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding((24 * scale).dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Error is tested before done, so a state that has both an error and done set shows
            // the warning icon, not the check mark.
            when {
                sync.error != null -> Icon(Icons.Default.Warning, null, Modifier.size((48 * scale).dp), Color.Red)
                sync.done -> Icon(Icons.Default.CheckCircle, null, Modifier.size((48 * scale).dp), Color.Green)
                else -> CircularProgressIndicator(
                    modifier = Modifier.size((48 * scale).dp),
                    color = OrbAccent
                )
            }
            Spacer(Modifier.height((20 * scale).dp))
            // The heading follows the same order as the icon, so the icon and the heading always
            // describe the same state.
            Text(
                text = when {
                    sync.error != null -> "Échec de la synchronisation"
                    sync.done -> "Synchronisation terminée"
                    else -> "Mise à jour en cours\u2026"
                },
                color = OrbWhite,
                fontSize = (18 * scale).sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height((8 * scale).dp))
            // Shows the error text when there is one, otherwise the current step. The colour uses
            // the same null test, so only error text is drawn red.
            Text(
                text = sync.error ?: sync.step,
                color = if (sync.error != null) Color.Red else OrbGray,
                fontSize = (13 * scale).sp,
                textAlign = TextAlign.Center
            )
            // The counts stay visible after a successful sync, so the final totals remain on
            // screen next to the check mark.
            if (sync.error == null) {
                Spacer(Modifier.height((16 * scale).dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // Each kind keeps a fixed colour regardless of state.
                    StatItem("Chaînes", sync.channelsCount, Color(0xFF4FC3F7))
                    StatItem("Films",   sync.moviesCount,   Color(0xFF81C784))
                    StatItem("Séries",  sync.seriesCount,   Color(0xFFFF8A65))
                }
            }
            // With total at zero the fraction below would be NaN or infinite, so the bar and count
            // appear only once total is positive, and only while the sync runs.
            if (sync.total > 0 && sync.error == null && !sync.done) {
                Spacer(Modifier.height((16 * scale).dp))
                // The fraction is current over total. For example, 150 of 600 gives 0.25. The
                // percentage in the text below comes from sync.progressPct, not from this
                // fraction.
                LinearProgressIndicator(
                    progress = sync.current.toFloat() / sync.total,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((6 * scale).dp)
                        .clip(CircleShape),
                    color = OrbAccent,
                    trackColor = Color(0xFF2A2A40)
                )
                Text(
                    text = "${sync.current} / ${sync.total} éléments (${sync.progressPct}%)",
                    color = OrbGray,
                    fontSize = (11 * scale).sp,
                    modifier = Modifier.padding(top = (4 * scale).dp)
                )
            }
            // This uses the same condition as the bar but without the total test, so the warning
            // appears even before a total is known.
            if (sync.error == null && !sync.done)
                Text(
                    "Ne fermez pas l'application",
                    color = Color(0xFF555566),
                    fontSize = (10 * scale).sp,
                    modifier = Modifier.padding(top = (8 * scale).dp)
                )
        }
    }
}

/** One synced count under the sync panel: the number in its colour above its label. */
@Composable
private fun StatItem(label: String, count: Int, color: Color) {
    // The scale comes from LocalUIScale rather than from the panel's scale parameter, so these
    // counts follow whatever scale the composition provides.
    val scale = LocalUIScale.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$count", color = color, fontSize = (18 * scale).sp, fontWeight = FontWeight.Bold)
        Text(label, color = OrbGray, fontSize = (11 * scale).sp)
    }
}
