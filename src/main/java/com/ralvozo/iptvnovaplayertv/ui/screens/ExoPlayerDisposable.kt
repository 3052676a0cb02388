/*
 * Releases the wrapped ExoPlayer when Compose disposes the effect that returned this result.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerDisposable(
    val exoPlayer: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.release()
    }
}
