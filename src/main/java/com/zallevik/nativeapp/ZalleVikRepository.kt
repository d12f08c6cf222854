/*
 * The store over ZalleVikDb: characters, chats, messages, settings and peers, mapped between the
 * generated rows and the domain types. Rows are soft-deleted: a delete stamps deletedAt and
 * updatedAt, so the deletion travels to peers as a newer row. Tags are kept comma-joined and
 * message variants as a JSON array of strings.
 */
package com.zallevik.nativeapp

import com.zallevik.nativeapp.db.Characters
import com.zallevik.nativeapp.db.Chats
import com.zallevik.nativeapp.db.Messages
import com.zallevik.nativeapp.db.Peers
import com.zallevik.nativeapp.db.ZalleVikDb
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** The current time in milliseconds since the epoch. */
fun nowMs(): Long = System.currentTimeMillis()

private val variantsSerializer = ListSerializer(String.serializer())

class ZalleVikRepository(private val db: ZalleVikDb) {
    private val queries = db.zalleVikQueries

    /** Runs [body] in one database transaction and returns its result. */
    fun <T> transaction(body: () -> T): T = db.transactionWithResult { body() }

    // Characters

    fun createCharacter(
        name: String,
        tagline: String = "",
        description: String = "",
        personality: String = "",
        scenario: String = "",
        greeting: String = "",
        exampleDialogue: String = "",
        tags: List<String> = emptyList(),
    ): CharacterCard {
        val now = nowMs()
        val card = CharacterCard(
            UUID.randomUUID().toString(), name, tagline, description, personality, scenario,
            greeting, exampleDialogue, tags, now, now,
        )
        putCharacter(card)
        return card
    }

    /** Live characters, newest edit first. */
    fun listCharacters(): List<CharacterCard> = queries.selectCharacters().executeAsList().map { it.toCard() }

    /** The character with [id], deleted or not. */
    fun getCharacter(id: String): CharacterCard? = queries.selectCharacterById(id).executeAsOneOrNull()?.toCard()

    /** Stores the fields of [new] over [old]; the edit always gets an updatedAt newer than the old one. */
    fun updateCharacter(old: CharacterCard, new: CharacterCard): CharacterCard {
        val updatedAt = maxOf(nowMs(), old.updatedAt + 1)
        queries.updateCharacterFields(
            new.name, new.tagline, new.description, new.personality, new.scenario,
            new.firstMessage, new.exampleDialogue, new.tags.joinToString(","), updatedAt, old.id,
        )
        return new.copy(id = old.id, createdAt = old.createdAt, updatedAt = updatedAt)
    }

    /** Hides the character and its chats. */
    fun deleteCharacter(id: String) = transaction {
        val now = nowMs()
        queries.deleteCharacterById(now, now, id)
        queries.deleteChatsForCharacter(now, now, id)
    }

    // Chats

    /**
     * Creates a chat with [character]; with [withGreeting] its first message is the character's
     * first message as an assistant reply, when the card has one.
     */
    fun createChat(character: CharacterCard, title: String = character.name, withGreeting: Boolean = true): ChatRecord {
        val now = nowMs()
        val chat = ChatRecord(UUID.randomUUID().toString(), character.id, title, "", now, now)
        putChat(ChatDto(chat.id, chat.characterId, chat.title, chat.memory, now, now))
        if (withGreeting && character.firstMessage.isNotBlank()) addMessage(chat.id, "assistant", character.firstMessage)
        return getChat(chat.id) ?: chat
    }

    /** Live chats of live characters, most recently active first, each with its last live message. */
    fun listChats(): List<ChatSummary> = queries.selectChats().executeAsList().map { row ->
        val last = queries.selectLastMessageForChat(row.id).executeAsOneOrNull()?.toMessage()
        ChatSummary(
            ChatRecord(row.id, row.character_id, row.title, row.memory, row.created_at, row.updated_at, row.deleted_at),
            row.character_name,
            row.character_tagline,
            last?.content ?: "",
            last?.role ?: "",
            last?.createdAt ?: row.updated_at,
        )
    }

    /** The chat with [id], deleted or not. */
    fun getChat(id: String): ChatRecord? = queries.selectChatById(id).executeAsOneOrNull()?.let {
        ChatRecord(it.id, it.character_id, it.title, it.memory, it.created_at, it.updated_at, it.deleted_at)
    }

    fun updateChatTitleMemory(id: String, title: String, memory: String) =
        queries.updateChatTitleMemory(title, memory, nowMs(), id)

    /** Hides the chat and its messages. */
    fun deleteChat(id: String) = transaction {
        val now = nowMs()
        queries.deleteChatById(now, now, id)
        queries.deleteMessagesForChat(now, now, id)
    }

    // Messages

