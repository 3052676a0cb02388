/*
 * Builds the TV settings screen for one profile: a scrolling list of sections for interface size,
 * language, content refresh, parental PIN and lock, an account button and a version label. The
 * interface size is saved through NavigationViewModel preferences. Refresh, PIN and lock changes
 * go through ProfileViewModel, applied to the profile whose id equals profileId. Sizes in the
 * screen body are multiplied by LocalUIScale, so a saved scale resizes that layout. A refresh
 * starts a sync whose syncState drives a modal progress dialog for as long as it is active.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralvozo.iptvnovaplayertv.ui.theme.LocalUIScale
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.NavigationViewModel
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.ProfileViewModel
import com.ralvozo.iptvnovaplayertv.ui.viewmodel.SyncState

// ── Orb Design tokens ──
private val OrbBg       = Color(0xFF08080C)
/**
 * Gold token; the code shown here does not read it.
 */
private val OrbGold     = Color(0xFFFFB300)
/**
 * Background colour for cards and the dark buttons; CardBg below refers to the same value.
 */
private val OrbCard     = Color(0xFF14141F)
/**
 * Used as the unfocused border of the PIN text field.
 */
private val OrbDivider  = Color(0xFF20202F)
/**
 * Fill colour for the refresh, save and close buttons and for the sync progress bar.
 */
private val OrbRed      = Color(0xFFE5153A)

/**
 * BgDark stays private to this file, while the aliases below are internal, so any file in the same
 * module can use them.
 */
private val BgDark = OrbBg
internal val CardBg = OrbCard
internal val AccentRed = OrbAccent
internal val TextGray = OrbGray
internal val White = OrbWhite

