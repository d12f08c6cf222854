/*
 * Streams a chat reply from Ollama's POST /api/chat. The server answers with one JSON object per
 * line; each carries a piece of the reply in message.content until one says done. An error status
 * or an "error" line ends the flow with an exception carrying the server's message.
 */
package com.zallevik.nativeapp

import io.ktor.client.HttpClient
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readUTF8Line
import java.net.ConnectException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

@Serializable
private data class OllamaChatRequest(
    val model: String,
    val messages: List<OllamaChatMessage>,
    val stream: Boolean,
    val options: Map<String, Int>,
)

private val ollamaJson = Json { ignoreUnknownKeys = true }

class OllamaClient(private val http: HttpClient) {
    /** The reply's pieces as they arrive; num_ctx and num_predict come from [settings]. */
    fun streamChat(
        baseUrl: String,
        model: String,
        messages: List<OllamaChatMessage>,
        settings: AppSettings,
    ): Flow<String> = flow {
        val request = OllamaChatRequest(
            model, messages, true,
            mapOf("num_ctx" to settings.contextTokens, "num_predict" to settings.maxOutputTokens),
        )
        val statement = http.preparePost(baseUrl.trimEnd('/') + "/api/chat") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        try {
            statement.execute { response ->
                if (!response.status.isSuccess()) {
                    val text = response.bodyAsText()
                    throw IllegalStateException("Ollama answered ${response.status}: ${errorOf(text) ?: text}")
                }
                val channel = response.bodyAsChannel()
                while (true) {
                    val line = channel.readUTF8Line() ?: break
                    if (line.isBlank()) continue
                    val chunk = ollamaJson.parseToJsonElement(line) as JsonObject
                    errorOf(line)?.let { throw IllegalStateException("Ollama: $it") }
                    val piece = ((chunk["message"] as? JsonObject)?.get("content") as? JsonPrimitive)?.contentOrNull
                    if (!piece.isNullOrEmpty()) emit(piece)
                    if ((chunk["done"] as? JsonPrimitive)?.contentOrNull == "true") break
                }
            }
        } catch (e: ConnectException) {
            throw IllegalStateException("Could not reach Ollama at $baseUrl: ${e.message}", e)
        }
    }

    private fun errorOf(text: String): String? =
        ((runCatching { ollamaJson.parseToJsonElement(text) }.getOrNull() as? JsonObject)?.get("error") as? JsonPrimitive)?.contentOrNull
}
