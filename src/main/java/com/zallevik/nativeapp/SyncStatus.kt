/*
 * Immutable sync status snapshot; the defaults describe an idle, error-free state.
 */
package com.zallevik.nativeapp

data class SyncStatus(
    val running: Boolean = false,
    val message: String = "",
    val error: Boolean = false,
    val lastSyncAt: Long = 0L
)
