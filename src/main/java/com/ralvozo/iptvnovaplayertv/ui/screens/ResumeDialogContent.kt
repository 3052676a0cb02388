/*
 * Renders the body of a prompt that offers to resume or restart a partly watched item, built
 * entirely from one WatchProgress record. A header row pairs the cover image with the title and
 * stop position, then a bar and a percentage line show how far viewing got, and a final row holds
 * the two choices. The composable keeps no state of its own: each button hands its click straight
 * to a callback supplied by the caller, which decides what happens next.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ralvozo.iptvnovaplayertv.data.local.entity.WatchProgress

// OrbWhite and OrbGray are the package's.
private val OrbRed = Color(0xFFE5153A)

/**
 * Both callbacks are passed to onClick unchanged, so any dismissal or seeking is the caller's job.
 */
@Composable
fun ResumeDialogContent(
    progress:  WatchProgress,
    onResume:  () -> Unit,
    onRestart: () -> Unit,
) {
    // Padding comes before widthIn, so the 400dp cap limits only the inner content and the whole
    // dialog can reach about 456dp wide.
    Column(
        modifier            = Modifier.padding(28.dp).widthIn(max = 400.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            // A null contentDescription marks the cover as decorative; Crop fills the fixed
            // 70×100dp poster frame and trims whatever overflows it.
            AsyncImage(
                model              = progress.coverUrl,
                contentDescription = null,
                modifier           = Modifier.size(70.dp, 100.dp).clip(RoundedCornerShape(8.dp)),
                contentScale       = ContentScale.Crop,
            )
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Continuer la lecture ?", color = OrbWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Long titles are cut to two lines with an ellipsis so the header row keeps its
                // height.
                Text(
                    text      = progress.title,
                    color     = OrbGray,
                    fontSize  = 12.sp,
                    maxLines  = 2,
                    overflow  = TextOverflow.Ellipsis,
                )
                Text(
                    text      = "Arrêté à ${progress.formattedPosition}",
                    color     = OrbRed,
                    fontSize  = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }

        // progressPct is read on a 0–100 scale and divided by 100f to get the 0–1 fraction the bar
        // expects, so 45 becomes 0.45.
        LinearProgressIndicator(
            progress   = { progress.progressPct / 100f },
            modifier   = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
            color      = OrbRed,
            trackColor = Color(0xFF333344),
        )

        // Shows the same progressPct value unscaled, so 45 reads "45% regardé".
        Text(
            text = "${progress.progressPct}% regardé",
            color = OrbGray, fontSize = 10.sp,
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Both buttons use weight(1f), so they split the row's width equally after the 12dp
            // gap.
            Button(
                onClick  = onResume,
                modifier = Modifier.weight(1f),
                shape    = RoundedCornerShape(8.dp),
                colors   = ButtonDefaults.buttonColors(containerColor = OrbRed),
            ) { Text("▶  Reprendre") }

            // Uses the outlined style with smaller text, which sets restarting apart visually from
            // the filled resume button.
            OutlinedButton(
                onClick  = onRestart,
                modifier = Modifier.weight(1f),
                shape    = RoundedCornerShape(8.dp),
                border   = BorderStroke(1.dp, Color(0xFF444455)),
            ) { Text("↺  Recommencer", fontSize = 12.sp) }
        }
    }
}
