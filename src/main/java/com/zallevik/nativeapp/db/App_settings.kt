/*
 * Holds one setting as a string key paired with a string value.
 */
package com.zallevik.nativeapp.db

data class App_settings(
    val key: String,
    val value_: String
)
