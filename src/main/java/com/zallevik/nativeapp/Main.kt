/*
 * Starts the desktop app with one window showing ZalleVikApp; closing it exits the application.
 */
package com.zallevik.nativeapp

import androidx.compose.runtime.remember
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

fun main() = application {
    // remember keeps a single ZalleVikState across recompositions.
    val state = remember { ZalleVikState() }
    Window(
        onCloseRequest = ::exitApplication,
        title = "Self-Chat",
        icon = org.jetbrains.compose.resources.painterResource("appicon.ico"),
    ) {
        ZalleVikApp(state)
    }
}
