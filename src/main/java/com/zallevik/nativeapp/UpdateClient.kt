/*
 * Reads release descriptions for the update check: the release JSON (tag_name and assets with
 * name and browser_download_url; other keys ignored) and a SHA256SUMS.txt file, plus the version
 * comparison the check rests on.
 */
package com.zallevik.nativeapp

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable

@Suppress("PropertyName")
@Serializable
data class ReleaseAsset(val name: String, val browser_download_url: String)

@Suppress("PropertyName")
@Serializable
data class ReleaseInfo(val tag_name: String, val assets: List<ReleaseAsset> = emptyList())

class UpdateClient(private val http: HttpClient) {
    suspend fun latest(url: String): ReleaseInfo = fetch(url).body()

    /** Maps each file name in a sha256sum listing ("<hex>  <name>" or "<hex> *<name>") to its hex sum. */
    suspend fun checksums(url: String): Map<String, String> =
        fetch(url).bodyAsText().lines().mapNotNull { line ->
            val parts = line.trim().split(Regex("\\s+"), limit = 2)
            if (parts.size == 2) parts[1].removePrefix("*") to parts[0].lowercase() else null
        }.toMap()

    private suspend fun fetch(url: String): HttpResponse {
        val response = http.get(url)
        if (!response.status.isSuccess()) error("$url answered ${response.status}")
        return response
    }
}

/**
 * True when [candidate] is newer than [current]: a leading v is dropped and the dotted numbers are
 * compared in turn, a missing part counting as 0 ("1.2" equals "1.2.0"). Text after a part's
 * digits is ignored ("1.3.0-beta" reads as 1.3.0).
 */
fun isNewerVersion(candidate: String, current: String): Boolean {
    fun parts(version: String) = version.trim().removePrefix("v").removePrefix("V").split('.')
        .map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
    val a = parts(candidate)
    val b = parts(current)
    for (i in 0 until maxOf(a.size, b.size)) {
        val x = a.getOrElse(i) { 0 }
        val y = b.getOrElse(i) { 0 }
        if (x != y) return x > y
    }
    return false
}
