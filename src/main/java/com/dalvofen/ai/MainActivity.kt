/*
 * Builds the app's network stack and wires it into a Compose screen that is gated on a beta
 * session token. One OkHttpClient carries the beta access interceptor. The Retrofit APIs and the
 * voice WebSocket gateway share that client. The content follows the token held by
 * BetaSessionStore. With no token it shows the login screen and resets the conversation. With a
 * token it builds the health view model and renders the assistant route, which forwards UI events
 * to AssistantViewModel. Logout resets the conversation, calls the backend and then clears the
 * stored session.
 */
package com.dalvofen.ai

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalvofen.ai.data.AssistantApi
import com.dalvofen.ai.data.AssistantRepository
import com.dalvofen.ai.data.BetaAccessInterceptor
import com.dalvofen.ai.data.BetaApi
import com.dalvofen.ai.data.BetaSessionStore
import com.dalvofen.ai.data.HealthApi
import com.dalvofen.ai.data.HealthRepository
import com.dalvofen.ai.ui.BetaLoginScreen
import com.dalvofen.ai.ui.HealthViewModel
import com.dalvofen.ai.ui.assistant.AssistantRoute
import com.dalvofen.ai.ui.assistant.AssistantViewModel
import com.dalvofen.ai.ui.assistant.BETA_LOGOUT
import com.dalvofen.ai.ui.assistant.VoiceInputStatus
import com.dalvofen.ai.ui.theme.DalvofenTheme
import com.dalvofen.ai.voice.BackendVoiceInputGateway
import com.dalvofen.ai.voice.backendAsrWebSocketUrl
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The light() styles ask for dark bar icons. The status bar scrims are transparent so
        // content draws behind it, while the navigation bar gets opaque near-white and near-black
        // scrims.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                scrim = android.graphics.Color.TRANSPARENT,
                darkScrim = android.graphics.Color.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.light(
                scrim = android.graphics.Color.rgb(249, 249, 249),
                darkScrim = android.graphics.Color.rgb(17, 17, 17),
            ),
        )
        // addLast puts the reflective Kotlin adapter after Moshi's built-in adapters, so it is
        // only a fallback for Kotlin classes that no other adapter handles.
        val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
        val betaSessionStore = BetaSessionStore(this)
        // This single client is passed to Retrofit and also to the voice gateway, so both use the
        // same interceptor and connection pool.
        val okHttpClient = OkHttpClient.Builder().addInterceptor(BetaAccessInterceptor(betaSessionStore)).build()
        // Retrofit rejects a base URL whose path does not end in '/', so BuildConfig.API_BASE_URL
        // must keep that form.
        val retrofit = Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
        val healthApi = retrofit.create(HealthApi::class.java)
        val betaApi = retrofit.create(BetaApi::class.java)
        val assistantApi = retrofit.create(AssistantApi::class.java)
        val assistantRepository = AssistantRepository(assistantApi)
        // The WebSocket URL is derived from the same base URL. The gateway's coroutines run in
        // lifecycleScope, which is cancelled when the activity is destroyed.
        val voiceInputGateway = BackendVoiceInputGateway(
            client = okHttpClient,
            websocketUrl = backendAsrWebSocketUrl(BuildConfig.API_BASE_URL),
            scope = lifecycleScope,
        )
        setContent {
            DalvofenTheme(darkTheme = false) {
                // collectAsState recomposes this content whenever the stored token changes. A null
                // token means there is no session.
                val betaToken by betaSessionStore.token.collectAsState()
                val coroutineScope = rememberCoroutineScope()
                // This view model is created outside the token branch, so it survives switching
                // between the login and assistant screens. The remembered factory is only
                // consulted the first time the view model is created.
                val assistantViewModel: AssistantViewModel = viewModel(
                    factory = remember(voiceInputGateway, assistantRepository) {
                        viewModelFactory {
                            initializer { AssistantViewModel(voiceInputGateway, assistantRepository) }
                        }
                    },
                )
                // The effect restarts on every token change. On null it clears the conversation,
                // so the next login starts fresh. With a token it calls me(), ignoring both the
                // result and any exception.
                LaunchedEffect(betaToken) {
                    if (betaToken == null) assistantViewModel.newConversation()
                    if (betaToken != null) {
                        try {
                            betaApi.me()
                        } catch (e: Exception) {
                        }
                    }
                }
                if (betaToken == null) {
                    BetaLoginScreen(api = betaApi, store = betaSessionStore)
                } else {
                    // The health view model is only created once a token exists, so health checks
                    // never run on the login screen.
                    val healthViewModel: HealthViewModel = viewModel(
                        factory = remember(healthApi) {
                            viewModelFactory { initializer { HealthViewModel(HealthRepository(healthApi)) } }
                        },
                    )
                    val status by healthViewModel.status.collectAsState()
                    val appState by assistantViewModel.state.collectAsState()
                // The launcher must be registered during composition. Its callback reports the
                // user's choice to the view model.
                val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                    if (granted) assistantViewModel.microphonePermissionGranted() else assistantViewModel.microphonePermissionDenied()
                }
                AssistantRoute(
                    state = appState,
                    health = status,
                    onInputChange = remember(assistantViewModel) { assistantViewModel::updateInput },
                    onSuggestionSelect = remember(assistantViewModel) { assistantViewModel::selectSuggestion },
                    onRotateSuggestions = remember(assistantViewModel) { assistantViewModel::rotateSuggestions },
                    onSubmit = remember(assistantViewModel) { assistantViewModel::submit },
                    onVoiceClick = {
                        when (appState.voiceStatus) {
                            // Voice input only starts from IDLE or ERROR. During CONNECTING,
                            // LISTENING or STOPPING a tap does nothing, so repeated taps cannot
                            // start another session mid-stream.
                            VoiceInputStatus.IDLE,
                            VoiceInputStatus.ERROR -> {
                                // Permission is checked on every tap because the user can revoke
                                // it in system settings between taps.
                                val granted = ContextCompat.checkSelfPermission(
                                    this,
                                    Manifest.permission.RECORD_AUDIO,
                                ) == PackageManager.PERMISSION_GRANTED
                                if (granted) {
                                    assistantViewModel.startVoiceInput()
                                } else {
                                    // When permission is missing, the system prompt is shown
                                    // instead of starting. The launcher callback above handles the
                                    // outcome.
                                    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                }
                            }
                            VoiceInputStatus.CONNECTING,
                            VoiceInputStatus.LISTENING,
                            VoiceInputStatus.STOPPING -> Unit
                        }
                    },
                    onVoiceFinish = remember(assistantViewModel) { assistantViewModel::finishVoiceInputAndSend },
                    onNewConversation = remember(assistantViewModel) { assistantViewModel::newConversation },
                    onMenuAction = remember(assistantViewModel, coroutineScope, betaApi, betaSessionStore) {
                        { label ->
                            // The beta logout entry ends the session; other labels go to the view model.
                            if (label == BETA_LOGOUT) {
                                // The conversation is reset immediately, before the network call,
                                // so the old chat is gone even if logout is slow.
                                assistantViewModel.newConversation()
                                // rememberCoroutineScope is cancelled when this composition
                                // leaves, which also abandons a logout still in flight.
                                coroutineScope.launch {
                                    try {
                                        // Failures are swallowed so that clearing the local
                                        // session always runs, even when the backend cannot be
                                        // reached.
                                        betaApi.logout()
                                    } catch (e: Exception) {
                                    }
                                    betaSessionStore.clear()
                                }
                            } else {
                                // Every label other than the logout entry is handled by the view
                                // model.
                                assistantViewModel.handleMenuAction(label)
                            }
                        }
                    },
                    onClearNotice = remember(assistantViewModel) { assistantViewModel::clearNotice },
                )
                }
            }
        }
    }
}
