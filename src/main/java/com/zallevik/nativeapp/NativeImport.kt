/*
 * Turns pasted backup JSON into a character and, when messages are found, a new chat filled with
 * those messages. importBackupData parses and checks the text, reads character fields from a
 * nested "character" object or the root, and calls extractMessages to get ordered (role, text)
 * pairs plus warnings. A character whose name matches case-insensitively is reused; otherwise one
 * is created first. The chat is created only after the character exists, and messages are added in
 * source order.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Native backup import.
 *
 * Accepts these JSON shapes:
 * • backup with a character — { character: {...}, chat: { messages: [...] }, ... }
 * • raw transcript with a character name — { characterName, messages: [...], title }
 * • generic chat JSON — { characterName, messages: [{ role, text }] }
 *
 * Looks the character up by name and imports the chat into it (creating the
 * character when it doesn't exist yet).
 */

private val importJson = Json { ignoreUnknownKeys = true; isLenient = true }

/**
 * Returns the first key whose primitive value is non-blank after trimming, so earlier keys win;
 * JSON null, objects and arrays are skipped, and "" comes back when nothing matches.
 */
private fun JsonObject.string(vararg keys: String): String {
    for (k in keys) {
        val value = this[k] ?: continue
        val text = (value as? JsonPrimitive)?.contentOrNull?.trim()
        if (!text.isNullOrBlank()) return text
    }
    return ""
}

private fun JsonObject.objectOrNull(key: String): JsonObject? = this[key] as? JsonObject
private fun JsonObject.arrayOrNull(key: String): JsonArray? = this[key] as? JsonArray

/**
 * Arrays join their items with newlines, and objects read their first non-blank text-like field,
 * so nested content parts flatten into one string.
 */
private fun JsonElement.asPlainText(): String = when (this) {
    is JsonPrimitive -> contentOrNull.orEmpty()
    is JsonArray -> joinToString("\n") { it.asPlainText() }
    is JsonObject -> string("text", "content", "message", "value")
    else -> ""
}.trim()

/**
 * Matches substrings after lowercasing, with assistant words checked first: "Chatbot" becomes
 * "assistant", "Human" becomes "user", and anything unmatched becomes "".
 */
private fun normalizeRole(value: String): String {
    val lower = value.lowercase()
    return when {
        listOf("assistant", "character", "ai", "bot", "char").any { it in lower } -> "assistant"
        listOf("user", "human").any { it in lower } || lower in setOf("you", "me") -> "user"
        else -> ""
    }
}

/** Pull an ordered list of (role, text) messages out of any of the shapes above. */
private fun extractMessages(root: JsonObject, characterName: String): Pair<List<Pair<String, String>>, List<String>> {
    val warnings = mutableListOf<String>()
    // A top-level "messages" array takes precedence over "chat.messages"; with neither, the result
    // is an empty list with no warnings.
    val node: JsonArray = when {
        root["messages"] is JsonArray -> root.arrayOrNull("messages")
        root["chat"] is JsonObject -> root.objectOrNull("chat")?.arrayOrNull("messages")
        else -> null
    } ?: return emptyList<Pair<String, String>>() to warnings

    val raw = mutableListOf<Pair<String, String>>() // (roleOrEmpty, text)
    val speakers = mutableListOf<String>()
    for (element in node) {
        val obj = element as? JsonObject ?: continue
        // When "text" is missing or blank, the code tries "content" and then "message"; entries
        // whose text stays blank are dropped.
        val text = (obj["text"]?.asPlainText().orEmpty().ifBlank { obj["content"]?.asPlainText().orEmpty() }
            .ifBlank { obj["message"]?.asPlainText().orEmpty() }).trim()
        if (text.isBlank()) continue
        // An explicit role field wins; otherwise the speaker name is compared to the character
        // name and to common user names.
        val explicit = normalizeRole(obj.string("role", "senderType", "author_role", "type"))
        val speaker = obj.string("speaker", "sender", "name", "author", "from")
        val role = when {
            explicit.isNotBlank() -> explicit
            speaker.isNotBlank() && speaker.equals(characterName, ignoreCase = true) -> "assistant"
            speaker.isNotBlank() && speaker.lowercase() in setOf("you", "me", "user", "human", "player") -> "user"
            speaker.isNotBlank() -> ""
            else -> ""
        }
        raw += role to text
        // speakers stays index-aligned with raw, so the second pass can look up each message's
        // speaker by position.
        speakers += speaker
    }
    if (raw.isEmpty()) return emptyList<Pair<String, String>>() to warnings
    val distinctRoles = raw.map { it.first }.filter { it.isNotBlank() }.distinct()
    // Messages still lacking a role use the speaker when possible, otherwise position: even
    // indexes become "assistant" and odd ones "user".
    val result = raw.mapIndexed { index, (role, _) ->
        if (role.isNotBlank()) role else {
            val speaker = speakers.getOrNull(index) ?: ""
            when {
                speaker.isNotBlank() && speaker.equals(characterName, ignoreCase = true) -> "assistant"
                speaker.isNotBlank() && normalizeRole(speaker) == "user" -> "user"
                index % 2 == 0 -> "assistant"
                else -> "user"
            }
        }
    }.toMutableList()
    // With one or no distinct explicit role, all inferred roles are replaced. For example, three
    // messages all marked "user" become assistant, user, assistant.
    if (distinctRoles.size <= 1 && result.size > 1) {
        for (index in result.indices) result[index] = if (index % 2 == 0) "assistant" else "user"
        warnings += "Every message had the same sender; roles were alternated, starting with the character."
    }
    return result.mapIndexed { i, role -> role to raw[i].second }.toList() to warnings
}

