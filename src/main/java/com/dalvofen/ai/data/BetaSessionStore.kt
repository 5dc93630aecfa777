/*
 * Persists the beta token and mirrors it in a StateFlow, and both save and clear update the two
 * together. Readers such as BetaAccessInterceptor therefore always see the current token.
 */
package com.dalvofen.ai.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Keeps the beta access token in SharedPreferences, so the session survives a restart. */
class BetaSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("beta_session", Context.MODE_PRIVATE)
    /**
     * Seeded from the preferences, so a fresh instance sees a token saved earlier.
     */
    private val _token = MutableStateFlow(prefs.getString(KEY_TOKEN, null))
    val token: StateFlow<String?> = _token.asStateFlow()

    fun save(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
        _token.value = token
    }

    fun clear() {
        prefs.edit().remove(KEY_TOKEN).apply()
        _token.value = null
    }

    private companion object {
        const val KEY_TOKEN = "access_token"
    }
}
