package com.dalvofen.ai.data

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the beta token on every call, the voice socket's upgrade included, and ends the session
 * when the backend refuses that token with 401.
 */
class BetaAccessInterceptor(private val store: BetaSessionStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = store.token.value ?: return chain.proceed(chain.request())
        val response = chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
        // A token saved meanwhile by a new login stays.
        if (response.code == 401 && store.token.value == token) store.clear()
        return response
    }
}
