/*
 * Tests of peer sync: one exchange through the real PlatformSyncServer and SyncClient on a loopback
 * port, and the merge rules that the exchange rests on (newer wins, deletions travel, a stale copy
 * brings nothing back).
 */
package com.zallevik.nativeapp

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/**
 * Syncs two repositories, each on its own in-memory SQLite. The first test runs a real
 * PlatformSyncServer over the desktop repository and a SyncClient from the phone side. The second
 * test calls SyncEngine.merge directly to check the merge rules.
 */
class SyncTest {
    private val phone = ZalleVikRepository(memoryDb())
    private val desktop = ZalleVikRepository(memoryDb())

    @Test
    fun exchangeCarriesRowsBothWaysAndRefusesWrongKey() = runBlocking {
        val port = freePort()
        // The server reads its key and device name through lambdas, so it serves "secret" and
        // "Desk".
        val server = PlatformSyncServer(SyncEngine(desktop), { "secret" }, { "Desk" }, port)
        server.start()
        val http = createPlatformHttpClient()
        try {
            // Both sides get rows of their own after the server has started, so the exchange has
            // something to carry each way.
            desktop.createCharacter("Ada", greeting = "Hi")
            val chat = phone.createChat(phone.createCharacter("Bo", greeting = "Yo"))
            phone.addMessage(chat.id, "user", "Ping")
            val url = "http://127.0.0.1:$port"

            // The desktop side merges the phone's bundle while answering, as the desktop
            // assertions below show. The phone merges the reply by hand.
            val reply = SyncClient(http).exchange(url, "secret", SyncEngine(phone).localBundle("Phone"))
            SyncEngine(phone).merge(reply)

            assertEquals("Desk", reply.deviceName)
            assertEquals(setOf("Ada", "Bo"), phone.listCharacters().map { it.name }.toSet())
            assertEquals(setOf("Ada", "Bo"), desktop.listCharacters().map { it.name }.toSet())
            // The chat arrives on the desktop with its greeting "Yo" first and then "Ping", in
            // order.
            assertEquals(listOf("Yo", "Ping"), desktop.listMessages(chat.id).map { it.content })
            // /sync/info answers the device name with no key.
            assertTrue(http.get("$url/sync/info").bodyAsText().contains("\"deviceName\":\"Desk\""))
            val refused = assertFailsWith<IllegalStateException> {
                SyncClient(http).exchange(url, "guess", SyncEngine(phone).localBundle("Phone"))
            }
            assertEquals("$url refused the sync key", refused.message)
        } finally {
            http.close()
            server.stop()
        }
    }

    @Test
    fun newerRowsWinAndDeletionsStay() {
        val card = phone.createCharacter("Ada")
        val chat = phone.createChat(card)
        val message = phone.addMessage(chat.id, "user", "Hello")
        // A snapshot taken before any change. Merging it first makes both repositories start out
        // equal.
        val stale = SyncEngine(phone).localBundle("Phone")
        SyncEngine(desktop).merge(stale)
        // The pause gives the edits below later timestamps than the snapshot's copies.
        Thread.sleep(5)

        val renamed = phone.updateCharacter(card, card.copy(name = "Ada Lovelace"))
        phone.deleteMessage(message.id)
        phone.deleteChat(chat.id)
        // Three changes come in: the renamed character, the deleted message and the deleted chat.
        assertEquals(3, SyncEngine(desktop).merge(SyncEngine(phone).localBundle("Phone")))
        // Merging the older snapshot again changes nothing, so deleted rows do not come back.
        assertEquals(0, SyncEngine(desktop).merge(stale))

        assertEquals("Ada Lovelace", desktop.getCharacter(card.id)!!.name)
        assertTrue(desktop.listChats().isEmpty())
        assertTrue(desktop.listMessages(chat.id).isEmpty())
        // A copy one millisecond older than the stored row loses, even though it differs.
        val older = renamed.copy(name = "Old name", updatedAt = renamed.updatedAt - 1)
        SyncEngine(desktop).merge(stale.copy(characters = listOf(older)))
        assertEquals("Ada Lovelace", desktop.getCharacter(card.id)!!.name)
    }
}
