/*
 * Desktop platform pieces: the Ktor HTTP client with JSON content negotiation that the sync,
 * update and Ollama clients share, and the name of this OS and CPU's release asset.
 */
package com.zallevik.nativeapp

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

fun createPlatformHttpClient(): HttpClient = HttpClient(CIO) {
    // No request timeout: a streamed Ollama reply may take minutes.
    engine { requestTimeout = 0 }
    install(ContentNegotiation) {
        json(Json { ignoreUnknownKeys = true; encodeDefaults = true })
    }
}

/** For example ZalleVik-linux-x64.deb, ZalleVik-macos-arm64.dmg or ZalleVik-windows-x64.msi. */
fun platformUpdateAssetName(): String {
    val os = System.getProperty("os.name").lowercase()
    val arch = System.getProperty("os.arch").lowercase()
    val cpu = if (arch == "aarch64" || arch == "arm64") "arm64" else "x64"
    return when {
        os.startsWith("windows") -> "ZalleVik-windows-$cpu.msi"
        os.startsWith("mac") -> "ZalleVik-macos-$cpu.dmg"
        else -> "ZalleVik-linux-$cpu.deb"
    }
}
