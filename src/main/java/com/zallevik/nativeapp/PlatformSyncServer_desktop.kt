/*
 * The sync server of the desktop app: an embedded Ktor CIO server on all interfaces at the given
 * port, running zalleVikSyncModule. The key and device name are read through the providers on
 * every request.
 */
package com.zallevik.nativeapp

import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer

class PlatformSyncServer(
    private val syncEngine: SyncEngine,
    private val keyProvider: () -> String,
    private val deviceNameProvider: () -> String,
    private val port: Int,
) {
    private var server: EmbeddedServer<*, *>? = null

    /** Starts listening; throws when the port can't be bound. */
    fun start() {
        if (server != null) return
        val created = embeddedServer(CIO, port = port, host = "0.0.0.0") {
            zalleVikSyncModule(syncEngine, keyProvider, deviceNameProvider)
        }
        created.start(wait = false)
        server = created
    }

    fun stop() {
        server?.stop(100, 1000)
        server = null
    }
}
