package com.dalvofen.ai.ui.assistant

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Item content for the conversation preview list: renders the message at the given index.
class ConversationPreviewItem(
    private val items: List<AssistantMessage>,
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be below items.size, or the lookup throws IndexOutOfBoundsException.
        val message = items[index]
        MessageBubble(message = message)
    }
}
