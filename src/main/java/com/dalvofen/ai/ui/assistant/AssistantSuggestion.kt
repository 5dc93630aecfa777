/*
 * Pairs an icon with the text of one suggestion offered to the user.
 */
package com.dalvofen.ai.ui.assistant

data class AssistantSuggestion(
    val icon: SuggestionIcon,
    val text: String,
)
