/*
 * Calls HealthApi's health endpoint and returns only the status string of its reply.
 */
package com.dalvofen.ai.data

class HealthRepository(private val api: HealthApi) {
    suspend fun check(): String = api.health().status
}
