/*
 * Robolectric tests that drive AssistantViewModel through BackendVoiceInputGateway against
 * TestBackend's mock server, with the microphone shadowed so it delivers paced frames. The first
 * test scripts a streaming-recognition socket and checks that the typed text plus the final
 * transcript goes out as one query. The second checks that a refused socket upgrade ends in an
 * error, a notice and a cleared token.
 */
package com.dalvofen.ai.voice

import com.dalvofen.ai.TestBackend
import com.dalvofen.ai.awaitUntil
import com.dalvofen.ai.data.AssistantRepository
import com.dalvofen.ai.ui.assistant.AssistantViewModel
import com.dalvofen.ai.ui.assistant.VoiceInputStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class VoiceInputTest {
    private val backend = TestBackend()
    /**
     * The gateway's socket URL comes from the mock server's base URL, so the upgrade and the query
     * reach the same server.
     */
    private val viewModel = AssistantViewModel(
        BackendVoiceInputGateway(backend.client, backendAsrWebSocketUrl(backend.server.url("/").toString()), CoroutineScope(Dispatchers.Main)),
        AssistantRepository(backend.api()),
    )

    @Before
    fun pacedMicrophone() {
        // The microphone delivers its 100 ms frames in real time, as a device's does.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Sleeping per read paces audio so the socket receives it over time rather than in
                // one burst.
                Thread.sleep(100)
                // Reporting the full requested size makes every read count as a whole frame.
                return sizeInBytes
            }
        })
    }

    @Test
    fun spokenQuestionIsStreamedTranscribedAndSent() {
        val audioBytes = AtomicInteger()
        // Enqueued before the query reply because the mock server answers requests in order, and
        // the upgrade comes first.
        backend.server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Matches on substrings, so any message containing the quoted word triggers the
                // reply.
                if ("\"start\"" in text) webSocket.send("""{"type":"ready"}""")
                if ("\"stop\"" in text) {
                    webSocket.send("""{"type":"transcript","text":"空调 想找人清洗","is_final":true}""")
                    webSocket.send("""{"type":"completed"}""")
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                audioBytes.addAndGet(bytes.size)
            }
        }))
        backend.reply(200, """{"message":"找到 0 条","area_notice":null,"items":[]}""")
        backend.store.save("t1")
        viewModel.updateInput("江南")
        viewModel.startVoiceInput()
        assertEquals(VoiceInputStatus.LISTENING, viewModel.state.value.voiceStatus)
        // Stopping only after at least 3200 bytes arrived ensures the stop message follows real
        // audio.
        awaitUntil { audioBytes.get() >= 3200 }
        viewModel.finishVoiceInputAndSend()
        // Two messages means the sent question and the backend's answer.
        awaitUntil { viewModel.state.value.messages.size == 2 && !viewModel.state.value.isLoading }
        val upgrade = backend.server.takeRequest()
        assertEquals("/asr/stream", upgrade.path)
        assertEquals("Bearer t1", upgrade.getHeader("Authorization"))
        assertEquals("""{"query":"江南 空调 想找人清洗"}""", backend.server.takeRequest().body.readUtf8())
        // Audio must reach the server only in whole 3200-byte chunks.
        assertEquals(0, audioBytes.get() % 3200)
        assertEquals(VoiceInputStatus.IDLE, viewModel.state.value.voiceStatus)
    }

    @Test
    fun refusedUpgradeEndsInItsMessage() {
        backend.store.save("old")
        // As the only queued response, the 401 answers the socket upgrade itself.
        backend.reply(401)
        viewModel.startVoiceInput()
        awaitUntil { viewModel.state.value.voiceStatus == VoiceInputStatus.ERROR }
        assertEquals("内测登录已失效，请重新输入邀请码。", viewModel.state.value.notice)
        // A 401 also clears the stored token.
        assertNull(backend.store.token.value)
        assertTrue(viewModel.state.value.messages.isEmpty())
    }
}
