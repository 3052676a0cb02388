/*
 * Renders the body of the player's popup menu for the given activeMenu: a header, then one
 * selectable row per option, with the current choice marked. It holds no state of its own. The
 * caller supplies the track lists and current selections and gets each pick back through the
 * matching callback, so the mark moves only when the caller recomposes with the new selection.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun PopupMenuAreaContent(
    activeMenu: ActiveMenu,
    videoTracks: List<Pair<Int, String>>,
    selectedVidIdx: Int,
    subtitleTracks: List<Pair<Int, String>>,
    selectedSubIdx: Int,
    speedIdx: Int,
    sleepMinutes: Int,
    onSelectQuality: (Int) -> Unit,
    onSelectSub: (Int) -> Unit,
    onDisableSub: () -> Unit,
    onSelectSpeed: (Int) -> Unit,
    onSelectSleep: (Int) -> Unit
) {
    Column(
        modifier = Modifier
            .padding(8.dp)
            .widthIn(min = 180.dp, max = 240.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        when (activeMenu) {
            ActiveMenu.QUALITY -> {
                MenuHeader("Qualité vidéo")
                // Quality is chosen by list position, not track id, and -1 stands for Auto. With
                // three tracks, the possible values are -1, 0, 1 and 2.
                SubMenuItem("Auto", selectedVidIdx == -1, { onSelectQuality(-1) })
                videoTracks.forEachIndexed { index, (_, quality) ->
                    SubMenuItem(quality, index == selectedVidIdx) { onSelectQuality(index) }
                }
            }
            ActiveMenu.SUBTITLES -> {
                MenuHeader("Sous-titres")
                // Unlike quality, subtitles use the pair's first element (the track id) for both
                // marking and the callback. -1 marks the off row, which calls onDisableSub rather
                // than onSelectSub.
                SubMenuItem("Désactivé", selectedSubIdx == -1, onDisableSub)
                subtitleTracks.forEach { (id, name) ->
                    SubMenuItem(languageName(name), id == selectedSubIdx) { onSelectSub(id) }
                }
            }
            ActiveMenu.SPEED -> {
                MenuHeader("Vitesse de lecture")
                // speedIdx is a position in SPEED_LABELS, so a value outside that range leaves no
                // row marked.
                SPEED_LABELS.forEachIndexed { i, label ->
                    SubMenuItem(label, i == speedIdx) { onSelectSpeed(i) }
                }
            }
            ActiveMenu.SLEEP -> {
                MenuHeader("Arrêt programmé")
                // Zero is the off value. If SLEEP_OPTIONS also held 0, two rows would be marked.
                SubMenuItem("Désactivé", sleepMinutes == 0) { onSelectSleep(0) }
                SLEEP_OPTIONS.forEach { min ->
                    SubMenuItem("$min minutes", sleepMinutes == min) { onSelectSleep(min) }
                }
            }
            ActiveMenu.NONE -> {}
        }
    }
}
