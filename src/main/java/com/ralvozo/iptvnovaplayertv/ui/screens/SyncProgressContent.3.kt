package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvozo.iptvnovaplayertv.ui.viewmodel.SyncState

// ── Dialogue de progression de synchronisation ────────────────────────────────
internal class SyncProgressContent(private val sync: SyncState) {
    @Composable
    fun content() {
        Column(
            modifier = Modifier.padding(28.dp).widthIn(max = 380.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The value loops from 0 to 360 every 1200 ms with linear easing, a constant 0.3
            // degrees per millisecond with no pause at the wrap.
            val infinite = rememberInfiniteTransition(label = "spin")
            val rotation by infinite.animateFloat(
                initialValue = 0f, targetValue = 360f,
                animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing)),
                label = "r"
            )
            Box(
                modifier = Modifier.size(56.dp).background(
                    AccentRed,
                    CircleShape
                ).clip(CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text("N", color = White, fontSize = 28.sp, fontWeight = FontWeight.Black)
            }
            Text("Synchronisation en cours", color = White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(
                sync.step,
                color = TextGray,
                fontSize = 12.sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center
            )

            // With no positive total there is nothing to measure against, so the bar runs
            // indeterminate and the count line and percentage are left out.
            if (sync.total > 0) {
                // Progress is passed as a lambda, so it is read when the bar draws rather than
                // during composition of this column.
                LinearProgressIndicator(
                    progress = { sync.progress },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                    color = OrbAccent,
                    trackColor = Color(0xFF333344)
                )
                Text("${sync.current} / ${sync.total} éléments (${sync.progressPct}%)",
                    color = TextGray, fontSize = 10.sp)
            } else {
                // Leaving out progress gives the looping indeterminate animation; size, shape and
                // colors match the other bar so switching modes does not shift the layout.
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                    color = OrbAccent,
                    trackColor = Color(0xFF333344)
                )
            }
            Text("Veuillez ne pas fermer l'application",
                color = Color(0xFF555566), fontSize = 10.sp)
        }
    }
}
