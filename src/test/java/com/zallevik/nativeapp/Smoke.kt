/*
 * Runs a fixed sequence of end-to-end checks inside one blocking coroutine, and each stage builds
 * its own in-memory repositories so stages share no stored rows. Every assertion goes through
 * check, which throws on the first false condition and so ends main before any later stage runs.
 * The import stage feeds JSON through importBackupData and inspects the stored roles. The sync
 * stage starts two PlatformSyncServer instances on fixed loopback ports and drives SyncClient
 * exchanges between them. The update and Ollama stages run only when their environment variables
 * are set.
 */
package com.zallevik.nativeapp

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.zallevik.nativeapp.db.ZalleVikDb
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

// Headless smoke test: exercises the shared data layer, the backup import,
// peer sync, an optional update check and (when ZALLEVIK_OLLAMA_TEST=1) a real
// streamed generation through OllamaClient - all against in-memory SQLite databases.

private fun memoryRepository(): ZalleVikRepository {
    // A JDBC SQLite URL with no file path opens an in-memory database tied to this driver, so the
    // schema must be created on it before the repository can use any table.
    val driver = JdbcSqliteDriver("jdbc:sqlite:")
    ZalleVikDb.Schema.create(driver)
    return ZalleVikRepository(ZalleVikDb(driver))
}

private fun check(condition: Boolean, message: String) {
    // error throws IllegalStateException carrying the message, so the ok line below is printed
    // only for passing checks.
    if (!condition) error(message)
    println("  ok: $message")
}

