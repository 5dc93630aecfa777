/*
 * Keeps the assistant screen's state in one StateFlow and drives typed queries, suggestion
 * rotation and voice dictation. A query appends a user message and a placeholder assistant
 * message, then a coroutine calls the query gateway and swaps the placeholder for the answer text
 * and mapped results, or for an error text chosen by HTTP status. Voice input snapshots the typed
 * text, streams partial and final transcripts into the input through composeTranscript, and can
 * submit once the engine completes. Private fields shared by submit and the voice callbacks track
 * that session, and newConversation and onCleared cancel both the engine and any running query.
 */
package com.dalvofen.ai.ui.assistant

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalvofen.ai.data.AssistantQueryGateway
import com.dalvofen.ai.voice.VoiceInputGateway
import com.dalvofen.ai.voice.VoiceInputListener
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.util.concurrent.CancellationException

class AssistantViewModel(
    private val voiceInput: VoiceInputGateway? = null,
    private val assistantQuery: AssistantQueryGateway? = null,
) : ViewModel() {
    private val _state = MutableStateFlow(AssistantUiState())
    val state: StateFlow<AssistantUiState> = _state.asStateFlow()
    /**
     * Input trimmed at voice start; transcripts are appended after it.
     */
    private var voiceBaseInput: String = ""
    /**
     * Final transcript segments in arrival order for the current voice session.
     */
    private val finalSegments = mutableListOf<String>()
    /**
     * Set by finishVoiceInputAndSend so onCompleted submits; cleared on completion, error or a new
     * session.
     */
    private var submitAfterVoice = false
    /**
     * Becomes true on the first non-blank transcript, so a session that heard nothing never
     * auto-submits.
     */
    private var hasVoiceTranscript = false
    /**
     * Kept only so newConversation and onCleared can cancel an in-flight query.
     */
    private var queryJob: Job? = null

    fun updateInput(value: String) {
        _state.update { it.copy(input = value.take(MAX_INPUT_LENGTH)) }
    }

    fun selectSuggestion(suggestion: String) {
        _state.update { it.copy(input = suggestion) }
    }

    fun rotateSuggestions() {
        _state.update {
            // Advances by one page and wraps: with six suggestions the offset cycles 0, 3, 0.
            it.copy(suggestionOffset = (it.suggestionOffset + VISIBLE_SUGGESTIONS) % SUGGESTIONS.size)
        }
    }

    fun submit() {
        // Blocked while a query runs or a voice session is connecting, listening or stopping;
        // onCompleted sets IDLE before calling submit so this guard lets the auto-submit through.
        if (_state.value.isLoading || (_state.value.voiceStatus != VoiceInputStatus.IDLE && _state.value.voiceStatus != VoiceInputStatus.ERROR)) return
        val query = _state.value.input.trim()
        if (query.isEmpty()) return
        // Ids come from the highest existing id: with messages 1 and 2 the user message gets 3 and
        // the placeholder 4; an empty list gives 1 and 2.
        val nextId = (_state.value.messages.maxOfOrNull { it.id } ?: 0L) + 1L
        _state.update {
            it.copy(
                input = "",
                isLoading = true,
                messages = it.messages + listOf(
                    AssistantMessage(nextId, MessageRole.USER, query),
                    AssistantMessage(nextId + 1, MessageRole.ASSISTANT, "正在查询松原本地信息…"),
                ),
            )
        }
        val gateway = assistantQuery
        if (gateway == null) {
            // replaceAssistantMessage also clears isLoading, so the screen is not left waiting.
            replaceAssistantMessage(nextId + 1, "当前未配置后端查询服务，请检查开发环境。")
            return
        }
        queryJob = viewModelScope.launch {
            try {
                val outcome = gateway.query(query)
                // Message and area notice are joined by a newline, skipping null or blank parts.
                val answerText = listOfNotNull(outcome.message, outcome.areaNotice)
                    .filter { it.isNotBlank() }
                    .joinToString("\n")
                val results = outcome.items.map { item ->
                    AssistantResultItem(
                        externalId = item.externalId,
                        title = item.title,
                        categoryName = item.categoryName,
                        refreshedAt = item.refreshedAt,
                        sourceLabel = item.sourceLabel,
                        verificationLabel = item.verificationLabel,
                        matchReasons = item.matchReasons,
                        resultKind = item.resultKind,
                        priceLabel = item.priceLabel,
                    )
                }
                replaceAssistantMessage(nextId + 1, answerText, results)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Non-HTTP errors give a null code and fall to the generic text.
                val message = when ((error as? HttpException)?.code()) {
                    401 -> "内测登录已失效，请重新输入邀请码。"
                    429 -> "请求较多或已达到今日内测额度，请稍后重试。"
                    else -> "查询失败，请确认后端服务和网络连接后重试。"
                }
                replaceAssistantMessage(nextId + 1, message)
                // The same text is also raised as a notice, in addition to the message bubble.
                _state.update { it.copy(notice = message) }
            }
        }
    }

    fun newConversation() {
        voiceInput?.cancel()
        queryJob?.cancel()
        submitAfterVoice = false
        hasVoiceTranscript = false
        voiceBaseInput = ""
        finalSegments.clear()
        // Replaces the whole state, dropping messages, input, notice and suggestion offset.
        _state.value = AssistantUiState()
    }

    fun startVoiceInput() {
        val engine = voiceInput ?: run {
            _state.update { it.copy(notice = "当前设备未配置语音识别。") }
            return
        }
        // A second start while a session is active is ignored.
        if (_state.value.voiceStatus == VoiceInputStatus.CONNECTING ||
            _state.value.voiceStatus == VoiceInputStatus.LISTENING ||
            _state.value.voiceStatus == VoiceInputStatus.STOPPING
        ) return
        voiceBaseInput = _state.value.input.trim()
        finalSegments.clear()
        submitAfterVoice = false
        hasVoiceTranscript = false
        _state.update { it.copy(voiceStatus = VoiceInputStatus.CONNECTING) }
        engine.start(object : VoiceInputListener {
            override fun onListening() {
                _state.update { it.copy(voiceStatus = VoiceInputStatus.LISTENING) }
            }

            override fun onTranscript(text: String, isFinal: Boolean) {
                if (text.isBlank()) return
                hasVoiceTranscript = true
                // Consecutive identical finals are stored once, so an engine repeating "a" then
                // "a" yields one segment.
                if (isFinal && finalSegments.lastOrNull() != text) {
                    finalSegments.add(text)
                }
                // A final result is already in finalSegments, so no partial is shown after it.
                val partial = if (isFinal) "" else text
                _state.update { it.copy(input = composeTranscript(partial).take(MAX_INPUT_LENGTH)) }
            }

            override fun onCompleted() {
                _state.update { it.copy(voiceStatus = VoiceInputStatus.IDLE) }
                // Submits only if the user asked to send and something was transcribed.
                if (submitAfterVoice && hasVoiceTranscript) submit()
                submitAfterVoice = false
            }

            override fun onError(message: String) {
                submitAfterVoice = false
                _state.update { it.copy(voiceStatus = VoiceInputStatus.ERROR, notice = message) }
            }
        })
    }

    fun finishVoiceInputAndSend() {
        // Only an active session can be stopped; STOPPING also keeps a second press from calling
        // stop again.
        if (_state.value.voiceStatus == VoiceInputStatus.CONNECTING || _state.value.voiceStatus == VoiceInputStatus.LISTENING) {
            submitAfterVoice = true
            _state.update { it.copy(voiceStatus = VoiceInputStatus.STOPPING) }
            voiceInput?.stop()
        }
    }

    fun microphonePermissionGranted() {
        _state.update { it.copy(voiceStatus = VoiceInputStatus.IDLE, notice = "麦克风权限已开启，请按住语音按钮说话。") }
    }

    fun microphonePermissionDenied() {
        _state.update {
            it.copy(
                voiceStatus = VoiceInputStatus.ERROR,
                notice = "需要麦克风权限才能使用语音输入，请在系统设置中允许。",
            )
        }
    }

    fun handleMenuAction(label: String) {
        _state.update { it.copy(notice = "${label}将在后续阶段接入。") }
    }

    fun clearNotice() {
        _state.update { it.copy(notice = null) }
    }

    override fun onCleared() {
        voiceInput?.cancel()
        queryJob?.cancel()
        super.onCleared()
    }

    // Typed text before voice input, then the final segments, then the current partial result.
    private fun composeTranscript(partial: String): String {
        // Blank parts are dropped: base "x", finals ["a"], partial "b" gives "x a b"; with an
        // empty partial, "x a".
        return (listOf(voiceBaseInput) + finalSegments + listOf(partial))
            .filter { it.isNotBlank() }
            .joinToString(separator = " ")
    }

    /**
     * Updates the message with the given id in place and always clears isLoading; no message
     * changes if the id is absent.
     */
    private fun replaceAssistantMessage(
        messageId: Long,
        text: String,
        results: List<AssistantResultItem> = emptyList(),
    ) {
        _state.update { current ->
            current.copy(
                isLoading = false,
                messages = current.messages.map { item ->
                    if (item.id == messageId) item.copy(text = text, results = results) else item
                },
            )
        }
    }

    companion object {
        const val MAX_INPUT_LENGTH = 1_000
        const val VISIBLE_SUGGESTIONS = 3

        val SUGGESTIONS = listOf(
            AssistantSuggestion(SuggestionIcon.REPAIR, "江南有没有专业的家电维修师傅？"),
            AssistantSuggestion(SuggestionIcon.GENERAL, "看看松原的租房信息"),
            AssistantSuggestion(SuggestionIcon.FRIDGE, "想买二手冰箱，有哪些信息？"),
            AssistantSuggestion(SuggestionIcon.AIRCON, "空调制冷效果不好，想找人清洗"),
            AssistantSuggestion(SuggestionIcon.WATER, "净水器漏水了，想找人检查"),
            AssistantSuggestion(SuggestionIcon.WASHER, "洗衣机不排水，想尽快维修"),
        )
    }
}
