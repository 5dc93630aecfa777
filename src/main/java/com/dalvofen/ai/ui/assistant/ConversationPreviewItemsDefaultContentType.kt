/*
 * A content-type function that ignores its argument and returns null.
 */
package com.dalvofen.ai.ui.assistant

import kotlin.jvm.internal.Lambda

object ConversationPreviewItemsDefaultContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
