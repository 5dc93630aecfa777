package com.dalvofen.ai.voice

import com.squareup.moshi.Json

/** Any message of the speech socket's server: ready, transcript, completed or error. */
data class AsrServerMessage(
    val type: String = "",
    val text: String = "",
    @Json(name = "is_final") val isFinal: Boolean = false,
    val message: String = "语音识别失败，请重试。",
)

/** The speech socket under the backend's base URL, with http(s) mapped to ws(s). */
fun backendAsrWebSocketUrl(baseUrl: String): String =
    "${baseUrl.trimEnd('/')}/asr/stream".replaceFirst(Regex("^http", RegexOption.IGNORE_CASE), "ws")
