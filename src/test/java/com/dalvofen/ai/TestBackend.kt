package com.dalvofen.ai

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalvofen.ai.data.BetaAccessInterceptor
import com.dalvofen.ai.data.BetaSessionStore
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/** The app's data stack joined as MainActivity joins it, against a MockWebServer backend. */
class TestBackend {
    val server = MockWebServer()
    val store = BetaSessionStore(ApplicationProvider.getApplicationContext())
    val client: OkHttpClient = OkHttpClient.Builder().addInterceptor(BetaAccessInterceptor(store)).build()
    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(server.url("/"))
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()))
        .build()

    inline fun <reified T> api(): T = retrofit.create(T::class.java)

    fun reply(code: Int, body: String = "{}") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))
}

/** Runs the main looper, where the view models and the voice gateway work, until the condition holds. */
fun awaitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
