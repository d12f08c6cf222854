/*
 * The window's state and its work: the repository over ~/.zallevik/zallevik.db, the settings, the
 * selected tab, the open chat with its streaming reply, the character editor's import field, the
 * peers and the sync status. Fields are Compose state, so the window redraws when they change; the
 * suspend members are launched from the window's coroutine scope.
 */
package com.zallevik.nativeapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.zallevik.nativeapp.db.Peers
import com.zallevik.nativeapp.db.ZalleVikDb
import io.ktor.client.HttpClient
import java.io.File
import java.util.Properties

/** Opens the app's database file, creating the folder and the schema on first start. */
fun openDatabase(file: File = File(System.getProperty("user.home"), ".zallevik/zallevik.db")): ZalleVikDb {
    file.parentFile?.mkdirs()
    return ZalleVikDb(JdbcSqliteDriver("jdbc:sqlite:${file.path}", Properties(), ZalleVikDb.Schema))
}

class ZalleVikState(
    db: ZalleVikDb = openDatabase(),
    private val http: HttpClient = createPlatformHttpClient(),
) {
    val repository = ZalleVikRepository(db)
    private val syncEngine = SyncEngine(repository)
    private var server: PlatformSyncServer? = null

    /** True between startServer and stopServer, also when the port could not be bound. */
    private var serverWanted = false

    var tab by mutableStateOf(HomeTab.Chats)
    var settings by mutableStateOf(repository.loadSettings())
        private set
    var chats by mutableStateOf(repository.listChats())
        private set
    var characters by mutableStateOf(repository.listCharacters())
        private set
    var peers: List<Peers> by mutableStateOf(repository.listPeers())
        private set
    var openChat by mutableStateOf<ChatBundle?>(null)
        private set

    /** The user's message being answered, shown until the reply is stored. */
    var pendingUserText by mutableStateOf<String?>(null)
        private set

    /** The reply as it streams in; null when no reply is running. */
    var streamingText by mutableStateOf<String?>(null)
        private set

    /** The last failed reply's error, shown in the chat screen. */
    var chatError by mutableStateOf<String?>(null)
    var importText by mutableStateOf("")

    /** What the last import did, or its error. */
    var importMessage by mutableStateOf("")
    var syncStatus by mutableStateOf(SyncStatus())
        private set

    private fun refreshLists() {
        chats = repository.listChats()
        characters = repository.listCharacters()
    }

    private fun reloadOpenChat() {
        openChat = openChat?.let { loadBundle(it.chat.id) }
        refreshLists()
    }

    private fun loadBundle(chatId: String): ChatBundle? {
        val chat = repository.getChat(chatId)?.takeIf { it.deletedAt == 0L } ?: return null
        val character = repository.getCharacter(chat.characterId) ?: return null
        return ChatBundle(character, chat, repository.listMessages(chatId))
    }

    // Chats

    fun openChat(chatId: String) {
        chatError = null
        openChat = loadBundle(chatId)
        tab = HomeTab.Chats
    }

    fun closeChat() {
        openChat = null
        refreshLists()
    }

    /** The system message: the character's card and the chat's memory, blank parts left out. */
    private fun systemPrompt(bundle: ChatBundle): String {
        val c = bundle.character
        return listOf(
            "You are ${c.name}, in a role-play chat with the user. Stay in character." to true,
            c.tagline to true,
            "Description: ${c.description}" to c.description.isNotBlank(),
            "Personality: ${c.personality}" to c.personality.isNotBlank(),
            "Scenario: ${c.scenario}" to c.scenario.isNotBlank(),
            "Example dialogue:\n${c.exampleDialogue}" to c.exampleDialogue.isNotBlank(),
            "Memory of this chat: ${bundle.chat.memory}" to bundle.chat.memory.isNotBlank(),
        ).filter { (text, keep) -> keep && text.isNotBlank() }.joinToString("\n") { it.first }
    }

    /** Streams a reply to [history] into streamingText; null when it failed (chatError says why). */
    private suspend fun streamReply(bundle: ChatBundle, history: List<OllamaChatMessage>): String? {
        val current = settings
        val request = listOf(OllamaChatMessage("system", systemPrompt(bundle))) + history
        chatError = null
        streamingText = ""
        return try {
            OllamaClient(http).streamChat(current.ollamaUrl, current.model, request, current)
                .collect { streamingText = (streamingText ?: "") + it }
            streamingText.orEmpty().trim().ifEmpty { error("Ollama sent an empty reply") }
        } catch (e: Exception) {
            chatError = e.message ?: e.toString()
            null
        } finally {
            streamingText = null
        }
    }

    /**
     * Sends [text] in the open chat. The user's message and the reply are stored only when the
     * reply arrives, so a failed reply leaves the chat as it was. Blank text does nothing.
     */
    suspend fun send(text: String): Boolean {
        val bundle = openChat ?: return false
        if (text.isBlank() || streamingText != null) return false
        pendingUserText = text.trim()
        val history = bundle.messages.map { OllamaChatMessage(it.role, it.content) } + OllamaChatMessage("user", text.trim())
        val reply = streamReply(bundle, history)
        pendingUserText = null
        if (reply == null) return false
        repository.addMessage(bundle.chat.id, "user", text.trim())
        repository.addMessage(bundle.chat.id, "assistant", reply)
        reloadOpenChat()
        return true
    }

    /** Streams another reply in place of the last assistant message and stores it as its newest variant. */
    suspend fun regenerate(): Boolean {
        val bundle = openChat ?: return false
        val last = bundle.messages.lastOrNull()?.takeIf { it.role == "assistant" } ?: return false
        if (streamingText != null) return false
        val history = bundle.messages.dropLast(1).map { OllamaChatMessage(it.role, it.content) }
        val reply = streamReply(bundle, history) ?: return false
        repository.setMessageVariants(last, last.variants + reply, last.variants.size)
        reloadOpenChat()
        return true
    }

    /** Makes variant [index] of [message] the active one. */
    fun selectVariant(message: ChatMessage, index: Int) {
        if (index !in message.variants.indices) return
        repository.setMessageVariants(message, message.variants, index)
        reloadOpenChat()
    }

    fun deleteMessage(id: String) {
        repository.deleteMessage(id)
        reloadOpenChat()
    }

    fun saveChatDetails(title: String, memory: String) {
        val bundle = openChat ?: return
        repository.updateChatTitleMemory(bundle.chat.id, title.trim().ifEmpty { bundle.chat.title }, memory.trim())
        reloadOpenChat()
    }

    fun deleteOpenChat() {
        val bundle = openChat ?: return
        repository.deleteChat(bundle.chat.id)
        closeChat()
    }

    // Characters and import

    /** Creates [card] when [old] is null, else stores it as an edit of [old]. */
    fun saveCharacter(old: CharacterCard?, card: CharacterCard) {
        if (old == null) {
            repository.createCharacter(
                card.name.trim(), card.tagline, card.description, card.personality, card.scenario,
                card.firstMessage, card.exampleDialogue, card.tags,
            )
        } else {
            repository.updateCharacter(old, card.copy(name = card.name.trim()))
        }
        refreshLists()
    }

    fun deleteCharacter(id: String) {
        repository.deleteCharacter(id)
        if (openChat?.character?.id == id) openChat = null
        refreshLists()
    }

    /** Starts a chat with [character], opened on the Chats tab with its first message. */
    fun startChat(character: CharacterCard) {
        val chat = repository.createChat(character)
        refreshLists()
        openChat(chat.id)
    }

    /** Imports importText through importBackupData and tells what came in, or why not. */
    fun importBackup(): ImportOutcome? {
        return try {
            val outcome = importBackupData(repository, repository.listCharacters(), importText)
            importMessage = buildString {
                append(if (outcome.chatId != null) "Imported a chat with ${outcome.messageCount} messages" else "Imported a character")
                append(" for ${outcome.character.name}.")
                outcome.warnings.forEach { append("\n").append(it) }
            }
            importText = ""
            refreshLists()
            outcome
        } catch (e: NativeImportError) {
            importMessage = e.message.orEmpty()
            null
        }
    }

    // Settings, peers and sync

    /** Stores [new]; a changed sync port restarts the sync server on it. */
    fun saveSettings(new: AppSettings) {
        val portChanged = new.syncPort != settings.syncPort
        repository.saveSettings(new)
        settings = new
        if (portChanged && serverWanted) {
            stopServer()
            startServer()
        }
    }

    /** Starts serving peers on the settings' port; a port that can't be bound shows in the status. */
    fun startServer() {
        serverWanted = true
        if (server != null) return
        val created = PlatformSyncServer(syncEngine, { settings.syncKey }, { settings.deviceName }, settings.syncPort)
        try {
            created.start()
            server = created
            syncStatus = syncStatus.copy(message = "Serving peers on port ${settings.syncPort}.", error = false)
        } catch (e: Exception) {
            created.stop()
            syncStatus = syncStatus.copy(message = "Sync server could not start on port ${settings.syncPort}: ${e.message}", error = true)
        }
    }

    fun stopServer() {
        serverWanted = false
        server?.stop()
        server = null
    }

    fun addPeer(url: String, name: String) {
        if (url.isBlank()) return
        repository.addPeer(url.trim(), name.trim().ifEmpty { url.trim() })
        peers = repository.listPeers()
    }

    fun removePeer(id: String) {
        repository.deletePeer(id)
        peers = repository.listPeers()
    }

    /** Exchanges bundles with every peer and reports how it went in syncStatus. */
    suspend fun syncNow() {
        if (syncStatus.running) return
        val targets = repository.listPeers()
        if (targets.isEmpty()) {
            syncStatus = syncStatus.copy(message = "Add a peer first.", error = true)
            return
        }
        syncStatus = syncStatus.copy(running = true, message = "Syncing with ${targets.size} peer(s)…", error = false)
        val client = SyncClient(http)
        val failures = mutableListOf<String>()
        var received = 0
        var lastGood = syncStatus.lastSyncAt
        for (peer in targets) {
            try {
                val remote = client.exchange(peer.url, settings.syncKey, syncEngine.localBundle(settings.deviceName))
                received += syncEngine.merge(remote)
                lastGood = nowMs()
                repository.upsertPeer(peer.copy(last_sync = lastGood))
            } catch (e: Exception) {
                failures += "${peer.name}: ${e.message ?: e.toString()}"
            }
        }
        peers = repository.listPeers()
        reloadOpenChat()
        val synced = targets.size - failures.size
        syncStatus = SyncStatus(
            running = false,
            message = (listOf("Synced with $synced of ${targets.size} peer(s); $received change(s) received.") + failures).joinToString("\n"),
            error = failures.isNotEmpty(),
            lastSyncAt = lastGood,
        )
    }
}
