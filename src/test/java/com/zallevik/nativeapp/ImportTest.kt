/* Tests of the backup import through the real repository over an in-memory SQLite. */
package com.zallevik.nativeapp

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Runs importBackupData against a repository over its own in-memory SQLite and checks what lands
 * in it: the outcome's kind, character, tags, chat id and warnings, and the stored chats and
 * messages. The cases cover a full backup with a nested character and chat, a bare transcript
 * matched to an existing character, a card with no messages, and input that must be refused.
 * Assertions such as listChats().single() and isEmpty() rely on the repository holding nothing but
 * what the test itself stored.
 */
class ImportTest {
    private val repository = ZalleVikRepository(memoryDb())

    @Test
    fun backupWithCharacterBecomesCharacterAndChat() {
        // Each message names its sender and text with a different key ("role" or "sender"; "text",
        // "content", or a "message" array of pieces). The tags string "cozy, inn,," must come out
        // as two trimmed tags with the empty entries dropped.
        val backup = """
            {"title": "At the inn",
             "character": {"name": "Mira", "tagline": "Innkeeper", "tags": "cozy, inn,,"},
             "chat": {"messages": [
               {"role": "Chatbot", "text": "Welcome in."},
               {"sender": "Human", "content": "A room, please."},
               {"role": "bot", "message": [{"text": "Upstairs,"}, {"value": "second door."}]}
             ]}}
        """
        val outcome = importBackupData(repository, repository.listCharacters(), backup)

        assertEquals("chat", outcome.kind)
        assertEquals(listOf("cozy", "inn"), outcome.character.tags)
        val messages = repository.listMessages(outcome.chatId!!)
        assertEquals(listOf("assistant", "user", "assistant"), messages.map { it.role })
        // The third message's two pieces, "Upstairs," and "second door.", are joined with a
        // newline.
        assertEquals(listOf("Welcome in.", "A room, please.", "Upstairs,\nsecond door."), messages.map { it.content })
        val summary = repository.listChats().single()
        // The chat takes the backup's top-level "title", and the character its nested "name".
        assertEquals("At the inn" to "Mira", summary.chat.title to summary.characterName)
        assertTrue(outcome.warnings.isEmpty())
    }

    @Test
    fun transcriptReusesCharacterAndAlternatesOneSender() {
        val mira = repository.createCharacter("Mira", greeting = "Hello")
        // The lower-case "mira" still has to reuse the stored "Mira", so the name match ignores
        // case.
        val transcript = """{"characterName": "mira", "messages": [
            {"speaker": "me", "text": "one"}, {"speaker": "me", "text": "two"}, {"speaker": "me", "text": "three"}]}"""
        val outcome = importBackupData(repository, repository.listCharacters(), transcript)

        assertEquals(mira.id, outcome.character.id)
        // Three messages from the same sender "me" are stored as alternating roles, and that guess
        // is reported as the single warning.
        assertEquals(listOf("assistant", "user", "assistant"), repository.listMessages(outcome.chatId!!).map { it.role })
        assertEquals(1, outcome.warnings.size)
    }

    @Test
    fun cardWithoutMessagesKeepsItsGreeting() {
        val outcome = importBackupData(repository, emptyList(), """{"name": "Solo", "first_mes": "Hi there"}""")

        // With no messages, no chat is made, and the "first_mes" field becomes the character's
        // first message.
        assertNull(outcome.chatId)
        assertEquals("Hi there", repository.getCharacter(outcome.character.id)!!.firstMessage)
        assertTrue(repository.listChats().isEmpty())
    }

    @Test
    fun unusableInputRaisesUserMessages() {
        for ((input, message) in listOf(
            "  " to "Paste a backup JSON first.",
            "[1, 2]" to "The backup must be a JSON object.",
        )) assertEquals(message, assertFailsWith<NativeImportError> { importBackupData(repository, emptyList(), input) }.message)
        // Truncated JSON gets a message that starts with a fixed prefix. The last check shows that
        // no failed import stores a character.
        val bad = assertFailsWith<NativeImportError> { importBackupData(repository, emptyList(), "{\"name\": ") }
        assertTrue(bad.message!!.startsWith("That isn't valid JSON"))
        assertTrue(repository.listCharacters().isEmpty())
    }
}
