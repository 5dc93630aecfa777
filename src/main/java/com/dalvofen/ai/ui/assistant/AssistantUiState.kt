/*
 * Immutable snapshot of the assistant screen; updates use copy(), and the defaults give an empty,
 * idle, non-loading starting state.
 */
package com.dalvofen.ai.ui.assistant

data class AssistantUiState(
    val input: String = "",
    val suggestionOffset: Int = 0,
    val messages: List<AssistantMessage> = emptyList(),
    val notice: String? = null,
    val voiceStatus: VoiceInputStatus = VoiceInputStatus.IDLE,
    val isLoading: Boolean = false
)
