/*
 * Shows an invite-code entry screen for the beta and exchanges the entered code for an access
 * token. The typed code, a loading flag and an error message live in remembered Compose state.
 * Both the IME Done action and the button call one shared submit lambda. That lambda launches
 * `api.login` on the screen's coroutine scope and hands the returned token to `store.save`. A
 * failure is turned into a message chosen by HTTP status, and the loading flag disables the field
 * and the button while a request is in flight.
 */
package com.dalvofen.ai.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.dalvofen.ai.R
import com.dalvofen.ai.data.BetaApi
import com.dalvofen.ai.data.BetaLoginRequest
import com.dalvofen.ai.data.BetaSessionStore
import com.dalvofen.ai.ui.theme.DalvofenOrange

import kotlinx.coroutines.launch

import retrofit2.HttpException

@Composable
fun BetaLoginScreen(api: BetaApi, store: BetaSessionStore) {
    var code by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    // The lambda is rebuilt only when the keyboard controller, scope, api or store change. It
    // still sees fresh `code` and `loading` values because the delegated locals are captured as
    // their state objects and read when the lambda runs.
    val submit = remember(keyboardController, scope, api, store) {
        {
            // This guard stops duplicate requests, for example pressing Done again while a login
            // is pending. It also ignores blank input such as "   ".
            if (!loading && code.isNotBlank()) {
            loading = true
            error = null
            keyboardController?.hide()
            scope.launch {
                try {
                    // The trimmed code is sent, so " abc " goes out as "abc". The field is cleared
                    // only after `login` returns without throwing, so a failed attempt keeps the
                    // text for editing.
                    val response = api.login(BetaLoginRequest(code.trim()))
                    code = ""
                    store.save(response.accessToken)
                } catch (exc: Exception) {
                    // A non-HTTP failure, such as a network error, yields a null status and falls
                    // to the else message. For example, 401 gives the invalid-code text, 429 the
                    // try-later text, and 500 the connection text.
                    error = when ((exc as? HttpException)?.code()) {
                        401 -> "邀请码无效或已停用，请联系邀请人。"
                        429 -> "尝试次数较多，请稍后重试。"
                        else -> "暂时无法连接，请检查网络后重试。"
                    }
                } finally {
                    // This runs after both success and failure, so the field and button always
                    // become usable again.
                    loading = false
                }
            }
            }
        }
    }

    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .safeDrawingPadding()
                .imePadding()
                .padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painterResource(R.drawable.dalvofen_brand),
                contentDescription = "示例网AI版",
                modifier = Modifier.size(96.dp),
            )
            Spacer(Modifier.height(24.dp))
            Text("松原人的生活好助手", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(12.dp))
            Text(
                "欢迎参加内测，请输入邀请人提供的邀请码。",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(28.dp))
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.take(128) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("beta_code"),
                enabled = !loading,
                label = { Text("邀请码") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                    autoCorrectEnabled = false,
                ),
                keyboardActions = KeyboardActions(onDone = { submit() }),
            )
            // The message stays visible until the next submit clears it.
            error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.height(20.dp))
            // This repeats the submit guard, so the button's enabled state matches what submit
            // would accept.
            val ready = !loading && code.isNotBlank()
            Button(
                onClick = submit,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .testTag("beta_login"),
                enabled = ready,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = DalvofenOrange),
            ) {
                // While a request is pending, the label switches to a progress text.
                Text(if (loading) "正在进入…" else "进入内测")
            }
            Spacer(Modifier.height(16.dp))
            Text(
                "内测期间仅向受邀用户开放。",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
