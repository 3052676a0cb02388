/*
 * Draws a fixed-height red button for moving to the next episode; a click runs the optional
 * callback and then hides the button by clearing showNextEp.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun NextEpisodeButton(
    onNextEpisode: (() -> Unit)?,
    showNextEp: MutableState<Boolean>,
) {
    // The click lambda is kept across recompositions and rebuilt only when onNextEpisode changes.
    Button(
        onClick = remember(onNextEpisode) {
            {
                onNextEpisode?.invoke()
                // Runs even when onNextEpisode is null, so the button still hides.
                showNextEp.value = false
            }
        },
        modifier = Modifier.height(52.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = AccentRed,
        ),
        content = { Text("Next Episode") })
}
