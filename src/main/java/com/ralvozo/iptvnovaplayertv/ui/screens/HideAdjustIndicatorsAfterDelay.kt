/*
 * Waits 1.5 seconds, then clears the volume and brightness adjustment flags in that order;
 * cancelling the calling coroutine during the wait leaves both flags set.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

@Suppress("FunctionName")
suspend fun hideAdjustIndicatorsAfterDelay(
    isAdjustingVolume: MutableState<Boolean>,
    isAdjustingBrightness: MutableState<Boolean>,
) {
    delay(1500) // 1.5 seconds before hiding
    setAdjustingVolume(isAdjustingVolume, false)
    setAdjustingBrightness(isAdjustingBrightness, false)
}
