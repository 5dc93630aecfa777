/*
 * Marks which side wrote a chat message: the user or the assistant.
 */
package com.dalvofen.ai.ui.assistant

enum class MessageRole {
    USER,
    ASSISTANT
}
