package com.dalvofen.ai.data

import com.squareup.moshi.Json
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

data class BetaLoginRequest(val code: String)

data class BetaLoginResponse(@Json(name = "access_token") val accessToken: String)

interface BetaApi {
    @POST("beta/login")
    suspend fun login(@Body request: BetaLoginRequest): BetaLoginResponse

    /** Succeeds while the token is valid; a 401 ends the session through BetaAccessInterceptor. */
    @GET("beta/me")
    suspend fun me()

    @POST("beta/logout")
    suspend fun logout()
}
