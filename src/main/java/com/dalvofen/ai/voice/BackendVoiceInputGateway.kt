/*
 * Streams microphone PCM audio to a speech-recognition WebSocket and reports transcripts,
 * completion or one error to a VoiceInputListener. Each start makes a Session that becomes
 * `current`, and every callback, frame and timeout checks `current === s`, so work from a replaced
 * or ended session is dropped. Audio is buffered until the server sends "ready", then flushed. The
 * stop message goes out only once both ready and stop have happened. complete and fail clear
 * `current` first, so only the first of them reaches the listener.
 */
package com.dalvofen.ai.voice

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.net.ConnectException
import java.util.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

class BackendVoiceInputGateway(
    private val client: WebSocket.Factory,
    private val websocketUrl: String,
    private val scope: CoroutineScope,
    private val recorder: AudioRecorder = PcmAudioRecorder(scope),
) : VoiceInputGateway {
    private val messages = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build().adapter(AsrServerMessage::class.java)
    @Volatile private var current: Session? = null
    /**
     * Any previous session is cancelled silently first. onListening is skipped if setup already
     * failed the session, for example through the recorder error callback. A malformed URL
     * surfaces as IllegalArgumentException and is reported through fail.
     */
    override fun start(listener: VoiceInputListener) { cancel(); val s = Session(listener); current = s; try { s.socket = client.newWebSocket(Request.Builder().url(websocketUrl).build(), SocketListener(s)); armTimeout(s, CONNECTION_TIMEOUT_MS, "语音连接超时，请检查网络后重试。"); recorder.start({ frame -> scope.launch { sendOrBuffer(s, frame.toByteString()) } }, { scope.launch { fail(s, "无法读取麦克风，请检查系统设置。") } }); if (current === s) s.listener.onListening() } catch (_: IllegalArgumentException) { fail(s, "语音服务地址不可用，请检查配置。") } }
    /**
     * The stopping flag makes repeated calls no-ops. The 12 s completion timeout replaces the
     * connection timeout. yield lets frame coroutines that are already queued run before stopReady
     * is set.
     */
    override fun stop() { val s = current ?: return; if (s.stopping) return; s.stopping = true; recorder.stop(); armTimeout(s, COMPLETION_TIMEOUT_MS, "语音识别超时，请重试；已识别文字可编辑后发送。"); scope.launch { yield(); if (current !== s) return@launch; s.stopReady = true; if (s.ready) sendStop(s) } }
    /**
     * Unlike fail, this never notifies the listener.
     */
    override fun cancel() { val s = current ?: return; current = null; s.stopping = true; s.timeout?.cancel(); s.pendingAudio.clear(); recorder.stop(); s.socket?.cancel() }
    // Until the server reports ready, audio is buffered up to MAX_PENDING_AUDIO_BYTES.
    private fun sendOrBuffer(s: Session, audio: ByteString) { if (current !== s || s.stopSent) return; if (!s.ready) { if (s.pendingBytes + audio.size > MAX_PENDING_AUDIO_BYTES) return fail(s, "语音连接超时，请检查网络后重试。"); s.pendingAudio.addLast(audio); s.pendingBytes += audio.size; return }; val socket = s.socket; if (socket == null || !socket.send(audio)) fail(s, "语音连接已断开，请重试。") }
    /**
     * stopSent stops the ready handler and stop from both sending the message. It also makes
     * sendOrBuffer drop any later audio.
     */
    private fun sendStop(s: Session) { if (s.stopSent) return; s.stopSent = true; val socket = s.socket; if (socket == null || !socket.send("""{"type":"stop"}""")) fail(s, "语音连接已断开，请重试。") }
    /**
     * The new job replaces the previous timeout. A late firing does nothing because fail ignores
     * sessions that are no longer current.
     */
    private fun armTimeout(s: Session, duration: Long, message: String) { s.timeout?.cancel(); s.timeout = scope.launch { delay(duration); fail(s, message) } }
    /**
     * Closes with code 1000. The onClosing and onClosed callbacks that follow reach fail, but
     * `current` is already null, so they are ignored.
     */
    private fun complete(s: Session) { if (current !== s) return; current = null; s.stopping = true; s.timeout?.cancel(); s.pendingAudio.clear(); recorder.stop(); s.socket?.close(1000, "done"); s.listener.onCompleted() }
    private fun fail(s: Session, message: String) { if (current !== s) return; current = null; s.stopping = true; s.timeout?.cancel(); s.pendingAudio.clear(); recorder.stop(); s.socket?.cancel(); s.listener.onError(message) }

    private class Session(val listener: VoiceInputListener) {
        var socket: WebSocket? = null
        val pendingAudio = ArrayDeque<ByteString>()
        /**
         * This holds the running total of bytes in pendingAudio. It is kept in step on both add
         * and flush.
         */
        var pendingBytes = 0
        var timeout: Job? = null
        var ready = false
        var stopReady = false
        @Volatile var stopping = false
        var stopSent = false
    }

    private inner class SocketListener(private val s: Session) : WebSocketListener() {
        /**
         * Announces the stream format: 16-bit little-endian PCM, 16000 Hz, mono.
         */
        override fun onOpen(webSocket: WebSocket, response: Response) { scope.launch { if (current !== s) return@launch; if (!webSocket.send("""{"type":"start","format":"pcm_s16le","sample_rate":16000,"channels":1}""")) fail(s, "语音连接已断开，请重试。") } }
        override fun onMessage(webSocket: WebSocket, text: String) { scope.launch {
            if (current !== s) return@launch
            try {
                val event = messages.fromJson(text) ?: throw JsonDataException("Missing event")
                // A duplicate ready is ignored. After stop the timeout is the completion one, so
                // it is kept. Every other type returns, so only the first ready falls through to
                // the flush.
                when (event.type) { "ready" -> if (s.ready) return@launch else { s.ready = true; if (!s.stopping) s.timeout?.cancel() }; "transcript" -> return@launch s.listener.onTranscript(event.text, event.isFinal); "completed" -> return@launch complete(s); "error" -> return@launch fail(s, event.message); else -> return@launch }
                // Flush the audio buffered before the server became ready.
                while (s.pendingAudio.isNotEmpty()) { val frame = s.pendingAudio.removeFirst(); s.pendingBytes -= frame.size; if (!webSocket.send(frame)) return@launch fail(s, "语音连接已断开，请重试。") }
                // Sends the stop message here when stop was requested before the server became
                // ready.
                if (s.stopReady) sendStop(s)
            } catch (_: IOException) { fail(s, "语音服务返回了无法识别的数据。") } catch (_: JsonDataException) { fail(s, "语音服务返回了无法识别的数据。") }
        } }
        /**
         * Connection refused to a loopback or emulator-host address gets a local test-service
         * message instead of the generic one.
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { val message = when { response?.code == 401 -> "内测登录已失效，请重新输入邀请码。"; response?.code == 429 -> "语音请求较多或今日内测额度已用完，请稍后重试。"; t is ConnectException && (webSocket.request().url.host in setOf("127.0.0.1", "localhost", "::1", "10.0.2.2")) -> "无法连接电脑上的测试服务，请检查 USB 连接或测试服务是否启动。"; else -> "无法连接语音识别服务，请检查网络后重试。" }; scope.launch { fail(s, message) } }
        /**
         * A close started by the server before completed is treated as a failure. The close echoes
         * the server's code.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null); scope.launch { fail(s, "语音连接提前结束，请重试。") } }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { scope.launch { fail(s, "语音连接已断开，请重试。") } }
    }

    companion object {
        const val CONNECTION_TIMEOUT_MS = 15_000L
        const val COMPLETION_TIMEOUT_MS = 12_000L
        /**
         * At the announced 16000 samples/s × 2 bytes × 1 channel = 32000 bytes/s, this buffers 15
         * s of audio.
         */
        const val MAX_PENDING_AUDIO_BYTES = 480_000
    }
}
