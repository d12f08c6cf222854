/*
 * Groups a character card, a chat record and a message list into one value.
 */
package com.zallevik.nativeapp

data class ChatBundle(
    val character: CharacterCard,
    val chat: ChatRecord,
    val messages: List<ChatMessage>,
)
