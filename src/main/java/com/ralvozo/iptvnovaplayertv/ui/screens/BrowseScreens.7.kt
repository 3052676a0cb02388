package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralvozo.iptvnovaplayertv.R

internal val OrbWhite = Color.White

// ─────────────────────────────────────────────────────────
// Botón atrás compartido
// ─────────────────────────────────────────────────────────
@Composable
private fun BrowseBackButton(onBack: () -> Unit) {
    // While focused, the button gets a filled background and white border; otherwise it is
    // transparent with a dim outline.
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged must come before clickable so it sees the focus target clickable adds; placed
    // after it, focus is never reported and the highlight never shows.
    Surface(
        modifier         = Modifier
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onBack),
        shape            = RoundedCornerShape(8.dp),
        color            = if (focused) Color(0xFF1C1C2E) else Color.Transparent,
        border           = BorderStroke(1.dp, if (focused) OrbWhite else Color(0xFF2A2A40)),
    ) {
        // AutoMirrored flips the arrow in right-to-left layouts; the content description is the
        // button's only spoken label.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.content_desc_back),
            tint     = OrbWhite,
            modifier = Modifier.padding(8.dp).size(18.dp),
        )
    }
}
