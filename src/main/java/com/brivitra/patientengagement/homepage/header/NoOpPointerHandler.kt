package com.brivitra.patientengagement.homepage.header

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer handler that detects taps and does nothing with them.
 */
internal object NoOpPointerHandler : PointerInputEventHandler {
    /**
     * `detectTapGestures` consumes each tap, so it stops at this element.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {})
    }
}
