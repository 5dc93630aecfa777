/*
 * Handles each press only when voice input is allowed at that moment, calling the press callback
 * and waiting for release, then calling the release callback even if the wait is cancelled.
 */
package com.dalvofen.ai.ui.assistant

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * All three values are read through State on each press, so the latest callbacks apply without
 * restarting detection.
 */
suspend fun PointerInputScope.detectVoiceTapGestures(canStartVoice: State<Boolean>,
    currentOnVoicePress: State<() -> Unit>,
    currentOnVoiceRelease: State<() -> Unit>) {
    detectTapGestures(
        onPress = {
            if (canStartVoice.value) {
                currentOnVoicePress.value.invoke()
                try {
                    tryAwaitRelease()
                } finally {
                    currentOnVoiceRelease.value.invoke()
                }
            }
        }
    )
}
