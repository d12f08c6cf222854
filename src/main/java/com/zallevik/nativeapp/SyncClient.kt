/*
 * Sends this device's bundle to a peer's POST /sync/exchange with the sync key in the
 * X-ZalleVik-Sync-Key header and returns the peer's bundle. A refused key or any other error
 * status throws with the status in its message.
 */
package com.zallevik.nativeapp

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class SyncClient(private val http: HttpClient) {
    suspend fun exchange(baseUrl: String, key: String, bundle: SyncBundle): SyncBundle {
        val response = http.post(baseUrl.trimEnd('/') + "/sync/exchange") {
            header("X-ZalleVik-Sync-Key", key)
            contentType(ContentType.Application.Json)
            setBody(bundle)
        }
        if (response.status == HttpStatusCode.Unauthorized) error("$baseUrl refused the sync key")
        if (!response.status.isSuccess()) error("$baseUrl answered ${response.status}")
        return response.body()
    }
}
