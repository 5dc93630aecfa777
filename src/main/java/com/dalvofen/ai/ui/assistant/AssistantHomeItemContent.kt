package com.dalvofen.ai.ui.assistant

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Lambda

class AssistantHomeItemContent(
    private val items: List<Any?>,
    private val onSuggestionSelected: (AssistantSuggestion) -> Unit,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Record whether the scope and the index changed since the last composition
        var dirty = changed
        // Scope state uses bits 1-2 of changed: 4 means changed, 2 means unchanged.
        if (changed and 6 == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // Index state uses bits 4-5: 32 means changed, 16 means unchanged.
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when the masked bits equal 2|16|128 (146) and the composer allows skipping;
        // any changed bit forces a recompose.
        if (dirty and 0x93 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321, dirty, -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        // Unchecked cast: every entry in items must be an AssistantSuggestion, or this throws
        // ClassCastException.
        val suggestion = items[index] as AssistantSuggestion
        // The card and its spacer form one replaceable group per item.
        composer.startReplaceGroup(-68036994)
        sourceInformation(composer, "C*318@12037L48,319@12098L30:AssistantScreen.kt#w6ter3")
        SuggestionCard(suggestion, onSuggestionSelected, composer, 0)
        // A 12dp gap follows every card, including the last.
        Spacer(Modifier.height(12.dp), composer, 6)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
