/*
 * Tests of the window's jobs through ZalleVikState over real repositories: chatting with streamed
 * replies and variants, keeping characters, importing a backup, and syncing with a peer's server.
 */
package com.zallevik.nativeapp

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ZalleVikStateTest {
    /**
     * Each test gets its own state over memoryDb(), so characters, chats and settings saved in one
     * test do not carry into another.
     */
    private val state = ZalleVikState(memoryDb())

    /**
     * The id is left empty and both timestamps are zero; the tests then read ids back from
     * state.characters and expect updatedAt to grow on edit, so saving must assign both.
     */
    private fun card(name: String, greeting: String = "") = CharacterCard("", name, firstMessage = greeting, createdAt = 0, updatedAt = 0)

    @Test
    fun chatStreamsRepliesAndVariants() = runBlocking {
        val ollama = FakeOllama()
        try {
            // Points the chat at the fake server, whose replies are numbered per request, so the
            // first reply is "Reply 1" and a regenerate yields "Reply 2".
            state.saveSettings(state.settings.copy(ollamaUrl = ollama.url, model = "tiny"))
            state.saveCharacter(null, card("Mira", "Welcome in."))
            state.startChat(state.characters.single())
            state.saveChatDetails("Inn talk", "The user owes two coins.")

            // A whitespace-only message is rejected before any request; otherwise
            // requests.single() below would fail on two requests.
            assertFalse(state.send("   "))
            assertTrue(state.send("A room, please."))
            val request = ollama.requests.single()
            // The first entry of the request's messages array is the system prompt, which must
            // carry both the character's name and the chat memory saved above.
            val system = request["messages"]!!.jsonArray.first().jsonObject["content"]!!.jsonPrimitive.content
            assertTrue("You are Mira" in system && "The user owes two coins." in system, system)
            // Regenerating adds a second variant to the last reply and shows it, so content equals
            // variants[1] until selectVariant switches back to index 0.
            assertTrue(state.regenerate())
            val last = state.openChat!!.messages.last()
            assertEquals(listOf("Reply 1 to: A room, please.", "Reply 2 to: A room, please."), last.variants)
            assertEquals(last.variants[1], last.content)
            state.selectVariant(last, 0)

            val chat = state.openChat!!
            assertEquals(listOf("Welcome in.", "A room, please.", "Reply 1 to: A room, please."), chat.messages.map { it.content })
            assertEquals("Inn talk" to "The user owes two coins.", chat.chat.title to chat.chat.memory)
            // The chat list's last-message preview follows the selected variant, not the newest
            // one.
            assertEquals("Reply 1 to: A room, please.", state.chats.single().lastMessage)

            // Nothing listens on a fresh free port, so this send fails; the count stays 3, meaning
            // the failed user turn is not left in the chat.
            state.saveSettings(state.settings.copy(ollamaUrl = "http://127.0.0.1:${freePort()}"))
            assertFalse(state.send("Hello?"))
            assertNotNull(state.chatError)
            assertEquals(3, state.openChat!!.messages.size)
        } finally {
            ollama.stop()
        }
    }

    @Test
    fun charactersAreCreatedEditedAndDeleted() {
        state.saveCharacter(null, card("Ada", "Hi, I'm Ada."))
        state.saveCharacter(null, card("Bo"))
        val ada = state.characters.first { it.name == "Ada" }
        // Surrounding spaces in the name are trimmed on save, as the check below expects "Ada L.".
        state.saveCharacter(ada, ada.copy(name = " Ada L. ", tags = listOf("math")))
        val edited = state.repository.getCharacter(ada.id)!!
        assertEquals("Ada L." to listOf("math"), edited.name to edited.tags)
        assertTrue(edited.updatedAt > ada.updatedAt)

        state.startChat(edited)
        // Starting a chat seeds the character's greeting as the only assistant message.
        assertEquals(listOf("assistant" to "Hi, I'm Ada."), state.openChat!!.messages.map { it.role to it.content })
        assertEquals("Ada L.", state.chats.single().characterName)

        // Deleting the character also removes its chats and closes the open one; the other
        // character stays.
        state.deleteCharacter(ada.id)
        assertEquals(listOf("Bo"), state.characters.map { it.name })
        assertTrue(state.chats.isEmpty())
        assertNull(state.openChat)
    }

    @Test
    fun importShowsWhatCameIn() {
        // With empty import text nothing is imported and the result is null.
        assertNull(state.importBackup())
        assertEquals("Paste a backup JSON first.", state.importMessage)

        // This backup uses "ai" as a role and "text" for content; both messages are counted, and a
        // successful import clears importText.
        state.importText = """{"characterName": "Mira", "messages": [{"role": "ai", "text": "Hi"}, {"role": "user", "text": "Hey"}]}"""
        assertNotNull(state.importBackup())
        assertEquals("Imported a chat with 2 messages for Mira.", state.importMessage)
        assertEquals("Mira", state.chats.single().characterName)
        assertEquals("", state.importText)
    }

    @Test
    fun syncExchangesWithPeerServer() = runBlocking {
        // The peer is a second state with its own database, serving sync on a free port under the
        // same key.
        val peer = ZalleVikState(memoryDb())
        val port = freePort()
        peer.saveSettings(peer.settings.copy(syncKey = "shared", syncPort = port, deviceName = "Laptop"))
        peer.startServer()
        try {
            peer.saveCharacter(null, card("From laptop"))
            state.saveCharacter(null, card("From desktop"))
            state.saveSettings(state.settings.copy(syncKey = "shared"))
            // With no peer added, syncing stops at once with a status message.
            state.syncNow()
            assertEquals("Add a peer first.", state.syncStatus.message)
            state.addPeer("http://127.0.0.1:$port", "Laptop")

            // One sync is two-way: each side ends with both characters, and the peer's last_sync
            // is stamped.
            state.syncNow()
            assertFalse(state.syncStatus.error, state.syncStatus.message)
            assertEquals(setOf("From laptop", "From desktop"), state.characters.map { it.name }.toSet())
            assertEquals(setOf("From laptop", "From desktop"), peer.repository.listCharacters().map { it.name }.toSet())
            assertTrue(state.peers.single().last_sync > 0)

            // A mismatched key makes the peer refuse, reported as an error status.
            state.saveSettings(state.settings.copy(syncKey = "wrong"))
            state.syncNow()
            assertTrue(state.syncStatus.error)
            assertTrue("refused the sync key" in state.syncStatus.message, state.syncStatus.message)
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            peer.stopServer()
        }
    }
}
