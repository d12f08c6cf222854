/*
 * The error importBackupData raises; its message is meant to be shown to the user as it is.
 */
package com.zallevik.nativeapp

class NativeImportError(message: String) : Exception(message)
