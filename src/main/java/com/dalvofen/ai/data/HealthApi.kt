/*
 * Declares the backend's health check as a GET on the health path.
 */
package com.dalvofen.ai.data

import retrofit2.http.GET

interface HealthApi {
    @GET("health")
    suspend fun health(): HealthResponse
}
