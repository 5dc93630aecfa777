/*
 * Launches the real MainActivity under Robolectric and drives its screens through the Compose test
 * rule. A saved token, or its absence, decides between the login and assistant screens. The
 * backend can't be reached, so health checks and queries fail in every test. The tall screen
 * qualifier gives the home list room, since a LazyColumn composes only the items on screen.
 */
package com.dalvofen.ai.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalvofen.ai.MainActivity
import com.dalvofen.ai.data.BetaSessionStore
import com.dalvofen.ai.ui.assistant.AssistantViewModel
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MainActivity as the host starts it; its backend (the build's default address) can't be reached. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class AssistantScreenTest {
    /**
     * An empty rule, because the activity sets its own content.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val store = BetaSessionStore(ApplicationProvider.getApplicationContext())
    private val suggestions = AssistantViewModel.SUGGESTIONS.map { it.text }

    private fun start(token: String?): ActivityScenario<MainActivity> {
        // The token is saved before launch, so it is in place when the activity starts.
        token?.let(store::save)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Polls the semantics tree for up to 5 seconds for text that appears asynchronously.
     */
    private fun waitForText(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startShowsLoginWithoutSessionAndAssistantWithOne() {
        start(null).use { rule.onNodeWithText("进入内测").assertExists() }
        start("t1").use {
            rule.onNodeWithText("你可以这样问我").assertExists()
            // The warning shows once the health check against the unreachable backend has failed.
            waitForText("后端服务当前不可用，下面仅展示本地界面状态。")
        }
    }

    @Test
    fun homeShowsThreeSuggestionsRotatesAndFillsInput() {
        start("t1").use {
            suggestions.take(3).forEach { rule.onNodeWithText(it).assertExists() }
            // Only three suggestions show at first; the fourth appears after rotating, alongside
            // the fifth.
            rule.onAllNodesWithText(suggestions[3]).assertCountEquals(0)
            rule.onNodeWithText("换一批").performClick()
            suggestions.drop(3).forEach { rule.onNodeWithText(it).assertExists() }
            // Tapping a suggestion puts its text in the input field.
            rule.onNodeWithText(suggestions[4]).performClick()
            rule.onNodeWithTag("assistant_input").assertTextEquals(suggestions[4])
        }
    }

    @Test
    fun drawerEntryNoticeIsShownAndCleared() {
        start("t1").use { scenario ->
            rule.onNodeWithContentDescription("打开菜单").performClick()
            rule.onNodeWithText("历史对话").performClick()
            waitForText("历史对话将在后续阶段接入。")
            // The notice was shown as a snackbar and is then cleared in the view model state.
            scenario.onActivity { assertNull(ViewModelProvider(it)[AssistantViewModel::class.java].state.value.notice) }
        }
    }

    @Test
    fun betaLogoutLeadsBackToLogin() {
        start("t1").use {
            rule.onNodeWithContentDescription("打开菜单").performClick()
            rule.onNodeWithText("\u9000\u51fa\u5185\u6d4b").performClick()
            waitForText("进入内测")
            // Logout leads to the login screen and leaves no saved token.
            assertNull(BetaSessionStore(ApplicationProvider.getApplicationContext()).token.value)
        }
    }

    @Test
    fun newConversationEmptiesTheConversation() {
        start("t1").use {
            rule.onNodeWithTag("assistant_input").performTextInput("看看租房")
            rule.onNodeWithContentDescription("发送").performClick()
            // The failed query leaves an error bubble before the conversation is reset.
            waitForText("查询失败，请确认后端服务和网络连接后重试。")
            rule.onNodeWithContentDescription("新建对话").performClick()
            rule.onNodeWithText("你可以这样问我").assertExists()
            rule.onAllNodesWithText("看看租房").assertCountEquals(0)
        }
    }
}
