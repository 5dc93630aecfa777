/*
 * Holds one status string, the same field name HealthRepository reads from a health reply.
 */
package com.dalvofen.ai.data

data class HealthResponse(val status: String)
