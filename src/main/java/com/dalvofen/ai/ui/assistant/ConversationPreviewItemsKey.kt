/*
 * Turns a list index into an item key by applying the key function to that item.
 */
package com.dalvofen.ai.ui.assistant

import kotlin.jvm.internal.Lambda

class ConversationPreviewItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
