/* Tests of the update check: the version rules and reading a release from a loopback server. */
package com.zallevik.nativeapp

import io.ktor.http.ContentType
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Tests the update check in two parts. The first exercises isNewerVersion on its own. The second
 * runs UpdateClient against an embedded CIO server on a free loopback port, which serves a
 * latest-release JSON and a checksum list. The asset name comes from platformUpdateAssetName, so
 * the fake release always offers the asset for the platform running the test.
 */
class UpdateTest {
    @Test
    fun versionRules() {
        // A leading "v" is ignored, and parts compare as numbers, so 0.10 beats 0.9. "1.3.0-beta"
        // counts as newer than "1.2". "v0.2" and "0.2.0" count as equal, so neither is newer.
        assertTrue(isNewerVersion("v0.3.0", "0.2.9"))
        assertTrue(isNewerVersion("0.10.0", "v0.9.0"))
        assertTrue(isNewerVersion("1.3.0-beta", "1.2"))
        assertFalse(isNewerVersion("v0.2", "0.2.0"))
        assertFalse(isNewerVersion("0.2.0", "0.2.1"))
    }

    @Test
    fun readsReleaseAndChecksums(): Unit = runBlocking {
        val port = freePort()
        val base = "http://127.0.0.1:$port"
        val asset = platformUpdateAssetName()
        val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            routing {
                get("/releases/latest") {
                    call.respondText(
                        """{"tag_name":"v0.3.0","draft":false,"assets":[{"name":"$asset","size":3,"browser_download_url":"$base/download/$asset"}]}""",
                        ContentType.Application.Json,
                    )
                }
                get("/download/SHA256SUMS.txt") { call.respondText("ABC123  $asset\nfff *notes.txt\n") }
            }
        }.start(wait = false)
        val http = createPlatformHttpClient()
        try {
            val release = UpdateClient(http).latest("$base/releases/latest")
            assertEquals("v0.3.0", release.tag_name)
            // The asset's size field is in the JSON, but the expected asset is built from just its
            // name and download URL.
            assertEquals(listOf(ReleaseAsset(asset, "$base/download/$asset")), release.assets)
            // Names lose the "*" marker, and hex digests come back in lower case.
            assertEquals(mapOf(asset to "abc123", "notes.txt" to "fff"), UpdateClient(http).checksums("$base/download/SHA256SUMS.txt"))
            // No route answers /releases/none, so latest must fail rather than return an empty
            // release.
            assertFailsWith<IllegalStateException> { UpdateClient(http).latest("$base/releases/none") }
        } finally {
            http.close()
            server.stop(100, 1000)
        }
    }
}
