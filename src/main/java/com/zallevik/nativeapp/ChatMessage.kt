/*
 * Chat message that keeps alternative text variants, with an index choosing the active one.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: String,
    val chatId: String,
    val role: String,
    val variants: List<String>,
    val active: Int,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long = 0,
) {
    /**
     * Clamps active into range: 5 with three variants reads index 2, and empty variants yield an
     * empty string.
     */
    val content: String
        get() = variants.getOrNull(active.coerceIn(0, (variants.size - 1).coerceAtLeast(0))) ?: ""
}
