package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun hideAdjustIndicatorsAfterDelay(
    isAdjustingVolume: MutableState<Boolean>, isAdjustingBrightness: MutableState<Boolean>,
) {
    delay(1500) // 1.5 seconds before hiding
    // Both flags are cleared together after the wait. Cancellation during the delay leaves them
    // unchanged.
    setAdjustingVolume(isAdjustingVolume, false)
    setAdjustingBrightness(isAdjustingBrightness, false)
}