@Composable
fun SettingsScreen(
    profileId: Long,
    navVm: NavigationViewModel = viewModel(),
    onBack: () -> Unit,
    onSyncStarted: () -> Unit,
) {
    // Obtained here rather than passed in, so it comes from the nearest ViewModelStoreOwner, like
    // the default for navVm.
    val profileVm: ProfileViewModel = viewModel()
    // Starts as an empty list, so on the first frames currentProfile is null until the profiles
    // flow emits.
    val profiles by profileVm.profiles.collectAsState(initial = emptyList())
    // Null when no loaded profile has this id. Refresh and PIN saves then act on no profile, and
    // the label shows "Aucun".
    val currentProfile = profiles.find { it.id == profileId }
    // Each sync field shown in the dialog comes from this one object.
    val sync = profileVm.syncState
    val scale = LocalUIScale.current

    // ── Sync progress dialog ──
    if (sync.isActive) {
        // Composed only while the sync is active. When isActive turns false the dialog leaves the
        // composition and closes.
        SyncProgressDialog(sync = sync, onDismiss = { profileVm.dismissSync() })
    }

    // Available languages
    var selectedLanguage by remember { mutableStateOf("Français") }
    // The entries for the language section, in display order; the first matches the initial
    // selection.
    val languages = listOf("Français", "English", "Español", "Deutsch")

    // Scale options
    val scales = listOf(
        "Petite" to 0.85f,
        "Moyenne" to 1.0f,
        "Grande" to 1.2f,
        "Très Grande" to 1.4f
    )

    // Outer padding and every size below are multiplied by scale. For example, at 1.2 the 24.dp
    // padding becomes 28.8.dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgDark)
            .padding(24.dp * scale),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Header ──
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Header back button; it calls the same onBack as the account button further down.
            Button(
                onClick = onBack,
                shape = RoundedCornerShape(8.dp * scale),
                colors = ButtonDefaults.buttonColors(containerColor = CardBg),
            ) {
                Text(text = "←", color = White, fontSize = (20.sp * scale))
            }
            Spacer(Modifier.width(16.dp * scale))
            Text(text = "⚙️ Paramètres", color = White, fontSize = (24.sp * scale), fontWeight = FontWeight.Bold)
        }

        // Scaled gap between the header and the scrolling list.
        Spacer(Modifier.height(32.dp * scale))

        // Each item block below is one section, and the sections are spaced by 24.dp times scale.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(24.dp * scale)) {
            // ── Display: UI Scale ──
            item {
                Column {
                    SettingsSectionTitle(title = "📺 Affichage")
                    Text(text = "Taille de l'interface", color = TextGray, fontSize = (12.sp * scale))
                    Spacer(Modifier.height(4.dp * scale))
                    // One row per scale option. A stored uiScale that is none of these exact
                    // floats, for example 1.1, leaves every row unchecked.
                    scales.forEach { (label, value) ->
                        val selected = navVm.preferences.uiScale == value
                        // Each row keeps its own focus flag, because remember is called at that
                        // row's position in the loop; it drives the grey focus highlight.
                        var focused by remember { mutableStateOf(false) }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp * scale))
                                .then(
                                    if (focused) Modifier.background(Color(0xFF333333))
                                    else Modifier
                                )
                                .onFocusChanged { focused = it.isFocused }
                                .clickable {
                                // Copies the current preferences with only uiScale replaced, so
                                // other preference fields are kept when saving.
                                val pref = navVm.preferences.copy(uiScale = value)
                                navVm.savePreferences(pref)
                            }
                                .padding(horizontal = 12.dp * scale, vertical = 8.dp * scale),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            // The selected row is shown in the accent colour with a check mark;
                            // the others are white.
                            Text(text = label, color = if (selected) AccentRed else White, fontSize = (12.sp * scale))
                            if (selected) {
                                Text(text = "✓", color = AccentRed, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }

            // ── Language ──
            item {
                Column {
                    SettingsSectionTitle(title = "🌐 Langue")
                    // Clicking an entry sets selectedLanguage, which moves the check mark to that
                    // entry.
                    languages.forEach { lang ->
                        LanguageItem(
                            label = lang,
                            isSelected = selectedLanguage == lang,
                            onClick = { selectedLanguage = lang }
                        )
                    }
                }
            }

            // ── Profile ──
            item {
                Column {
                    SettingsSectionTitle(title = "👤 Profil")
                    // Falls back to "Aucun" while profiles are still loading or when no profile
                    // matches profileId.
                    Text(
                        text = "Profil actuel: ${currentProfile?.displayName ?: "Aucun"}",
                        color = TextGray,
                        fontSize = (12.sp * scale)
                    )
                    Spacer(Modifier.height(8.dp * scale))
                    RefreshButton(
                        onClick = {
                            currentProfile?.let {
                                // Runs only when a profile was found, so onSyncStarted is never
                                // called for a missing profile. The progress dialog then shows
                                // through syncState.
                                profileVm.refreshProfile(it)
                                onSyncStarted()
                            }
                        }
                    )
                }
            }

            // ── PIN ──
            item {
                Column {
                    SettingsSectionTitle(title = "🔒 Sécurité")
                    // Keyed on currentProfile, so the label follows the PIN saved on the profile
                    // once the profiles have loaded. A PIN saved from the dialog is written to the
                    // profile.
                    var pin by remember(currentProfile) { mutableStateOf(currentProfile?.parentalPin ?: "") }
                    // Not keyed, so the dialog's open state survives a change of currentProfile.
                    var showPinDialog by remember { mutableStateOf(false) }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(text = "Code PIN parental", color = TextGray, fontSize = (12.sp * scale))
                        Spacer(Modifier.width(8.dp * scale))
                        // Shows only whether a PIN exists ("Défini" or "Aucun"), never its digits.
                        Text(
                            text = if (pin.isNotEmpty()) "Défini" else "Aucun",
                            color = if (pin.isNotEmpty()) OrbAccent else OrbGray,
                            fontSize = (12.sp * scale),
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Spacer(Modifier.height(8.dp * scale))
                    // Opens PinEditDialog below by setting showPinDialog.
                    Button(
                        onClick = { showPinDialog = true },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp * scale),
                        colors = ButtonDefaults.buttonColors(containerColor = OrbCard),
                    ) {
                        Text("Définir / Modifier le PIN", color = OrbWhite, fontSize = (12.sp * scale), fontWeight = FontWeight.Bold)
                    }
                    if (showPinDialog) {
                        // On save, the local pin is set first, so the label changes at once. The
                        // profile copy with the new PIN is then written. If there is no profile,
                        // only the local value changes, and it is reset the next time
                        // currentProfile changes.
                        PinEditDialog(
                            currentPin = pin,
                            onDismiss = { showPinDialog = false },
                            onSave = { newPin ->
                                pin = newPin
                                currentProfile?.let { profileVm.updateProfile(it.copy(parentalPin = newPin)) }
                                showPinDialog = false
                            }
                        )
                    }
                    Spacer(Modifier.height(8.dp * scale))
                    // Parental lock switch, saved on the profile.
                    Card(
                        shape = RoundedCornerShape(12.dp * scale),
                        colors = CardDefaults.cardColors(containerColor = CardBg),
                    ) { SettingsCardContent(scale, currentProfile, profileVm)(this) }
                }
            }

            // ── Navigation buttons ──
            item {
                // Focus flag for the account button; the border width goes from 0 to 2.dp times
                // scale with a white colour only while focused.
                var accountFocused by remember { mutableStateOf(false) }
                Button(
                    onClick = { onBack() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { accountFocused = it.isFocused }
                        .border(
                            width = if (accountFocused) (2.dp * scale) else (0.dp),
                            color = if (accountFocused) White else Color.Transparent,
                            shape = RoundedCornerShape(8.dp * scale)
                        ),
                    shape = RoundedCornerShape(8.dp * scale),
                    colors = ButtonDefaults.buttonColors(containerColor = CardBg),
                ) {
                    Text(text = "👤 Mon compte", color = White, fontSize = (12.sp * scale))
                }
            }

            // ── Version ──
            item {
                // Fixed version label shown at the end of the list.
                Text(
                    text = "Version 1.0.0+1",
                    color = TextGray,
                    fontSize = (12.sp * scale),
                    modifier = Modifier.padding(top = 16.dp * scale)
                )
            }
        }
    }
}

