/* Tests of OllamaClient's streaming against a loopback server in Ollama's format. */
package com.zallevik.nativeapp

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/**
 * Runs OllamaClient.streamChat against a FakeOllama on a loopback port and collects each flow with
 * toList. It checks the streamed pieces, the limits sent in the request's "options", and that each
 * kind of failure ends the flow with an IllegalStateException carrying a readable message. Every
 * test instance gets its own fake server and HTTP client, and both are closed after each test.
 */
class OllamaClientTest {
    private val ollama = FakeOllama()
    private val http = createPlatformHttpClient()
    private val client = OllamaClient(http)
    private val messages = listOf(OllamaChatMessage("system", "Be brief."), OllamaChatMessage("user", "hello"))

    @AfterTest
    fun stop() {
        http.close()
        ollama.stop()
    }

    @Test
    fun streamsPiecesWithTheSettingsLimits() = runBlocking {
        val settings = AppSettings(ollama.url, "tiny", contextTokens = 2048, maxOutputTokens = 64)
        // The URL ends in a slash and must still reach /api/chat. The fake answers the words of
        // "Reply 1 to: hello", each with a trailing space, because this is its first request. The
        // final done line adds no piece.
        val pieces = client.streamChat(ollama.url + "/", settings.model, messages, settings).toList()

        assertEquals(listOf("Reply ", "1 ", "to: ", "hello "), pieces)
        val options = ollama.requests.single()["options"]!!.jsonObject
        // contextTokens and maxOutputTokens travel as num_ctx and num_predict.
        assertEquals(2048 to 64, options["num_ctx"]!!.jsonPrimitive.int to options["num_predict"]!!.jsonPrimitive.int)
    }

    @Test
    fun errorsEndTheFlowWithTheirMessage() = runBlocking {
        // For "missing", the fake answers 404 with an error body, whose text must end the
        // exception's message.
        val missing = assertFailsWith<IllegalStateException> {
            client.streamChat(ollama.url, "missing", messages, AppSettings(ollama.url, "missing")).toList()
        }
        assertTrue(missing.message!!.endsWith("model 'missing' not found"), missing.message)
        // For "broken", one piece arrives before an error line, and collecting still fails, with
        // exactly the error text prefixed by "Ollama: ".
        val broken = assertFailsWith<IllegalStateException> {
            client.streamChat(ollama.url, "broken", messages, AppSettings(ollama.url, "broken")).toList()
        }
        assertEquals("Ollama: model ran out of memory", broken.message)
        // freePort closes its socket, so nothing listens on this port and the connection itself
        // fails.
        val dead = "http://127.0.0.1:${freePort()}"
        val unreachable = assertFailsWith<IllegalStateException> {
            client.streamChat(dead, "tiny", messages, AppSettings(dead, "tiny")).toList()
        }
        assertTrue(unreachable.message!!.startsWith("Could not reach Ollama at $dead"), unreachable.message)
    }
}
