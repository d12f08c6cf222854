/*
 * One message of an Ollama chat request: a role (system, user or assistant) and its text.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class OllamaChatMessage(val role: String, val content: String)
