/*
 * Lists the voice input states that the input bar shows and styles.
 */
package com.dalvofen.ai.ui.assistant

enum class VoiceInputStatus {
    IDLE,
    CONNECTING,
    LISTENING,
    STOPPING,
    ERROR,
}
