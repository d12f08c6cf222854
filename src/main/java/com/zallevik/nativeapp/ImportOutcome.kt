/*
 * Holds an import's kind, character, optional chat id, message count and warnings.
 */
package com.zallevik.nativeapp

data class ImportOutcome(
    val kind: String,
    val character: CharacterCard,
    val chatId: String?,
    val messageCount: Int,
    val warnings: List<String>,
)
