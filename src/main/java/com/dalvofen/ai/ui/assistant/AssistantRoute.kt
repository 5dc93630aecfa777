/*
 * Renders the assistant screen from AssistantUiState and reports each user action through the
 * callbacks it is given, holding only drawer, scope and snackbar state of its own. AssistantRoute
 * lays out a drawer, a top bar, the InputBar and a list. The list shows a welcome page with
 * rotating suggestion cards while there are no messages, and the conversation otherwise. Notices
 * arrive in the state, are shown as a snackbar and are then cleared through onClearNotice.
 * MessageBubble draws one message with its result cards, and SuggestionCard draws one suggestion.
 */
package com.dalvofen.ai.ui.assistant

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.AcUnit
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Kitchen
import androidx.compose.material.icons.outlined.LocalLaundryService
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvofen.ai.R
import com.dalvofen.ai.ui.theme.DalvofenOrange
import com.dalvofen.ai.ui.theme.secondaryInk
import kotlinx.coroutines.launch

/**
 * Label of the drawer's logout entry and the value passed to onMenuAction when that entry is
 * clicked; the screen test clicks the same text.
 */
const val BETA_LOGOUT = "\u9000\u51fa\u5185\u6d4b"

// Drawer entries whose features come later; the view model answers them with a notice.
private val MENU_ENTRIES = listOf("历史对话", "我的收藏", "设置")

/**
 * All data comes in through state and health, and every action goes out through a callback;
 * ExperimentalMaterial3Api is needed for CenterAlignedTopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssistantRoute(
    state: AssistantUiState,
    health: String,
    onInputChange: (String) -> Unit,
    onSuggestionSelect: (String) -> Unit,
    onRotateSuggestions: () -> Unit,
    onSubmit: () -> Unit,
    onVoiceClick: () -> Unit,
    onVoiceFinish: () -> Unit,
    onNewConversation: () -> Unit,
    onMenuAction: (String) -> Unit,
    onClearNotice: () -> Unit,
) {
    // Supplies the fixed slot contents used below: the title, the icons and the unchanging home
    // items.
    val singletons = ComposableSingletons
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Opening and closing the drawer and showing a snackbar all suspend, so they run in this
    // composition-bound scope, which is cancelled when the screen leaves the composition.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // The snackbar runs in the screen's scope, so clearing the notice does not cut it short.
    LaunchedEffect(state.notice) {
        // Runs again with null once the notice has been cleared, and then does nothing.
        val notice = state.notice ?: return@LaunchedEffect
        scope.launch { snackbarHostState.showSnackbar(notice) }
        // Clearing resets the key to null, so the same notice text sent again later still changes
        // the key and is shown again.
        onClearNotice()
    }
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                Spacer(Modifier.height(24.dp))
                // Each entry starts closing the drawer and reports its label at once, without
                // waiting for the close to finish.
                MENU_ENTRIES.forEach { label ->
                    NavigationDrawerItem(
                        label = { Text(label) },
                        selected = false,
                        onClick = {
                            scope.launch { closeDrawer(drawerState) }
                            onMenuAction(label)
                        },
                    )
                }
                // Logout closes the drawer through closeDrawerForLogout and sends BETA_LOGOUT, the
                // same text it shows.
                NavigationDrawerItem(
                    label = { Text(BETA_LOGOUT) },
                    icon = singletons.getLoginIcon(),
                    selected = false,
                    onClick = {
                        scope.launch { closeDrawerForLogout(drawerState) }
                        onMenuAction(BETA_LOGOUT)
                    },
                )
            }
        },
    ) {
        // The bottom bar holds the input; the scaffold's padding goes to the list so no item sits
        // under the top or bottom bar.
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = singletons.getAppTitle(),
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { openDrawer(drawerState) } }, content = singletons.getMenuIcon())
                    },
                    actions = { IconButton(onClick = onNewConversation, content = singletons.getNewConversationIcon()) },
                )
            },
            bottomBar = { InputBar(state, onInputChange, onSubmit, onVoiceClick, onVoiceFinish) },
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { padding ->
            LazyColumn(
                Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // With no messages the list shows the home page; from the first message on it
                // shows only the conversation, and an emptied conversation brings the home page
                // back.
                if (state.messages.isEmpty()) {
                    item(content = singletons.getWelcomeHeader())
                    item(content = singletons.getSuggestionsTitle())
                    val suggestions = AssistantViewModel.SUGGESTIONS
                    // Picks the visible suggestions as a window that wraps around the list: with,
                    // say, five suggestions, three visible and offset 3, the indices are 3, 4 and
                    // 0.
                    val visible = List(AssistantViewModel.VISIBLE_SUGGESTIONS) { suggestions[(state.suggestionOffset + it) % suggestions.size] }
                    // Item content for the visible cards; a tapped card's text goes to
                    // onSuggestionSelect.
                    val cards = AssistantHomeItemContent(visible) { onSuggestionSelect(it.text) }
                    // Each card is keyed by its text, so the visible texts must differ, since
                    // LazyColumn rejects duplicate keys; the key builder is cast to the (Int) ->
                    // Any type that items expects.
                    @Suppress("UNCHECKED_CAST")
                    items(
                        visible.size,
                        AssistantHomeItemsKey({ (it as AssistantSuggestion).text }, visible) as (Int) -> Any,
                        AssistantHomeItemsContentType(AssistantHomeItemsDefaultContentType, visible),
                    ) { cards.invoke(this, it) }
                    item { TextButton(onClick = onRotateSuggestions) { Text("换一批") } }
                    // The backend warning shows only for the exact health value "unavailable"; any
                    // other value, including a check still pending, shows nothing.
                    if (health == "unavailable") item(content = singletons.getBackendUnavailableWarning())
                } else {
                    // Bubbles are keyed by message id, so ids must be unique within the
                    // conversation.
                    val bubbles = ConversationPreviewItem(state.messages)
                    @Suppress("UNCHECKED_CAST")
                    items(
                        state.messages.size,
                        ConversationPreviewItemsKey({ (it as AssistantMessage).id }, state.messages) as (Int) -> Any,
                        ConversationPreviewItemsContentType(ConversationPreviewItemsDefaultContentType, state.messages),
                    ) { bubbles.invoke(this, it) }
                }
            }
        }
    }
}

/**
 * Shows the voice status line, the text field, the hold-to-talk microphone and the send button.
 * The microphone reads its flag and callbacks through State holders, because its gesture block is
 * started once with key Unit and never restarted.
 */
