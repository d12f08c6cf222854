/*
 * Builds this device's SyncBundle and merges a peer's bundle into the repository. Each row is
 * compared by id: the peer's copy is stored only when there is no local one or when its updatedAt
 * is strictly newer. Deletions are rows with deletedAt stamped and a newer updatedAt, so they win
 * like edits, and an older copy of a row never brings a deleted row back.
 */
package com.zallevik.nativeapp

class SyncEngine(private val repository: ZalleVikRepository) {
    fun localBundle(deviceName: String): SyncBundle = repository.transaction {
        SyncBundle(
            deviceName,
            nowMs(),
            repository.allCharacters(),
            repository.allChats(),
            repository.allMessages(),
        )
    }

    /** Merges [bundle] in one transaction and returns how many rows it changed. */
    fun merge(bundle: SyncBundle): Int = repository.transaction {
        var changed = 0
        for (card in bundle.characters) {
            val local = repository.getCharacter(card.id)
            if (local == null || card.updatedAt > local.updatedAt) { repository.putCharacter(card); changed++ }
        }
        for (chat in bundle.chats) {
            val local = repository.getChatDto(chat.id)
            if (local == null || chat.updatedAt > local.updatedAt) { repository.putChat(chat); changed++ }
        }
        for (message in bundle.messages) {
            val local = repository.getMessageAny(message.id)
            if (local == null || message.updatedAt > local.updatedAt) { repository.putMessage(message); changed++ }
        }
        changed
    }
}