// ── Sub-composables ────────────────────────────────────────────────────────

@Composable
internal fun SettingsSectionTitle(title: String) {
    // Section titles scale with LocalUIScale, like the rest of the screen body.
    val scale = LocalUIScale.current
    Text(
        text = title,
        modifier = Modifier.padding(start = 4.dp * scale, bottom = 8.dp * scale),
        color = OrbAccent,
        fontSize = (14.sp * scale),
        fontWeight = FontWeight.Bold
    )
}

/**
 * A selectable language row. The caller owns the selection, and this row only tracks its own focus
 * for the dark highlight.
 */
@Composable
private fun LanguageItem(
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val scale = LocalUIScale.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp * scale))
            .background(if (focused) Color(0xFF1A1A2E) else Color.Transparent)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp * scale, vertical = 12.dp * scale),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = label,
            color = if (isSelected) AccentRed else White,
            fontSize = (14.sp * scale)
        )
        if (isSelected) {
            Text(text = "✓", color = AccentRed, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Refresh button with a white focus ring. The border is always 2.dp times scale wide, and only its
 * colour changes with focus.
 */
@Composable
private fun RefreshButton(onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val scale = LocalUIScale.current
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .border(
                width = 2.dp * scale,
                color = if (focused) White else Color.Transparent,
                shape = RoundedCornerShape(8.dp * scale)
            ),
        shape = RoundedCornerShape(8.dp * scale),
        colors = ButtonDefaults.buttonColors(containerColor = OrbRed),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = "🔄 Mettre à jour le contenu",
                color = White,
                fontSize = (14.sp * scale),
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// ── Sync progress dialog ──
@Composable
private fun SyncProgressDialog(sync: SyncState, onDismiss: () -> Unit) {
    // While the sync runs, back and outside taps do nothing; the dialog closes when sync.isActive
    // turns false and the caller stops composing it. After an error (isActive stays true) they
    // dismiss it, as does the Fermer button.
    Dialog(onDismissRequest = { if (sync.error != null) onDismiss() }) {
        // The dialog uses fixed sizes and does not read LocalUIScale, so it keeps the same size at
        // every interface scale.
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF0D0D1E),
            border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFF2A2A44)),
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Title with the percentage; the same value is repeated under the bar.
                Text(
                    "Synchronisation - ${sync.progressPct}%",
                    color = OrbWhite,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 12.sp,
                )
                // An error message takes the place of the current step text while one is set.
                Text(text = sync.error ?: sync.step, color = OrbWhite, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                // The indicator reads its fraction through a lambda, so progress is read when the
                // bar is drawn.
                LinearProgressIndicator(
                    progress = { sync.progress },
                    modifier = Modifier.width(240.dp).height(6.dp).clip(RoundedCornerShape(999.dp)),
                    color = OrbRed,
                    trackColor = Color(0xFF1E293B),
                )
                Text("${sync.progressPct}%", color = OrbWhite, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                // Label and count pairs, shown side by side under the bar.
                val counts = listOf(
                    Pair("Films", sync.moviesCount),
                    Pair("Séries", sync.seriesCount),
                    Pair("Direct", sync.channelsCount),
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    counts.forEach { (label, count) ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // "%,d" adds the default locale's grouping separators, for example
                            // 12345 becomes "12,345" in an English locale.
                            Text(
                                "$label : ${"%,d".format(count)}",
                                color = OrbWhite,
                                fontWeight = FontWeight.Bold,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
                Text(
                    text = "Chargement...",
                    color = OrbWhite,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text("Veuillez patienter.", color = OrbWhite, fontSize = 11.sp)
                // The close button appears only after an error, which matches the onDismissRequest
                // rule above.
                if (sync.error != null) {
                    Button(onClick = onDismiss, colors = ButtonDefaults.buttonColors(containerColor = OrbRed)) { Text("Fermer", color = OrbWhite) }
                }
            }
        }
    }
}

// ── PIN edit dialog ──
@Composable
internal fun PinEditDialog(
    currentPin: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit
) {
    // Starts empty each time the dialog enters the composition, because the caller removes it when
    // it is closed.
    var pin by remember { mutableStateOf("") }
    val scale = LocalUIScale.current
    // Back or an outside tap calls onDismiss, which closes the dialog without saving.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(16.dp * scale),
            color = Color(0xFF141424),
            border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFF20203F))
        ) {
            Column(
                modifier = Modifier.padding(20.dp * scale),
                verticalArrangement = Arrangement.spacedBy(12.dp * scale)
            ) {
                Text(
                    text = "Modifier le PIN",
                    color = OrbWhite,
                    fontWeight = FontWeight.Bold,
                    fontSize = (14.sp * scale)
                )
                // Rejects any edit as a whole unless the result is at most four characters, all
                // digits. For example, typing a fifth digit or pasting "12a" leaves the field
                // unchanged, while deleting to empty is allowed.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { if (it.length <= 4 && it.all { c -> c.isDigit() }) pin = it },
                    label = { Text("Nouveau PIN (4 chiffres)", fontSize = (12.sp * scale)) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = OrbAccent, unfocusedBorderColor = OrbDivider),
                    modifier = Modifier.fillMaxWidth()
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp * scale)) {
                    // Enabled only at exactly four digits, so onSave never receives a shorter PIN
                    // from this dialog.
                    Button(
                        onClick = { onSave(pin) },
                        enabled = pin.length == 4,
                        shape = RoundedCornerShape(8.dp * scale),
                        colors = ButtonDefaults.buttonColors(containerColor = OrbRed),
                    ) {
                        Text("Enregistrer", color = OrbWhite, fontSize = (12.sp * scale), fontWeight = FontWeight.Bold)
                    }
                    // Cancel does the same as dismissing: the typed PIN is dropped.
                    OutlinedButton(
                        onClick = onDismiss,
                        shape = RoundedCornerShape(8.dp * scale),
                        border = androidx.compose.foundation.BorderStroke(1.dp, OrbGray),
                    ) {
                        Text("Annuler", color = OrbGray, fontSize = (12.sp * scale))
                    }
                }
            }
        }
    }
}
