/*
 * Lists six icon kinds a suggested question can show, including GENERAL.
 */
package com.dalvofen.ai.ui.assistant

enum class SuggestionIcon {
    REPAIR,
    AIRCON,
    WATER,
    WASHER,
    FRIDGE,
    GENERAL
}
