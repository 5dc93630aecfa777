/*
 * Runs BetaLoginScreen on its own against a MockWebServer. It checks that a code is trimmed and
 * exchanged for a saved token, that refusals show their messages without saving, and that a blank
 * code sends nothing.
 */
package com.dalvofen.ai.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.dalvofen.ai.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BetaLoginScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val backend = TestBackend()

    /**
     * Content is set before each test, with the test backend's API and store.
     */
    @Before
    fun showScreen() = rule.setContent { BetaLoginScreen(api = backend.api(), store = backend.store) }

    /**
     * Types the code and taps the login button, both found by test tag.
     */
    private fun login(code: String) {
        rule.onNodeWithTag("beta_code").performTextInput(code)
        rule.onNodeWithTag("beta_login").performClick()
    }

    @Test
    fun goodCodeSavesToken() {
        backend.reply(200, """{"access_token":"tok-1"}""")
        // Spaces around the code are trimmed before it is sent, as the request body shows.
        login(" SONGYUAN ")
        rule.waitUntil(5_000) { backend.store.token.value == "tok-1" }
        assertEquals("""{"code":"SONGYUAN"}""", backend.server.takeRequest().body.readUtf8())
    }

    @Test
    fun refusedCodesShowTheirMessages() {
        for ((code, message) in listOf(401 to "邀请码无效或已停用，请联系邀请人。", 429 to "尝试次数较多，请稍后重试。")) {
            backend.reply(code)
            login("x")
            rule.waitUntil(5_000) { rule.onAllNodesWithText(message).fetchSemanticsNodes().isNotEmpty() }
        }
        // Neither refusal saves a token.
        assertEquals(null, backend.store.token.value)
    }

    @Test
    fun blankCodeKeepsButtonOffAndDoneIgnored() {
        rule.onNodeWithTag("beta_code").performTextInput("   ")
        rule.onNodeWithTag("beta_login").assertIsNotEnabled()
        // The keyboard's done action is ignored for a blank code too, and no request reaches the
        // server.
        rule.onNodeWithTag("beta_code").performImeAction()
        rule.waitForIdle()
        assertEquals(0, backend.server.requestCount)
        rule.onNodeWithText("进入内测").assertExists()
    }
}
