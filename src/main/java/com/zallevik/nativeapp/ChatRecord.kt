/*
 * Immutable chat record with timestamps; memory defaults to empty and deletedAt to zero.
 */
package com.zallevik.nativeapp

data class ChatRecord(
    val id: String,
    val characterId: String,
    val title: String,
    val memory: String = "",
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long = 0,
)
