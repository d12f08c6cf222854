/*
 * Serializable chat record; memory and deletedAt default to empty text and zero when decoded input
 * omits them.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class ChatDto(
    val id: String,
    val characterId: String,
    val title: String,
    val memory: String = "",
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long = 0,
)