fun main() = runBlocking {
    println("ZalleVik native smoke test")

    // 1. CrushOn export import.
    println("Import:")
    val importRepo = memoryRepository()
    val backup = """
        {
          "format": "zallevik.crushon.export.v1",
          "kind": "chat",
          "character": {"name": "Smoke Import", "tags": ["test"]},
          "messages": [
            {"speaker": "Smoke Import", "role": "user", "text": "The room is dark."},
            {"speaker": "You", "role": "user", "text": "I step inside."},
            {"speaker": "Smoke Import", "role": "user", "text": "The door closes."}
          ]
        }
    """.trimIndent()
    val imported = importBackupData(importRepo, emptyList(), backup)
    check(imported.kind == "chat", "import creates a chat")
    check(imported.messageCount == 3, "import keeps the whole transcript")
    // The non-null assertion fails the run with an exception if the import produced no chat id.
    val chatId = imported.chatId!!
    val importedMessages = importRepo.listMessages(chatId)
    val roles = importedMessages.map { it.role }
    // Every exported line claims role user, so this passes only if the importer reassigns roles by
    // speaker: the character's two lines become assistant and the line spoken by You stays user.
    check(
        roles == listOf("assistant", "user", "assistant"),
        "single-role exports are repaired",
    )

    System.getenv("ZALLEVIK_IMPORT_FILE")?.takeIf(String::isNotBlank)?.let { path ->
        println("File import:")
        val fileRepo = memoryRepository()
        val fileBackup = File(path).readText()
        val fileOutcome = importBackupData(fileRepo, emptyList(), fileBackup)
        check(fileOutcome.kind == "chat" && fileOutcome.chatId != null, "real export file becomes one chat")
        val fileMessages = fileRepo.listMessages(fileOutcome.chatId!!)
        check(fileMessages.size == fileOutcome.messageCount, "real export keeps every message")
        // zipWithNext yields no pairs for a transcript of zero or one messages, so all returns
        // true and the check passes in that case.
        check(fileMessages.zipWithNext().all { (a, b) -> a.role != b.role }, "real export roles alternate between character and user")
    }

    // 2. Peer sync between two stores over the real embedded server.
    println("Peer sync:")
    val repoA = memoryRepository()
    val repoB = memoryRepository()
    val character = repoA.createCharacter("Peer A", greeting = "Hello from A")
    val chat = repoA.createChat(character)
    repoA.addMessage(chat.id, "user", "A local message")
    val engineA = SyncEngine(repoA)
    val engineB = SyncEngine(repoB)
    // Both servers accept the same key supplied by a lambda, and the fixed ports 18101 and 18102
    // must be free on the machine.
    val serverA = PlatformSyncServer(engineA, { "smoke-key" }, { "Peer A" }, 18101)
    val serverB = PlatformSyncServer(engineB, { "smoke-key" }, { "Peer B" }, 18102)
    val http = createPlatformHttpClient()
    try {
        serverA.start()
        serverB.start()
        // The pause gives both servers time to start listening before the first request is sent.
        delay(800)
        val client = SyncClient(http)

        // A pushes to B and merges B's response.
        engineA.merge(client.exchange("http://127.0.0.1:18102", "smoke-key", engineA.localBundle("Peer A")))
        // The exchange on the line above posted A's bundle to B's server, so B must now hold A's
        // single character.
        check(repoB.listCharacters().size == 1, "peer B received the character")
        // Add a message on B (inside the synced chat), sync back to A.
        val bChat = repoB.listChats().first()
        // The message goes into the chat that arrived from A, so its chat id equals chat.id on A,
        // which is what the lookup on A below relies on.
        repoB.addMessage(bChat.chat.id, "assistant", "A reply from B")
        engineB.merge(client.exchange("http://127.0.0.1:18101", "smoke-key", engineB.localBundle("Peer B")))
        val synced = repoA.listMessages(chat.id).any { it.content == "A reply from B" }
        check(synced, "messages sync back to peer A")

        // A wrong key must be rejected by the server.
        val rejected = try {
            client.exchange("http://127.0.0.1:18102", "wrong", engineA.localBundle("Peer A"))
            false
        } catch (_: Exception) { true }
        // Any exception from the exchange counts as a rejection, and a normal return counts as
        // acceptance.
        check(rejected, "wrong sync key is rejected")

        // Edit the character on B after a moment, then sync: the newer
        // edit must win on A.
        delay(20)
        val characterOnB = repoB.listCharacters().first()
        repoB.updateCharacter(characterOnB, characterOnB.copy(tagline = "Edited on B"))
        engineB.merge(client.exchange("http://127.0.0.1:18101", "smoke-key", engineB.localBundle("Peer B")))
        check(repoA.listCharacters().first().tagline == "Edited on B", "newer character edit wins across peers")

        // Delete the synced message on B, sync, and confirm A has a tombstone
        // — not a healthy message — and the message stays deleted.
        delay(20)
        // This bundle is captured before the delete, so it still carries the message as live and
        // can be replayed below.
        val staleBundle = engineB.localBundle("Peer B") // pre-delete snapshot to replay later
        val reply = repoB.listMessages(bChat.chat.id).first { it.content == "A reply from B" }
        repoB.deleteMessage(reply.id)
        engineB.merge(client.exchange("http://127.0.0.1:18101", "smoke-key", engineB.localBundle("Peer B")))
        val onA = repoA.getMessageAny(reply.id)
        // getMessageAny is expected to return the row even after deletion; a missing row and a
        // deletedAt of zero both fall back to 0 and fail the check.
        check((onA?.deletedAt ?: 0) > 0, "message deletion propagates as a tombstone")
        // Replaying the stale pre-delete snapshot must NOT resurrect it.
        engineB.merge(client.exchange("http://127.0.0.1:18101", "smoke-key", staleBundle))
        val onAAfterStale = repoA.getMessageAny(reply.id)
        check((onAAfterStale?.deletedAt ?: 0) > 0, "a stale bundle does not resurrect a deleted message")

        // Delete the whole synced chat on B and confirm A stops listing it.
        delay(20)
        repoB.deleteChat(bChat.chat.id)
        engineB.merge(client.exchange("http://127.0.0.1:18101", "smoke-key", engineB.localBundle("Peer B")))
        // The deleted chat was the only one A ever had, so an empty list shows the deletion
        // arrived.
        check(repoA.listChats().isEmpty(), "chat deletion propagates to peer A")
        check(repoA.listMessages(chat.id).isEmpty(), "chat deletion hides its messages on peer A")
    } finally {
        // Stopping in finally frees both ports and closes the client even when a check above
        // throws.
        serverA.stop()
        serverB.stop()
        http.close()
    }

    // 3. Optional update check against the release endpoint in ZALLEVIK_UPDATE_TEST_URL.
    System.getenv("ZALLEVIK_UPDATE_TEST_URL")?.takeIf(String::isNotBlank)?.let {
        println("Updates:")
        val updateHttp = createPlatformHttpClient()
        try {
            val release = UpdateClient(updateHttp).latest(it)
            check(release.tag_name.isNotBlank(), "release endpoint returned a version")
            // Passes only if isNewerVersion returns true for v9.9.9 against the fetched tag, so it
            // assumes the published tag is lower than that.
            check(isNewerVersion("v9.9.9", release.tag_name), "version comparison works")
            val assetName = platformUpdateAssetName()
            val asset = release.assets.firstOrNull { a -> a.name.equals(assetName, ignoreCase = true) }
            check(asset != null, "release contains $assetName")
            val sums = release.assets.firstOrNull { a -> a.name.equals("SHA256SUMS.txt", ignoreCase = true) }
            check(sums != null, "release contains SHA256SUMS.txt")
            // check has no contract, so the compiler cannot smart-cast sums after it; this null
            // test is what allows the access to browser_download_url.
            if (sums != null) {
                val checksums = UpdateClient(updateHttp).checksums(sums.browser_download_url)
                val expected = checksums[assetName]
                // A SHA-256 digest written in hex is 64 characters long, so any other length means
                // the entry is missing or malformed.
                check(expected?.length == 64, "checksum for $assetName is present")
            }
        } finally {
            updateHttp.close()
        }
    }

    // 4. Optional real Ollama roundtrip.
    if (System.getenv("ZALLEVIK_OLLAMA_TEST") != "1") {
        println("Ollama: skipped (set ZALLEVIK_OLLAMA_TEST=1 to include)")
        println("SMOKE OK")
        return@runBlocking
    }
    println("Ollama:")
    val ollamaHttp = createPlatformHttpClient()
    try {
        // Override the model via ZALLEVIK_MODEL (default dolphin3:8b).
        val model = System.getenv("ZALLEVIK_MODEL") ?: "dolphin3:8b"
        // The small output limit keeps the reply short, which is enough to prove that the stream
        // delivered tokens.
        val settings = AppSettings("http://127.0.0.1:11434", model, contextTokens = 2048, maxOutputTokens = 48)
        val tokens = OllamaClient(ollamaHttp)
            .streamChat(
                baseUrl = settings.ollamaUrl,
                model = model,
                messages = listOf(OllamaChatMessage("user", "Reply with exactly: hello")),
                settings = settings,
            )
            .toList()
        // toList gathered the entire stream before this line runs, so the joined string holds the
        // full streamed reply.
        val reply = tokens.joinToString("")
        check(tokens.isNotEmpty() && reply.isNotBlank(), "Ollama streamed a real reply")
    } finally {
        ollamaHttp.close()
    }
    println("SMOKE OK")
}
