package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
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

import com.ralvozo.iptvnovaplayertv.ui.viewmodel.SyncState

/**
 * Sync status panel: spinner, heading, current message and, once a total is known, a progress bar
 * with a count. Every size is multiplied by scale.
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
            CircularProgressIndicator(
                modifier = Modifier.size((48 * scale).dp),
                color = OrbAccent
            )
            Spacer(Modifier.height((20 * scale).dp))
            Text(
                text = "Mise à jour en cours\u2026",
                color = OrbWhite,
                fontSize = (18 * scale).sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height((8 * scale).dp))
            // An error message, when present, replaces the step text rather than appearing beside
            // it.
            Text(
                text = sync.error ?: sync.step,
                color = OrbGray,
                fontSize = (13 * scale).sp,
                textAlign = TextAlign.Center
            )
            // With total at zero the fraction below would be NaN or infinite, so the bar and count
            // appear only once total is positive.
            if (sync.total > 0) {
                Spacer(Modifier.height((16 * scale).dp))
                // Float division, so current 30 of total 120 gives 0.25.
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
                    text = "${sync.current} / ${sync.total}",
                    color = OrbGray,
                    fontSize = (11 * scale).sp,
                    modifier = Modifier.padding(top = (4 * scale).dp)
                )
            }
        }
    }
}
