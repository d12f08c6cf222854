/*
 * Holds one character record as immutable text fields plus three non-nullable Long timestamps.
 */
package com.zallevik.nativeapp.db

/**
 * Because this is a data class, equality compares every field, timestamps included.
 */
data class Characters(
    val id: String,
    val name: String,
    val tagline: String,
    val description: String,
    val personality: String,
    val scenario: String,
    val first_message: String,
    val example_dialogue: String,
    val tags: String,
    val created_at: Long,
    val updated_at: Long,
    val deleted_at: Long
)
