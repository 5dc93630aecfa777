/*
 * Describes one result card attached to an assistant message; kind defaults to "service", and
 * refresh time and price may be null.
 */
package com.dalvofen.ai.ui.assistant

data class AssistantResultItem(
    val externalId: String,
    val title: String,
    val categoryName: String,
    val refreshedAt: String?,
    val sourceLabel: String,
    val verificationLabel: String,
    val matchReasons: List<String>,
    val resultKind: String = "service",
    val priceLabel: String? = null,
)
