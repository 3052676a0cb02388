/*
 * Suspends in a pointer-input block handling taps; only a long press acts, clearing the lock flag
 * through setLocked, while plain taps do nothing.
 */
package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectTapToUnlock(
    isLocked: MutableState<Boolean>,
) {
    // A long press unlocks the screen
    detectTapGestures(onLongPress = {
        setLocked(isLocked, false)
    })
}
