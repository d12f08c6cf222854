/*
 * Everything one device holds, deleted rows included, as sent to and received from a peer: its
 * characters, chats and messages, with the sender's device name and the time the bundle was made.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class SyncBundle(
    val deviceName: String,
    val timestamp: Long,
    val characters: List<CharacterCard> = emptyList(),
    val chats: List<ChatDto> = emptyList(),
    val messages: List<ChatMessage> = emptyList(),
)
