/*
 * The app's settings, kept in the app_settings table: where Ollama answers and with which model,
 * the context size and output limit of a reply, and this device's name, sync key and sync port.
 */
package com.zallevik.nativeapp

data class AppSettings(
    val ollamaUrl: String = "http://127.0.0.1:11434",
    val model: String = "dolphin3:8b",
    val contextTokens: Int = 4096,
    val maxOutputTokens: Int = 512,
    val deviceName: String = "Desktop",
    /** Peers must send this key to exchange bundles; a blank key refuses every exchange. */
    val syncKey: String = "",
    val syncPort: Int = 8765,
)
