/*
 * The window's content: the three home tabs (Chats, Characters, Settings) over a ZalleVikState.
 * Chats lists the chats and opens one in the chat screen; Characters keeps the cards and imports
 * backups; Settings keeps the Ollama settings, the sync key and the peers. The sync server runs
 * while the window shows.
 */
package com.zallevik.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * The red used both for the open chat's error and for a failed sync status message.
 */
private val errorColor = Color(0xFFB00020)

/**
 * Zero or negative times read as "never": a peer added with last_sync 0 shows "last sync never"
 * until its first exchange. SimpleDateFormat is built on each call, so the text follows the
 * default locale and time zone of the JVM.
 */
private fun formatTime(ms: Long): String =
    if (ms <= 0) "never" else SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(ms))

@Composable
fun ZalleVikApp(state: ZalleVikState) {
    // Keyed on the state object: the sync server starts when this content enters composition and
    // stops when it leaves. If a different ZalleVikState is passed, the old one's server is
    // stopped before the new one's is started.
    DisposableEffect(state) {
        state.startServer()
        onDispose { state.stopServer() }
    }
    MaterialTheme {
        Scaffold(topBar = {
            TabRow(selectedTabIndex = state.tab.ordinal) {
                HomeTab.entries.forEach { tab ->
                    Tab(selected = state.tab == tab, onClick = { state.tab = tab }, text = { Text(tab.name) })
                }
            }
        }) {
            Column(Modifier.fillMaxSize().padding(12.dp)) {
                when (state.tab) {
                    // A tab click only sets state.tab, so leaving Chats with a chat open and
                    // coming back shows that chat again, not the list.
                    HomeTab.Chats -> if (state.openChat != null) ChatScreen(state) else ChatList(state)
                    HomeTab.Characters -> CharactersTab(state)
                    HomeTab.Settings -> SettingsTab(state)
                }
            }
        }
    }
}

@Composable
private fun ChatList(state: ZalleVikState) {
    if (state.chats.isEmpty()) {
        Text("No chats yet. Start one from the Characters tab.")
        return
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rows are keyed by chat id, so a row keeps its identity when the list is reordered by
        // recent activity.
        items(state.chats, key = { it.chat.id }) { summary ->
            Card(Modifier.fillMaxWidth().clickable { state.openChat(summary.chat.id) }, elevation = 2.dp) {
                Column(Modifier.padding(10.dp)) {
                    Text("${summary.characterName} · ${summary.chat.title}", fontWeight = FontWeight.Bold)
                    if (summary.characterTagline.isNotBlank()) Text(summary.characterTagline, style = MaterialTheme.typography.caption)
                    // Any role other than "user" is shown under the character's name. A chat with
                    // no messages has an empty role, but then lastMessage is blank and the line
                    // below is skipped.
                    val who = if (summary.lastMessageRole == "user") "You" else summary.characterName
                    if (summary.lastMessage.isNotBlank()) Text("$who: ${summary.lastMessage}", maxLines = 2)
                    // For a chat with no live message, the repository fills lastMessageAt with the
                    // chat's own updated_at, so the time shown is never empty.
                    Text(formatTime(summary.lastMessageAt), style = MaterialTheme.typography.caption)
                }
            }
        }
    }
}

@Composable
private fun ColumnScope.ChatScreen(state: ZalleVikState) {
    // The screen draws nothing when no chat is open.
    val bundle = state.openChat ?: return
    val scope = rememberCoroutineScope()
    // These drafts are remembered per chat id. They survive recomposition and reset when another
    // chat opens, but not when the saved title changes for the same chat. The header shows the
    // saved title, not the draft.
    var title by remember(bundle.chat.id) { mutableStateOf(bundle.chat.title) }
    var memory by remember(bundle.chat.id) { mutableStateOf(bundle.chat.memory) }
    var draft by remember(bundle.chat.id) { mutableStateOf("") }
    // A reply is streaming while streamingText is non-null. During that time Delete, Send and
    // Another reply are disabled; the variant arrows stay enabled.
    val busy = state.streamingText != null
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { state.closeChat() }) { Text("Back") }
        Text("${bundle.character.name} · ${bundle.chat.title}", fontWeight = FontWeight.Bold)
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(title, { title = it }, Modifier.weight(1f), label = { Text("Title") }, singleLine = true)
        OutlinedTextField(memory, { memory = it }, Modifier.weight(2f), label = { Text("Memory") }, maxLines = 3)
        Button(onClick = { state.saveChatDetails(title, memory) }) { Text("Save details") }
        OutlinedButton(onClick = { state.deleteOpenChat() }) { Text("Delete chat") }
    }
    LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items(bundle.messages, key = { it.id }) { message ->
            Card(Modifier.fillMaxWidth(), elevation = 1.dp) {
                Column(Modifier.padding(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(if (message.role == "user") "You" else bundle.character.name, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.weight(1f))
                        if (message.variants.size > 1) {
                            // active is clamped before use, so a stored index of 5 with 3 variants
                            // shows "3/3". The arrows pass the shown index minus or plus one, and
                            // their enabled checks keep that index within 0..size-1.
                            val shown = message.active.coerceIn(0, message.variants.size - 1)
                            TextButton(onClick = { state.selectVariant(message, shown - 1) }, enabled = shown > 0) { Text("<") }
                            Text("${shown + 1}/${message.variants.size}")
                            TextButton(onClick = { state.selectVariant(message, shown + 1) }, enabled = shown < message.variants.size - 1) { Text(">") }
                        }
                        TextButton(onClick = { state.deleteMessage(message.id) }, enabled = !busy) { Text("Delete") }
                    }
                    Text(message.content)
                }
            }
        }
        // The text being sent and the partial reply are appended after the stored messages as
        // plain items without keys. The trailing ellipsis marks a reply that is still arriving.
        state.pendingUserText?.let { item { Text("You: $it", fontWeight = FontWeight.Bold) } }
        state.streamingText?.let { item { Text("${bundle.character.name}: $it…") } }
    }
    state.chatError?.let { Text(it, color = errorColor) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(draft, { draft = it }, Modifier.weight(1f), label = { Text("Message") }, maxLines = 4)
        // The draft is captured before launching, and it is cleared only when send returns true,
        // so text from a failed send stays in the field.
        Button(onClick = {
            val text = draft
            scope.launch { if (state.send(text)) draft = "" }
        }, enabled = !busy) { Text("Send") }
        // Another reply is offered only when the last live message is an assistant reply.
        OutlinedButton(
            onClick = { scope.launch { state.regenerate() } },
            enabled = !busy && bundle.messages.lastOrNull()?.role == "assistant",
        ) { Text("Another reply") }
    }
}