@Composable
private fun InputBar(
    state: AssistantUiState,
    onInputChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onVoiceClick: () -> Unit,
    onVoiceFinish: () -> Unit,
) {
    val voiceStatus = state.voiceStatus
    // A new voice session counts as allowed only from IDLE or ERROR; this flag also picks the
    // microphone's colour.
    val canStartVoice = rememberUpdatedState(voiceStatus == VoiceInputStatus.IDLE || voiceStatus == VoiceInputStatus.ERROR)
    // Wrapped so the long-lived gesture handler calls the latest callbacks rather than those of
    // the first composition.
    val onVoicePress = rememberUpdatedState(onVoiceClick)
    val onVoiceRelease = rememberUpdatedState(onVoiceFinish)
    Surface(shadowElevation = 6.dp) {
        Column(Modifier.navigationBarsPadding().imePadding().padding(12.dp)) {
            // One hint per voice status; the when is exhaustive, so a new VoiceInputStatus needs a
            // line here.
            Text(
                text = when (voiceStatus) {
                    VoiceInputStatus.IDLE -> "按住麦克风说话"
                    VoiceInputStatus.CONNECTING -> "正在连接语音服务…"
                    VoiceInputStatus.LISTENING -> "正在聆听，松开后发送"
                    VoiceInputStatus.STOPPING -> "正在识别…"
                    VoiceInputStatus.ERROR -> "语音未完成，可再次按住重试"
                },
                color = secondaryInk,
                fontSize = 12.sp,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Tests find the field by the assistant_input tag; it grows to at most four lines.
                OutlinedTextField(
                    value = state.input,
                    onValueChange = onInputChange,
                    modifier = Modifier.weight(1f).testTag("assistant_input"),
                    placeholder = { Text("问问松原的生活服务") },
                    maxLines = 4,
                )
                Spacer(Modifier.width(8.dp))
                // Grey while voice can start, brand orange while a session is in progress or
                // winding down.
                Box(
                    Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(if (canStartVoice.value) MaterialTheme.colorScheme.surfaceVariant else DalvofenOrange)
                        .pointerInput(Unit) { detectVoiceTapGestures(canStartVoice, onVoicePress, onVoiceRelease) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Outlined.Mic, contentDescription = "按住说话")
                }
                // Sending is disabled during a query, and the icon turns grey to match.
                IconButton(onClick = onSubmit, enabled = !state.isLoading) {
                    Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = "发送", tint = if (state.isLoading) secondaryInk else DalvofenOrange)
                }
            }
        }
    }
}

