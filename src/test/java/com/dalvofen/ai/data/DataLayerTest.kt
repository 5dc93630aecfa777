/*
 * Checks the data layer against a MockWebServer: the beta token's life cycle, the health status,
 * and text queries with trimming, capping and error messages. Replies are queued in the order the
 * requests are expected, since MockWebServer serves them first in, first out.
 */
package com.dalvofen.ai.data

import androidx.test.core.app.ApplicationProvider
import com.dalvofen.ai.TestBackend
import com.dalvofen.ai.awaitUntil
import com.dalvofen.ai.ui.HealthViewModel
import com.dalvofen.ai.ui.assistant.AssistantResultItem
import com.dalvofen.ai.ui.assistant.AssistantViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * A fresh backend for each test, since JUnit creates a new instance for each test method.
     */
    private val backend = TestBackend()

    @Test
    fun tokenIsSentKeptAcrossRestartAndEndedBy401() {
        val api = backend.api<BetaApi>()
        backend.reply(200)
        backend.reply(200)
        backend.reply(401)
        // The first call goes out before any token is saved, so it carries no Authorization
        // header.
        runBlocking { api.me() }
        assertNull(backend.server.takeRequest().getHeader("Authorization"))
        backend.store.save("t1")
        // A second store over the same preferences already reads the saved token.
        assertEquals("t1", BetaSessionStore(ApplicationProvider.getApplicationContext()).token.value)
        runBlocking { api.me() }
        // The third reply is 401: Retrofit throws HttpException and the interceptor clears the
        // token.
        assertThrows(HttpException::class.java) { runBlocking { api.me() } }
        // This takes the second request, since the first was taken before the token was saved.
        assertEquals("Bearer t1", backend.server.takeRequest().getHeader("Authorization"))
        assertNull(backend.store.token.value)
        assertNull(BetaSessionStore(ApplicationProvider.getApplicationContext()).token.value)
    }

    @Test
    fun healthShowsStatusOrUnavailable() {
        backend.reply(200, """{"status":"ok"}""")
        backend.reply(500)
        // Each new view model uses up the next reply: 200 gives the status, and 500 gives
        // unavailable.
        for (expected in listOf("ok", "unavailable")) {
            val viewModel = HealthViewModel(HealthRepository(backend.api()))
            assertEquals("checking", viewModel.status.value)
            awaitUntil { viewModel.status.value != "checking" }
            assertEquals(expected, viewModel.status.value)
        }
    }

    @Test
    fun textQueryShowsAnswerAreaNoticeAndResults() {
        backend.reply(
            200,
            """{"message":"找到 1 条","area_notice":"暂无前郭的信息","items":[{"external_id":"s1","title":"家电维修","category_name":"维修",
            "refreshed_at":null,"source_label":"本地","verification_label":"已核验","match_reasons":["维修"],"result_kind":"service","price_label":"50元起"}]}""",
        )
        val viewModel = AssistantViewModel(assistantQuery = AssistantRepository(backend.api()))
        // The surrounding spaces are trimmed before sending while the inner space stays, as the
        // request body below shows.
        viewModel.updateInput("  前郭 维修  ")
        viewModel.submit()
        awaitUntil { !viewModel.state.value.isLoading }
        assertEquals("""{"query":"前郭 维修"}""", backend.server.takeRequest().body.readUtf8())
        val answer = viewModel.state.value.messages.last()
        // The answer text is the message, a newline, then the area notice.
        assertEquals("找到 1 条\n暂无前郭的信息", answer.text)
        assertEquals(listOf(AssistantResultItem("s1", "家电维修", "维修", null, "本地", "已核验", listOf("维修"), "service", "50元起")), answer.results)
    }

    @Test
    fun blankInputIsIgnoredAndInputIsCapped() {
        val viewModel = AssistantViewModel(assistantQuery = AssistantRepository(backend.api()))
        viewModel.updateInput("   ")
        // Blank input adds no message.
        viewModel.submit()
        assertEquals(0, viewModel.state.value.messages.size)
        viewModel.updateInput("问".repeat(1200))
        // Input longer than the cap is cut to MAX_INPUT_LENGTH characters.
        assertEquals(AssistantViewModel.MAX_INPUT_LENGTH, viewModel.state.value.input.length)
    }

    @Test
    fun textQueryErrorsShowInBubbleAndNotice() {
        val viewModel = AssistantViewModel(assistantQuery = AssistantRepository(backend.api()))
        // The same view model serves both codes, so each pass checks the last message; each status
        // has its own text, shown in both the bubble and the notice.
        for ((code, message) in listOf(401 to "内测登录已失效，请重新输入邀请码。", 429 to "请求较多或已达到今日内测额度，请稍后重试。")) {
            backend.reply(code)
            viewModel.updateInput("租房")
            viewModel.submit()
            awaitUntil { !viewModel.state.value.isLoading }
            assertEquals(message, viewModel.state.value.messages.last().text)
            assertEquals(message, viewModel.state.value.notice)
        }
    }
}
