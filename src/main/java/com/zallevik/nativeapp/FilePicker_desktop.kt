/*
 * Returns a remembered launcher that shows a modal AWT load dialog, reads the chosen file as text
 * off the UI thread and passes its name and contents to the newest success callback. Cancelling
 * does nothing, and any exception is sent to the error callback instead.
 */
package com.zallevik.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Desktop file picker: opens the platform FileDialog and reads the chosen file as text.
 */
@Composable
fun rememberTextFilePicker(
    onPicked: (name: String, text: String) -> Unit,
    onError: (String) -> Unit,
): () -> Unit {
    val scope = rememberCoroutineScope()
    // Keep the latest callbacks without recreating the remembered launcher.
    val currentOnPicked by rememberUpdatedState(onPicked)
    val currentOnError by rememberUpdatedState(onError)
    return remember {
        {
            scope.launch {
                try {
                    val dialog = FileDialog(null as Frame?, "Open ZalleVik export", FileDialog.LOAD)
                    // The dialog is modal, so this call blocks until the user picks a file or
                    // cancels.
                    dialog.isVisible = true
                    val name = dialog.file
                    val directory = dialog.directory
                    dialog.dispose()
                    // A cancelled dialog leaves both values null, so the launch ends without
                    // calling either callback.
                    if (name == null || directory == null) return@launch
                    // Runs on the IO dispatcher, and readText decodes as UTF-8 by default.
                    val text = withContext(Dispatchers.IO) { File(directory, name).readText() }
                    currentOnPicked(name, text)
                } catch (exc: Exception) {
                    // Exceptions with no message fall back to a generic text.
                    currentOnError(exc.message ?: "Could not open that file.")
                }
            }
        }
    }
}