@Composable
fun AssistantMascot() {
    Image(painterResource(R.drawable.dalvofen_brand), contentDescription = "助手形象", modifier = Modifier.size(88.dp))
}

/**
 * The whole card is the click target and hands back the full suggestion, not just its text.
 */
@Composable
fun SuggestionCard(suggestion: AssistantSuggestion, onSuggestionSelected: (AssistantSuggestion) -> Unit) {
    Card(
        onClick = { onSuggestionSelected(suggestion) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Maps each SuggestionIcon to a Material icon; the when is exhaustive, so a new value
            // needs a branch.
            val icon = when (suggestion.icon) {
                SuggestionIcon.REPAIR -> Icons.Outlined.Build
                SuggestionIcon.AIRCON -> Icons.Outlined.AcUnit
                SuggestionIcon.WATER -> Icons.Outlined.WaterDrop
                SuggestionIcon.WASHER -> Icons.Outlined.LocalLaundryService
                SuggestionIcon.FRIDGE -> Icons.Outlined.Kitchen
                SuggestionIcon.GENERAL -> Icons.Outlined.Search
            }
            Icon(icon, contentDescription = null, tint = DalvofenOrange)
            Spacer(Modifier.width(12.dp))
            Text(suggestion.text)
        }
    }
}

@Composable
fun MessageBubble(message: AssistantMessage) {
    // User messages sit on the right in orange with white text; all other roles sit on the left on
    // the surface variant colour.
    val fromUser = message.role == MessageRole.USER
    Column(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalAlignment = if (fromUser) Alignment.End else Alignment.Start,
    ) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (fromUser) DalvofenOrange else MaterialTheme.colorScheme.surfaceVariant,
            contentColor = if (fromUser) Color.White else MaterialTheme.colorScheme.onSurface,
        ) {
            Text(message.text, Modifier.padding(horizontal = 14.dp, vertical = 10.dp))
        }
        // Each result gets its own card below the bubble, in the order given.
        message.results.forEach { item ->
            Card(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(item.title, fontWeight = FontWeight.SemiBold)
                    // Nulls are dropped before joining: a category and a price give "维修 · 50元起",
                    // and a null price leaves only the category.
                    Text(listOfNotNull(item.categoryName, item.priceLabel).joinToString(" · "), color = DalvofenOrange)
                    // Source, verification and, if present, the refresh time behind an update
                    // label form the grey meta line.
                    Text(
                        listOfNotNull(item.sourceLabel, item.verificationLabel, item.refreshedAt?.let { "更新于 $it" }).joinToString(" · "),
                        color = secondaryInk,
                        fontSize = 12.sp,
                    )
                    // Match reasons follow a label, joined with the Chinese enumeration comma, and
                    // the line is left out when there are none.
                    if (item.matchReasons.isNotEmpty()) {
                        Text("匹配：" + item.matchReasons.joinToString("、"), color = secondaryInk, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
