/*
 * Describes one chat entry by id, sender role and text, with an attached result list that is empty
 * by default.
 */
package com.dalvofen.ai.ui.assistant

data class AssistantMessage(
    val id: Long,
    val role: MessageRole,
    val text: String,
    val results: List<AssistantResultItem> = emptyList(),
)
