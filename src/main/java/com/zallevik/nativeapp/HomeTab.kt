/*
 * Lists three home tabs: Chats, Characters and Settings, in that order.
 */
package com.zallevik.nativeapp

enum class HomeTab { Chats, Characters, Settings }
