/*
 * Draws the parental-lock section of a settings card: a switch bound to the profile's lock flag
 * and, only while the profile is locked, a PIN row that opens an edit dialog. Every change goes
 * through profileVm.updateProfile with a copy of currentProfile. The screen shows new values only
 * when the caller passes in the updated profile. The dialog-visibility and focus flags are local
 * remembered state.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvozo.iptvnovaplayertv.data.local.entity.Profile
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.ProfileViewModel

private val OrbGold = Color(0xFFFFB300)

/**
 * Implements the composable function type, so an instance can be passed wherever ColumnScope
 * content is expected; cardScope is ignored and everything is laid out in its own padded Column,
 * with scale multiplying every padding, spacer and font size.
 */
internal class SettingsCardContent(
    private val scale: Float,
    private val currentProfile: Profile?,
    private val profileVm: ProfileViewModel
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        Column(modifier = Modifier.padding(16.dp * scale)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Verrouillage Parental", color = White, fontSize = 16.sp * scale, fontWeight = FontWeight.Bold)
                    Text("Masquer les catégories sensibles (Adult, XXX)", color = TextGray, fontSize = 11.sp * scale)
                }
                // A null profile shows the switch off, and toggling it does nothing because let
                // skips the update; the handler is remembered per profile and view model so the
                // copy always starts from the current profile.
                Switch(
                    checked = currentProfile?.isParentalLocked ?: false,
                    onCheckedChange = remember(currentProfile, profileVm) { { isLocked -> currentProfile?.let { profileVm.updateProfile(it.copy(isParentalLocked = isLocked)) } } },
                    colors = SwitchDefaults.colors(checkedThumbColor = OrbAccent, checkedTrackColor = OrbAccent.copy(alpha = 0.5f))
                )
            }
            // The == true check also proves currentProfile is non-null, which is why the lines
            // below read parentalPin and call copy without null checks.
            if (currentProfile?.isParentalLocked == true) {
                Spacer(Modifier.height(16.dp * scale))
                // Declared inside the locked branch, so switching the lock off drops this state
                // and the dialog starts closed the next time the section appears.
                var showEditPin by remember { mutableStateOf(false) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Code PIN", color = White, fontSize = 14.sp * scale)
                    var isPinFocused by remember { mutableStateOf(false) }
                    // The label reads "Créer code" for a null or empty PIN and "Modifier code"
                    // otherwise; the colour swaps from gold to OrbAccent while the button holds
                    // focus.
                    TextButton(
                        onClick = { showEditPin = true },
                        modifier = Modifier.onFocusChanged { isPinFocused = it.isFocused },
                        colors = ButtonDefaults.textButtonColors(contentColor = if (isPinFocused) OrbAccent else OrbGold)
                    ) { Text(if (currentProfile.parentalPin.isNullOrEmpty()) "Créer code" else "Modifier code") }
                }
                if (showEditPin) {
                    PinEditDialog(
                        currentPin = currentProfile.parentalPin,
                        onDismiss = { showEditPin = false },
                        onSave = remember(profileVm, currentProfile) { { newPin -> profileVm.updateProfile(currentProfile.copy(parentalPin = newPin, isParentalLocked = true)); showEditPin = false } }
                    )
                }
            }
        }
    }
}