/** Parse + import. */
fun importBackupData(
    repository: ZalleVikRepository,
    existingCharacters: List<CharacterCard>,
    raw: String,
): ImportOutcome {
    // Blank input, unparsable JSON and non-object roots all raise NativeImportError with a message
    // meant for the user.
    if (raw.isBlank()) throw NativeImportError("Paste a backup JSON first.")
    val parsed: JsonElement = try {
        importJson.parseToJsonElement(raw)
    } catch (e: Exception) {
        throw NativeImportError("That isn't valid JSON: ${e.message ?: "parse error"}")
    }
    val root = parsed as? JsonObject ?: throw NativeImportError("The backup must be a JSON object.")

    val characterNode = root.objectOrNull("character") ?: root
    // Character-node name keys are tried first, then root keys, then a fixed default, so a name is
    // never empty.
    val characterName = characterNode.string("name", "characterName", "character_name", "charName")
        .ifBlank { root.string("characterName", "character_name", "name") }
        .ifBlank { "Imported character" }

    // Accepts an array or a comma-separated string: "a, b,,c" gives [a, b, c], with blanks
    // removed.
    val tags = when (val tagsNode = characterNode["tags"]) {
        is JsonArray -> tagsNode.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        is JsonPrimitive -> tagsNode.contentOrNull.orEmpty().split(',')
        else -> emptyList()
    }.map { it.trim() }.filter { it.isNotEmpty() }

    val (entries, warnings) = extractMessages(root, characterName)

    var character = existingCharacters.firstOrNull {
        it.name.equals(characterName, ignoreCase = true)
    }
    if (character == null) {
        // The first-message field is filled only when no chat entries were extracted; otherwise it
        // is passed as "".
        character = repository.createCharacter(
            characterName,
            characterNode.string("tagline").ifBlank { "Imported from CrushOn" },
            characterNode.string("description", "characterDescription"),
            characterNode.string("personality", "characterPersonality"),
            characterNode.string("scenario"),
            if (entries.isEmpty())
                characterNode.string("first_message", "firstMessage", "first_mes", "greeting", "characterIntro")
            else "",
            characterNode.string("example_dialogue", "mes_example"),
            tags,
        )
    }

    if (entries.isEmpty()) {
        // Without entries, the outcome has no chat id and a count of 0, but it still carries the
        // warnings.
        return ImportOutcome("character", character, null, 0, warnings)
    }

    val title = root.string("title", "memoryTitle", "chatTitle").ifBlank { "$characterName · imported" }
    val chat = repository.createChat(character, title, false)
    for ((role, text) in entries) repository.addMessage(chat.id, role, text)
    // The character is re-read after messages are added, falling back to the earlier instance if
    // the lookup returns null.
    val refreshed = repository.getCharacter(character.id) ?: character
    return ImportOutcome("chat", refreshed, chat.id, entries.size, warnings)
}
