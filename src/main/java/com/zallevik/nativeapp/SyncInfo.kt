/*
 * What GET /sync/info answers: the device's name and the app's version.
 */
package com.zallevik.nativeapp

import kotlinx.serialization.Serializable

@Serializable
data class SyncInfo(val deviceName: String, val appVersion: String)
