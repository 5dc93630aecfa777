/*
 * Turns a list index into a content type by passing that index's item to the given function.
 */
package com.dalvofen.ai.ui.assistant

import kotlin.jvm.internal.Lambda

class ConversationPreviewItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
