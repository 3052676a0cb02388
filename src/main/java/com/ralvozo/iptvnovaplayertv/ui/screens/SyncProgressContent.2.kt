package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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

import com.ralvozo.iptvnovaplayertv.ui.viewmodel.ProfileViewModel
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.SyncState

@Composable
private fun SyncProgressContent(sync: SyncState, profileVm: ProfileViewModel) {
    Column(
        modifier            = Modifier.padding(28.dp).widthIn(max = 380.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Order matters: an error wins over done, so a failed sync never shows the success icon
        // even if done is also set.
        when {
            sync.error != null -> {
                Icon(Icons.Default.Warning, null, Modifier.size(48.dp), Color.Red)
                // The fallback keeps the argument non-null without relying on a smart cast of a
                // property read a second time.
                Text(sync.error ?: "", color = Color.Red, fontSize = 14.sp, textAlign = TextAlign.Center)
                Button(
                    onClick  = { profileVm.dismissSync() },
                    colors   = ButtonDefaults.buttonColors(Color.DarkGray)
                ) { }
            }
            sync.done -> {
                Icon(Icons.Default.CheckCircle, null, Modifier.size(48.dp), Color.Green)
                Text(sync.step, color = Color.Green, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            else -> {
                CircularProgressIndicator(Modifier.size(36.dp), color = AccentRed)
                Text(sync.step, color = White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }

        // Counts stay visible while syncing and after success; an error replaces them with the
        // message alone.
        if (sync.error == null) {
            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment     = Alignment.Top
            ) {
                StatItem("Chaînes", sync.channelsCount, Color(0xFF4FC3F7))
                StatItem("Films",   sync.moviesCount,   Color(0xFF81C784))
                StatItem("Séries",  sync.seriesCount,   Color(0xFFFF8A65))
            }
        }

        // The bar and count line appear only while running with a positive total, so an unknown or
        // zero total shows just the spinner.
        if (sync.total > 0 && sync.error == null && !sync.done) {
            LinearProgressIndicator(
                progress   = { sync.progress },
                modifier   = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                color      = AccentRed,
                trackColor = Color(0xFF333344)
            )
            Text("${sync.current} / ${sync.total} elements (${sync.progressPct}%)", color = TextGray, fontSize = 10.sp)
        }

        // The warning disappears as soon as the sync ends, whether it succeeded or failed.
        if (sync.error == null && !sync.done)
            Text("Ne fermez pas l'application", color = Color(0xFF555566), fontSize = 10.sp)
    }
}
