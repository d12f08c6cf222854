/*
 * Holds one peer record: an id, a url, a name and a Long last_sync.
 */
package com.zallevik.nativeapp.db

data class Peers(
    val id: String,
    val url: String,
    val name: String,
    val last_sync: Long
)
