/*
 * Test helpers: an in-memory database with the schema, a free loopback port, and a loopback
 * server that answers Ollama's streaming POST /api/chat. Its reply is built from the request
 * (the number of the request and the last message), so every reply differs; the model "missing"
 * gets the 404 error answer that Ollama gives for an unknown model, and "broken" an error line
 * in the middle of the stream.
 */
package com.zallevik.nativeapp

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.zallevik.nativeapp.db.ZalleVikDb
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.net.ServerSocket
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

fun memoryDb(): ZalleVikDb = ZalleVikDb(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY, Properties(), ZalleVikDb.Schema))

fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** A loopback stand-in for Ollama's chat endpoint; [requests] keeps every request body it got. */
class FakeOllama {
    val port = freePort()
    val url = "http://127.0.0.1:$port"
    val requests = CopyOnWriteArrayList<JsonObject>()

    private val server: EmbeddedServer<*, *> = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        routing {
            post("/api/chat") {
                val body = Json.parseToJsonElement(call.receiveText()).jsonObject
                requests += body
                val ndjson = ContentType.parse("application/x-ndjson")
                when (body["model"]?.jsonPrimitive?.content) {
                    "missing" -> call.respondText("""{"error":"model 'missing' not found"}""", ContentType.Application.Json, HttpStatusCode.NotFound)
                    "broken" -> call.respondText(piece("Half ") + """{"error":"model ran out of memory"}""" + "\n", ndjson)
                    else -> {
                        val last = body["messages"]!!.jsonArray.last().jsonObject["content"]!!.jsonPrimitive.content
                        val words = "Reply ${requests.size} to: $last".split(" ")
                        call.respondText(words.joinToString("") { piece("$it ") } + """{"done":true}""" + "\n", ndjson)
                    }
                }
            }
        }
    }.start(wait = false)

    private fun piece(text: String) = """{"message":{"role":"assistant","content":${JsonPrimitive(text)}},"done":false}""" + "\n"

    fun stop() = server.stop(100, 1000)
}
