/*
 * Declares the assistant's text query as a POST and its JSON shapes: a query string goes out, and
 * a message, an optional area notice and a list of result items come back. AssistantRepository
 * puts the API behind AssistantQueryGateway and wraps the raw text in a request.
 */
package com.dalvofen.ai.data

import com.squareup.moshi.Json
import retrofit2.http.Body
import retrofit2.http.POST

data class AssistantQueryRequest(val query: String)

data class AssistantQueryResponse(
    val message: String,
    @Json(name = "area_notice") val areaNotice: String?,
    val items: List<AssistantQueryItem>,
)

data class AssistantQueryItem(
    @Json(name = "external_id") val externalId: String,
    val title: String,
    @Json(name = "category_name") val categoryName: String,
    @Json(name = "refreshed_at") val refreshedAt: String?,
    @Json(name = "source_label") val sourceLabel: String,
    @Json(name = "verification_label") val verificationLabel: String,
    @Json(name = "match_reasons") val matchReasons: List<String>,
    @Json(name = "result_kind") val resultKind: String,
    @Json(name = "price_label") val priceLabel: String?,
)

interface AssistantApi {
    @POST("assistant/query")
    suspend fun query(@Body request: AssistantQueryRequest): AssistantQueryResponse
}

interface AssistantQueryGateway {
    suspend fun query(text: String): AssistantQueryResponse
}

class AssistantRepository(private val api: AssistantApi) : AssistantQueryGateway {
    override suspend fun query(text: String) = api.query(AssistantQueryRequest(text))
}
