/*
 * Serves peer sync over HTTP. GET /sync/info reports the device name and a fixed version. POST
 * /sync/exchange checks the header key against keyProvider, merges the sent bundle into
 * syncEngine, then answers with the local bundle. Both providers are read on every request, so key
 * or name changes apply without reinstalling the module.
 */
package com.zallevik.nativeapp

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.serialization.json.Json

fun Application.zalleVikSyncModule(
    syncEngine: SyncEngine,
    keyProvider: () -> String,
    deviceNameProvider: () -> String
) {
    install(ContentNegotiation) {
        json(
            Json {
                // Ignoring unknown keys and decoding leniently let peers send extra or loosely
                // formatted fields without failing receive.
                ignoreUnknownKeys = true
                encodeDefaults = true
                isLenient = true
            }
        )
    }
    routing {
        get("/sync/info") {
            call.respond(
                SyncInfo(
                    deviceName = deviceNameProvider(),
                    appVersion = "0.2.0"
                )
            )
        }
        post("/sync/exchange") {
            val suppliedKey = call.request.headers["X-ZalleVik-Sync-Key"]
            val expectedKey = keyProvider()
            // A blank configured key never authorizes an exchange
            if (expectedKey.isBlank() || suppliedKey != expectedKey) {
                call.response.status(HttpStatusCode.Unauthorized)
                call.respond(mapOf("error" to "Invalid sync key"))
                // Returning here means an unauthorized body is never read or merged.
                return@post
            }
            val remote = call.receive<SyncBundle>()
            // Merging before building the reply makes the returned bundle include what the peer
            // just sent.
            syncEngine.merge(remote)
            call.respond(syncEngine.localBundle(deviceNameProvider()).copy(timestamp = nowMs()))
        }
    }
}