    /**
     * Adds a message with one variant and moves the chat to the top of the list. Its createdAt is
     * kept after the chat's last message, so messages added within one millisecond keep their order.
     */
    fun addMessage(chatId: String, role: String, text: String): ChatMessage = transaction {
        val last = queries.selectLastMessageForChat(chatId).executeAsOneOrNull()
        val now = maxOf(nowMs(), (last?.created_at ?: 0) + 1)
        val message = ChatMessage(UUID.randomUUID().toString(), chatId, role, listOf(text), 0, now, now)
        putMessage(message)
        queries.touchChat(now, chatId)
        message
    }

    /** Live messages of a chat, oldest first. */
    fun listMessages(chatId: String): List<ChatMessage> = queries.selectMessages(chatId).executeAsList().map { it.toMessage() }

    /** The message with [id], deleted ones included. */
    fun getMessageAny(id: String): ChatMessage? = queries.selectMessageById(id).executeAsOneOrNull()?.toMessage()

    /** Stores [variants] with [active] chosen; the chat moves to the top of the list. */
    fun setMessageVariants(message: ChatMessage, variants: List<String>, active: Int) = transaction {
        val now = maxOf(nowMs(), message.updatedAt + 1)
        queries.updateMessageVariants(Json.encodeToString(variantsSerializer, variants), active.toLong(), now, message.id)
        queries.touchChat(now, message.chatId)
    }

    fun deleteMessage(id: String) {
        val stamp = maxOf(nowMs(), (getMessageAny(id)?.updatedAt ?: 0) + 1)
        queries.deleteMessageById(stamp, stamp, id)
    }

    // Settings and peers

    fun loadSettings(): AppSettings {
        fun value(key: String) = queries.selectSetting(key).executeAsOneOrNull()
        val defaults = AppSettings()
        return AppSettings(
            ollamaUrl = value("ollama_url") ?: defaults.ollamaUrl,
            model = value("model") ?: defaults.model,
            contextTokens = value("context_tokens")?.toIntOrNull() ?: defaults.contextTokens,
            maxOutputTokens = value("max_output_tokens")?.toIntOrNull() ?: defaults.maxOutputTokens,
            deviceName = value("device_name") ?: defaults.deviceName,
            syncKey = value("sync_key") ?: defaults.syncKey,
            syncPort = value("sync_port")?.toIntOrNull() ?: defaults.syncPort,
        )
    }

    fun saveSettings(settings: AppSettings) = transaction {
        queries.upsertSetting("ollama_url", settings.ollamaUrl)
        queries.upsertSetting("model", settings.model)
        queries.upsertSetting("context_tokens", settings.contextTokens.toString())
        queries.upsertSetting("max_output_tokens", settings.maxOutputTokens.toString())
        queries.upsertSetting("device_name", settings.deviceName)
        queries.upsertSetting("sync_key", settings.syncKey)
        queries.upsertSetting("sync_port", settings.syncPort.toString())
    }

    fun listPeers(): List<Peers> = queries.selectPeers().executeAsList()

    /** Adds a peer by its base address, or stores [peer] again (with its new last sync time). */
    fun upsertPeer(peer: Peers) = queries.upsertPeer(peer.id, peer.url, peer.name, peer.last_sync)

    fun addPeer(url: String, name: String) = upsertPeer(Peers(UUID.randomUUID().toString(), url, name, 0))

    fun deletePeer(id: String) = queries.deletePeer(id)

    // Whole rows for sync, deleted ones included

    fun allCharacters(): List<CharacterCard> = queries.selectAllCharacters().executeAsList().map { it.toCard() }

    fun allChats(): List<ChatDto> = queries.selectAllChats().executeAsList().map { it.toDto() }

    fun allMessages(): List<ChatMessage> = queries.selectAllMessages().executeAsList().map { it.toMessage() }

    fun getChatDto(id: String): ChatDto? = queries.selectChatById(id).executeAsOneOrNull()?.toDto()

    fun putCharacter(c: CharacterCard) = queries.upsertCharacter(
        c.id, c.name, c.tagline, c.description, c.personality, c.scenario, c.firstMessage,
        c.exampleDialogue, c.tags.joinToString(","), c.createdAt, c.updatedAt, c.deletedAt,
    )

    fun putChat(c: ChatDto) = queries.upsertChat(c.id, c.characterId, c.title, c.memory, c.createdAt, c.updatedAt, c.deletedAt)

    fun putMessage(m: ChatMessage) = queries.upsertMessage(
        m.id, m.chatId, m.role, Json.encodeToString(variantsSerializer, m.variants), m.active.toLong(),
        m.createdAt, m.updatedAt, m.deletedAt,
    )

    private fun Characters.toCard() = CharacterCard(
        id, name, tagline, description, personality, scenario, first_message, example_dialogue,
        tags.split(',').map { it.trim() }.filter { it.isNotEmpty() }, created_at, updated_at, deleted_at,
    )

    private fun Chats.toDto() = ChatDto(id, character_id, title, memory, created_at, updated_at, deleted_at)

    private fun Messages.toMessage() = ChatMessage(
        id, chat_id, role, Json.decodeFromString(variantsSerializer, variants), active.toInt(),
        created_at, updated_at, deleted_at,
    )
}