@Composable
private fun CharactersTab(state: ZalleVikState) {
    // The card being edited: null while nothing is open, id "" for a new one.
    var editing by remember { mutableStateOf<CharacterCard?>(null) }
    // Picking a file only loads its text into the backup field and reports its name. Nothing is
    // imported until the Import button runs importBackup.
    val picker = rememberTextFilePicker(
        onPicked = { name, text -> state.importText = text; state.importMessage = "Loaded $name." },
        onError = { state.importMessage = it },
    )
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(Modifier.weight(1f)) {
            // The blank card has id "" and zero times. Unless a character with id "" exists in the
            // list, the editor treats it as new and hides Start chat and Delete.
            Button(onClick = { editing = CharacterCard(id = "", name = "", createdAt = 0, updatedAt = 0) }) { Text("New character") }
            LazyColumn(Modifier.weight(1f).padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(state.characters, key = { it.id }) { card ->
                    Card(Modifier.fillMaxWidth().clickable { editing = card }, elevation = 2.dp) {
                        Column(Modifier.padding(8.dp)) {
                            Text(card.name, fontWeight = FontWeight.Bold)
                            if (card.tagline.isNotBlank()) Text(card.tagline, style = MaterialTheme.typography.caption)
                        }
                    }
                }
            }
            Text("Import a backup", fontWeight = FontWeight.Bold)
            OutlinedTextField(state.importText, { state.importText = it }, Modifier.fillMaxWidth().height(120.dp), label = { Text("Backup JSON") })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = picker) { Text("Open file") }
                Button(onClick = { state.importBackup() }) { Text("Import") }
            }
            if (state.importMessage.isNotBlank()) Text(state.importMessage)
        }
        Column(Modifier.weight(1.5f).verticalScroll(rememberScrollState())) {
            // The editor closes itself by passing null through onDone.
            editing?.let { card -> CharacterEditor(state, card) { editing = it } }
        }
    }
}

@Composable
private fun CharacterEditor(state: ZalleVikState, card: CharacterCard, onDone: (CharacterCard?) -> Unit) {
    // Both drafts are remembered with the card as key. Picking a different card resets them, while
    // picking a card equal to the current one keeps the edits.
    var draft by remember(card) { mutableStateOf(card) }
    var tags by remember(card) { mutableStateOf(card.tags.joinToString(", ")) }
    // The card's id is looked up in the live list. The match, or null for a new card, decides the
    // heading and the buttons, and is what saveCharacter receives as the old card.
    val old = state.characters.firstOrNull { it.id == card.id }
    Text(if (old == null) "New character" else "Edit ${card.name}", fontWeight = FontWeight.Bold)
    // A small local field helper: a line count of 1 makes the field single-line, and larger counts
    // cap its visible lines.
    @Composable
    fun field(label: String, value: String, lines: Int = 1, onChange: (String) -> Unit) =
        OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = lines == 1, maxLines = lines)
    field("Name", draft.name) { draft = draft.copy(name = it) }
    field("Tagline", draft.tagline) { draft = draft.copy(tagline = it) }
    field("Description", draft.description, 4) { draft = draft.copy(description = it) }
    field("Personality", draft.personality, 3) { draft = draft.copy(personality = it) }
    field("Scenario", draft.scenario, 3) { draft = draft.copy(scenario = it) }
    field("First message", draft.firstMessage, 3) { draft = draft.copy(firstMessage = it) }
    field("Example dialogue", draft.exampleDialogue, 4) { draft = draft.copy(exampleDialogue = it) }
    field("Tags (comma-separated)", tags) { tags = it }
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tags are split on commas, trimmed and stripped of empties: "a, ,b," becomes [a, b]. The
        // repository joins them with "," and splits them the same way on reading, so a tag cannot
        // itself hold a comma.
        Button(onClick = {
            state.saveCharacter(old, draft.copy(tags = tags.split(',').map { it.trim() }.filter { it.isNotEmpty() }))
            onDone(null)
        }, enabled = draft.name.isNotBlank()) { Text("Save") }
        if (old != null) {
            // Start chat leaves the editor open; only Save, Delete and Cancel close it.
            OutlinedButton(onClick = { state.startChat(old) }) { Text("Start chat") }
            OutlinedButton(onClick = { state.deleteCharacter(old.id); onDone(null) }) { Text("Delete") }
        }
        TextButton(onClick = { onDone(null) }) { Text("Cancel") }
    }
}

