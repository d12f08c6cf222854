/*
 * Holds one chat record, linked to a character through its character_id string.
 */
package com.zallevik.nativeapp.db

data class Chats(
    val id: String,
    val character_id: String,
    val title: String,
    val memory: String,
    val created_at: Long,
    val updated_at: Long,
    val deleted_at: Long
)
