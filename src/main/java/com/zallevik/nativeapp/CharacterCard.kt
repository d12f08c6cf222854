/*
 * Domain form of a characters row: the card's text fields, its tags as a list and its timestamps.
 * Serializable, so cards travel in a SyncBundle.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class CharacterCard(
    val id: String,
    val name: String,
    val tagline: String = "",
    val description: String = "",
    val personality: String = "",
    val scenario: String = "",
    val firstMessage: String = "",
    val exampleDialogue: String = "",
    val tags: List<String> = emptyList(),
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long = 0,
)