@Composable
private fun SettingsTab(state: ZalleVikState) {
    val scope = rememberCoroutineScope()
    // Every settings field is remembered with the saved settings as key, so when state.settings
    // changes, the fields reload from the stored values and unsaved edits are dropped.
    val saved = state.settings
    var ollamaUrl by remember(saved) { mutableStateOf(saved.ollamaUrl) }
    var model by remember(saved) { mutableStateOf(saved.model) }
    var contextTokens by remember(saved) { mutableStateOf(saved.contextTokens.toString()) }
    var maxOutputTokens by remember(saved) { mutableStateOf(saved.maxOutputTokens.toString()) }
    var deviceName by remember(saved) { mutableStateOf(saved.deviceName) }
    var syncKey by remember(saved) { mutableStateOf(saved.syncKey) }
    var syncPort by remember(saved) { mutableStateOf(saved.syncPort.toString()) }
    // The peer fields are not keyed, so they keep their text across settings saves.
    var peerUrl by remember { mutableStateOf("") }
    var peerName by remember { mutableStateOf("") }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Ollama", fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(ollamaUrl, { ollamaUrl = it }, Modifier.weight(2f), label = { Text("Ollama address") }, singleLine = true)
            OutlinedTextField(model, { model = it }, Modifier.weight(1f), label = { Text("Model") }, singleLine = true)
            OutlinedTextField(contextTokens, { contextTokens = it }, Modifier.weight(1f), label = { Text("Context size") }, singleLine = true)
            OutlinedTextField(maxOutputTokens, { maxOutputTokens = it }, Modifier.weight(1f), label = { Text("Output limit") }, singleLine = true)
        }
        Text("Sync", fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(deviceName, { deviceName = it }, Modifier.weight(1f), label = { Text("Device name") }, singleLine = true)
            OutlinedTextField(syncKey, { syncKey = it }, Modifier.weight(1f), label = { Text("Sync key") }, singleLine = true)
            OutlinedTextField(syncPort, { syncPort = it }, Modifier.weight(1f), label = { Text("Sync port") }, singleLine = true)
        }
        // Text fields are trimmed. A number field that does not parse keeps the saved value: "abc"
        // as the context size leaves 4096 if that was stored.
        Button(onClick = {
            state.saveSettings(
                AppSettings(
                    ollamaUrl.trim(), model.trim(),
                    contextTokens.trim().toIntOrNull() ?: saved.contextTokens,
                    maxOutputTokens.trim().toIntOrNull() ?: saved.maxOutputTokens,
                    deviceName.trim(), syncKey.trim(),
                    syncPort.trim().toIntOrNull() ?: saved.syncPort,
                )
            )
        }) { Text("Save settings") }
        Text("Peers", fontWeight = FontWeight.Bold)
        state.peers.forEach { peer ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A peer's last sync time of 0 is shown as "never".
                Text("${peer.name} · ${peer.url} · last sync ${formatTime(peer.last_sync)}", Modifier.weight(1f))
                TextButton(onClick = { state.removePeer(peer.id) }) { Text("Remove") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(peerUrl, { peerUrl = it }, Modifier.weight(2f), label = { Text("Peer address, e.g. http://host:8765") }, singleLine = true)
            OutlinedTextField(peerName, { peerName = it }, Modifier.weight(1f), label = { Text("Peer name") }, singleLine = true)
            // The fields are cleared right after addPeer, which gets the address and name
            // untrimmed.
            Button(onClick = { state.addPeer(peerUrl, peerName); peerUrl = ""; peerName = "" }) { Text("Add peer") }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Sync now is disabled while a sync is running, so two syncs cannot be started from
            // this button at once.
            Button(onClick = { scope.launch { state.syncNow() } }, enabled = !state.syncStatus.running) { Text("Sync now") }
            Spacer(Modifier.width(8.dp))
            Text("Last good sync: ${formatTime(state.syncStatus.lastSyncAt)}")
        }
        val status = state.syncStatus
        // The status message shows only when non-blank, in red when it reports an error.
        if (status.message.isNotBlank()) Text(status.message, color = if (status.error) errorColor else Color.Unspecified)
    }
}
