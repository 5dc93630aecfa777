/*
 * Draws one row of the home list by looking up the entry at the index, casting it to a suggestion,
 * and showing its card wired to the selection callback, followed by 12 dp of space.
 */
package com.dalvofen.ai.ui.assistant

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Item content for the home list: renders the suggestion card at the given index.
class AssistantHomeItemContent(
    private val items: List<Any?>,
    private val onSuggestionSelected: (AssistantSuggestion) -> Unit,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Any entry that is null or not a suggestion makes this cast throw.
        val suggestion = items[index] as AssistantSuggestion
        SuggestionCard(suggestion, onSuggestionSelected)
        Spacer(Modifier.height(12.dp))
    }
}
