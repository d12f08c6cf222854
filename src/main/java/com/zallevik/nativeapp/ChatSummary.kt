/*
 * Pairs a ChatRecord with its character's name, tagline and latest message details.
 */
package com.zallevik.nativeapp

data class ChatSummary(
    val chat: ChatRecord,
    val characterName: String,
    val characterTagline: String,
    val lastMessage: String,
    val lastMessageRole: String,
    val lastMessageAt: Long,
)
