/*
 * Wraps a SQLDelight SqlDriver with typed reads and writes over the characters, chats, messages,
 * peers and app_settings tables. Each read returns a Query that runs its SQL only when executed.
 * It maps each cursor row by column position, either through a mapper the caller supplies or into
 * the row classes Characters, Chats, Messages, Peers or SelectChats. Each write runs one statement
 * through the driver and then calls notifyQueries with the table it touched, which re-runs every
 * Query listening on that table. Rows are soft-deleted: deleted_at 0 marks a live row, and the
 * delete methods only stamp deleted_at and updated_at, so the filtered reads hide such rows while
 * the by-id and selectAll reads still return them.
 */
package com.zallevik.nativeapp.db

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 1)
class ZalleVikQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Lists live characters, newest edit first. The mapper receives the twelve columns in SELECT
   * order, read by index 0 to 11, so any change to the column list must renumber the getString and
   * getLong calls to match. Each !! throws a NullPointerException if a column comes back NULL. The
   * Query is keyed on characters, so any write that emits characters re-runs it.
   */
  public fun <T : Any> selectCharacters(mapper: (
    id: String,
    name: String,
    tagline: String,
    description: String,
    personality: String,
    scenario: String,
    first_message: String,
    example_dialogue: String,
    tags: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T): Query<T> = Query(
      -530803437, arrayOf("characters"), driver, "ZalleVik.sq", "selectCharacters",
      "SELECT characters.id, characters.name, characters.tagline, characters.description, characters.personality, characters.scenario, characters.first_message, characters.example_dialogue, characters.tags, characters.created_at, characters.updated_at, characters.deleted_at FROM characters WHERE deleted_at = 0 ORDER BY updated_at DESC"
  ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!
    )
  }

  /**
   * Passes the Characters constructor as the mapper, so its parameters must line up with the
   * twelve columns in order.
   */
  public fun selectCharacters(): Query<Characters> = selectCharacters(::Characters)

  /**
   * Returns every character row with no filter and no ORDER BY, soft-deleted rows included, so row
   * order is whatever SQLite yields.
   */
  public fun <T : Any> selectAllCharacters(mapper: (
    id: String,
    name: String,
    tagline: String,
    description: String,
    personality: String,
    scenario: String,
    first_message: String,
    example_dialogue: String,
    tags: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T): Query<T> =
      Query(-794045534, arrayOf("characters"), driver, "ZalleVik.sq", "selectAllCharacters", "SELECT characters.id, characters.name, characters.tagline, characters.description, characters.personality, characters.scenario, characters.first_message, characters.example_dialogue, characters.tags, characters.created_at, characters.updated_at, characters.deleted_at FROM characters") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!
    )
  }

  public fun selectAllCharacters(): Query<Characters> = selectAllCharacters(::Characters)

  /**
   * Looks up one character through SelectCharacterByIdQuery, which binds the id at each run. The
   * WHERE clause ignores deleted_at, so a soft-deleted character is still found, and an unknown id
   * gives zero rows.
   */
  public fun <T : Any> selectCharacterById(id: String, mapper: (
    id: String,
    name: String,
    tagline: String,
    description: String,
    personality: String,
    scenario: String,
    first_message: String,
    example_dialogue: String,
    tags: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T):
      Query<T> = SelectCharacterByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!
    )
  }

  public fun selectCharacterById(id: String): Query<Characters> = selectCharacterById(id, ::Characters)

  /**
   * Lists live chats with their character's name and tagline, most recently updated chat first.
   * The inner JOIN plus ch.deleted_at = 0 drops any chat whose character is missing or
   * soft-deleted, even when the chat itself is live. For example, a chat with deleted_at 0 that
   * points at a character with deleted_at 5000 is left out. Keying on both chats and characters
   * means character edits, such as a rename through updateCharacterFields, refresh this list too.
   */
  public fun <T : Any> selectChats(mapper: (
    id: String,
    character_id: String,
    title: String,
    memory: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
    character_name: String,
    character_tagline: String,
  ) -> T): Query<T> = Query(1510156242,
      arrayOf("chats", "characters"), driver, "ZalleVik.sq", "selectChats", """
      |SELECT c.id, c.character_id, c.title, c.memory, c.created_at, c.updated_at, c.deleted_at,
      |       ch.name AS character_name, ch.tagline AS character_tagline
      |FROM chats c
      |JOIN characters ch ON ch.id = c.character_id
      |WHERE c.deleted_at = 0 AND ch.deleted_at = 0
      |ORDER BY c.updated_at DESC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!
    )
  }

  /**
   * Forwards the nine joined columns in order, so the aliased character_name and character_tagline
   * land in the last two SelectChats fields.
   */
  public fun selectChats(): Query<SelectChats> = selectChats { id, character_id, title, memory,
      created_at, updated_at, deleted_at, character_name, character_tagline ->
    SelectChats(
      id,
      character_id,
      title,
      memory,
      created_at,
      updated_at,
      deleted_at,
      character_name,
      character_tagline
    )
  }

  /**
   * Lists one character's live chats, newest update first, with character_id as the only bound
   * value. Unlike selectChats, it listens only to chats and never checks the character's own
   * deleted_at. Chats of a soft-deleted character therefore still appear here until
   * deleteChatsForCharacter stamps them.
   */
  public fun <T : Any> selectChatsForCharacter(character_id: String, mapper: (
    id: String,
    character_id: String,
    title: String,
    memory: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T): Query<T> = SelectChatsForCharacterQuery(character_id) {
      // Indices 0 to 3 are the text columns and 4 to 6 are created_at, updated_at and deleted_at,
      // matching the chats SELECT list.
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun selectChatsForCharacter(character_id: String): Query<Chats> =
      selectChatsForCharacter(character_id, ::Chats)

  /**
   * Fetches a chat by id without filtering on deleted_at, so a soft-deleted chat comes back
   * carrying its nonzero deleted_at.
   */
  public fun <T : Any> selectChatById(id: String, mapper: (
    id: String,
    character_id: String,
    title: String,
    memory: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T): Query<T> =
      SelectChatByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun selectChatById(id: String): Query<Chats> = selectChatById(id, ::Chats)

  /**
   * Returns every chat, deleted or not, in no set order, with the same column mapping as
   * selectChatById.
   */
  public fun <T : Any> selectAllChats(mapper: (
    id: String,
    character_id: String,
    title: String,
    memory: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T): Query<T> = Query(-383988765,
      arrayOf("chats"), driver, "ZalleVik.sq", "selectAllChats", "SELECT chats.id, chats.character_id, chats.title, chats.memory, chats.created_at, chats.updated_at, chats.deleted_at FROM chats") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun selectAllChats(): Query<Chats> = selectAllChats(::Chats)

  /**
   * Lists a chat's live messages oldest first. Ties on created_at are broken by id: two messages
   * both created at 1000 with ids a and b always come back as a, then b. The variants text and the
   * active number pass through as stored, and this class sets no rule on how they relate.
   */
  public fun <T : Any> selectMessages(chat_id: String, mapper: (
    id: String,
    chat_id: String,
    role: String,
    variants: String,
    active: Long,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T): Query<T> =
      SelectMessagesQuery(chat_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun selectMessages(chat_id: String): Query<Messages> = selectMessages(chat_id, ::Messages)

  /**
   * Returns every message of every chat, soft-deleted ones included, in no set order.
   */
  public fun <T : Any> selectAllMessages(mapper: (
    id: String,
    chat_id: String,
    role: String,
    variants: String,
    active: Long,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T): Query<T> =
      Query(483268740, arrayOf("messages"), driver, "ZalleVik.sq", "selectAllMessages", "SELECT messages.id, messages.chat_id, messages.role, messages.variants, messages.active, messages.created_at, messages.updated_at, messages.deleted_at FROM messages") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun selectAllMessages(): Query<Messages> = selectAllMessages(::Messages)

  /**
   * Fetches one message by id whether or not it is deleted, and gives zero rows for an unknown id.
   */
  public fun <T : Any> selectMessageById(id: String, mapper: (
    id: String,
    chat_id: String,
    role: String,
    variants: String,
    active: Long,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T): Query<T> =
      SelectMessageByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun selectMessageById(id: String): Query<Messages> = selectMessageById(id, ::Messages)

  /**
   * Returns at most one row: the live message that would sit last in selectMessages for the same
   * chat. It sorts by the exact reverse of that order, created_at DESC then id DESC, and keeps the
   * first row, so in the a/b tie above it yields b. A chat with no live messages gives zero rows.
   */
  public fun <T : Any> selectLastMessageForChat(chat_id: String, mapper: (
    id: String,
    chat_id: String,
    role: String,
    variants: String,
    active: Long,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) -> T): Query<T> =
      SelectLastMessageForChatQuery(chat_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun selectLastMessageForChat(chat_id: String): Query<Messages> =
      selectLastMessageForChat(chat_id, ::Messages)

  /**
   * Lists all peers sorted by name with no deleted_at filter; deletePeer removes peer rows
   * outright instead of stamping them.
   */
  public fun <T : Any> selectPeers(mapper: (
    id: String,
    url: String,
    name: String,
    last_sync: Long,
  ) -> T): Query<T> = Query(1522076424,
      arrayOf("peers"), driver, "ZalleVik.sq", "selectPeers", "SELECT peers.id, peers.url, peers.name, peers.last_sync FROM peers ORDER BY name") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun selectPeers(): Query<Peers> = selectPeers(::Peers)

  /**
   * Fetches one peer by id and gives zero rows once deletePeer has removed it.
   */
  public fun <T : Any> selectPeerById(id: String, mapper: (
    id: String,
    url: String,
    name: String,
    last_sync: Long,
  ) -> T): Query<T> =
      SelectPeerByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun selectPeerById(id: String): Query<Peers> = selectPeerById(id, ::Peers)

  /**
   * Reads the value stored under one key as a plain String, with no row class. A key that was
   * never written yields zero rows, and a NULL value would throw at the !!.
   */
  public fun selectSetting(key: String): Query<String> = SelectSettingQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Writes a full character row. If it conflicts with an existing row on a unique column, SQLite's
   * INSERT OR REPLACE deletes the old row and inserts this one. Every column, created_at and
   * deleted_at included, then takes the values passed here. Replacing a soft-deleted character
   * with deleted_at 0 makes it live again.
   */
  public fun upsertCharacter(
    id: String,
    name: String,
    tagline: String,
    description: String,
    personality: String,
    scenario: String,
    first_message: String,
    example_dialogue: String,
    tags: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) {
    // The twelve placeholders are bound by zero-based index in the column order listed above, and
    // the 12 passed to execute is the placeholder count.
    driver.execute(1957198989, """
        |INSERT OR REPLACE INTO characters(
        |    id, name, tagline, description, personality, scenario, first_message,
        |    example_dialogue, tags, created_at, updated_at, deleted_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 12) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, tagline)
          bindString(3, description)
          bindString(4, personality)
          bindString(5, scenario)
          bindString(6, first_message)
          bindString(7, example_dialogue)
          bindString(8, tags)
          bindLong(9, created_at)
          bindLong(10, updated_at)
          bindLong(11, deleted_at)
        }
    // Emitting characters re-runs every Query keyed on that table: selectCharacters,
    // selectAllCharacters, selectCharacterById and selectChats.
    notifyQueries(1957198989) { emit ->
      emit("characters")
    }
  }

  /**
   * Inserts or replaces a whole chat row in the same way as upsertCharacter. Nothing here checks
   * that character_id names an existing character, but selectChats shows the chat only while a
   * live character with that id exists.
   */
  public fun upsertChat(
    id: String,
    character_id: String,
    title: String,
    memory: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) {
    // Seven placeholders, bound 0 to 6 in the listed column order; the 7 passed to execute must
    // match that count.
    driver.execute(161448820, """
        |INSERT OR REPLACE INTO chats(
        |    id, character_id, title, memory, created_at, updated_at, deleted_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
      bindString(0, id)
      bindString(1, character_id)
      bindString(2, title)
      bindString(3, memory)
      bindLong(4, created_at)
      bindLong(5, updated_at)
      bindLong(6, deleted_at)
    }
    // Notifies the chats key, which refreshes selectChats, selectChatsForCharacter, selectChatById
    // and selectAllChats.
    notifyQueries(161448820) { emit ->
      emit("chats")
    }
  }

  /**
   * Writes a whole message row, and replacing a row drops the old variants and active.
   * updateMessageVariants, by contrast, changes only variants, active and updated_at and keeps the
   * rest.
   */
  public fun upsertMessage(
    id: String,
    chat_id: String,
    role: String,
    variants: String,
    active: Long,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long,
  ) {
    driver.execute(-425670037, """
        |INSERT OR REPLACE INTO messages(
        |    id, chat_id, role, variants, active, created_at, updated_at, deleted_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, chat_id)
          bindString(2, role)
          bindString(3, variants)
          bindLong(4, active)
          bindLong(5, created_at)
          bindLong(6, updated_at)
          bindLong(7, deleted_at)
        }
    // Refreshes every query on messages, including selectMessages and selectLastMessageForChat.
    // Chat lists do not listen to messages, so their order changes only when touchChat or another
    // chats write runs.
    notifyQueries(-425670037) { emit ->
      emit("messages")
    }
  }

  /**
   * Inserts or replaces a peer; replacing one also sets last_sync to the value passed.
   */
  public fun upsertPeer(
    id: String,
    url: String,
    name: String,
    last_sync: Long,
  ) {
    driver.execute(161833342,
        """INSERT OR REPLACE INTO peers(id, url, name, last_sync) VALUES (?, ?, ?, ?)""", 4) {
          bindString(0, id)
          bindString(1, url)
          bindString(2, name)
          bindLong(3, last_sync)
        }
    notifyQueries(161833342) { emit ->
      emit("peers")
    }
  }

  /**
   * Removes the peer row itself rather than stamping it. An unknown id deletes nothing but still
   * notifies peers listeners.
   */
  public fun deletePeer(id: String) {
    driver.execute(-1656606726, """DELETE FROM peers WHERE id = ?""", 1) {
      bindString(0, id)
    }
    notifyQueries(-1656606726) { emit ->
      emit("peers")
    }
  }

  /**
   * Stores value_ under key; INSERT OR REPLACE overwrites a row that conflicts on a unique column.
   * The app_settings notification then re-runs any selectSetting observer so it sees the new
   * value.
   */
  public fun upsertSetting(key: String, value_: String) {
    driver.execute(605345972,
        """INSERT OR REPLACE INTO app_settings(key, value) VALUES (?, ?)""", 2) {
          bindString(0, key)
          bindString(1, value_)
        }
    notifyQueries(605345972) { emit ->
      emit("app_settings")
    }
  }

  /**
   * Soft-deletes a character by stamping deleted_at and updated_at while the row stays. Any
   * nonzero deleted_at hides it from selectCharacters and hides its chats from selectChats,
   * whereas passing 0 would leave it visible. Parameters follow the SET order, with id last to
   * match the WHERE placeholder. This call leaves the character's chats and messages rows
   * unchanged.
   */
  public fun deleteCharacterById(
    deleted_at: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-462750973,
        """UPDATE characters SET deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-462750973) { emit ->
      emit("characters")
    }
  }

  /**
   * Stamps every chat of one character, including chats already deleted, so an earlier deletion's
   * deleted_at and updated_at are overwritten with these values.
   */
  public fun deleteChatsForCharacter(
    deleted_at: Long,
    updated_at: Long,
    character_id: String,
  ) {
    driver.execute(485962883,
        """UPDATE chats SET deleted_at = ?, updated_at = ? WHERE character_id = ?""", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, character_id)
        }
    notifyQueries(485962883) { emit ->
      emit("chats")
    }
  }

  /**
   * Soft-deletes one chat. Its messages keep deleted_at 0 until deleteMessagesForChat stamps them,
   * because selectMessages filters only on each message's own deleted_at.
   */
  public fun deleteChatById(
    deleted_at: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(570534370, """UPDATE chats SET deleted_at = ?, updated_at = ? WHERE id = ?""", 3)
        {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(570534370) { emit ->
      emit("chats")
    }
  }

  /**
   * Stamps all messages of a chat, already-deleted ones included, with the same deleted_at and
   * updated_at.
   */
  public fun deleteMessagesForChat(
    deleted_at: Long,
    updated_at: Long,
    chat_id: String,
  ) {
    driver.execute(599753533,
        """UPDATE messages SET deleted_at = ?, updated_at = ? WHERE chat_id = ?""", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, chat_id)
        }
    notifyQueries(599753533) { emit ->
      emit("messages")
    }
  }

  /**
   * Soft-deletes one message. If it was the newest, selectLastMessageForChat then returns the next
   * newest live message, or no row at all.
   */
  public fun deleteMessageById(
    deleted_at: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-1556047135,
        """UPDATE messages SET deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-1556047135) { emit ->
      emit("messages")
    }
  }

  /**
   * Edits the eight text fields and updated_at in place and leaves id, created_at and deleted_at
   * untouched, unlike upsertCharacter, which replaces the whole row. A soft-deleted character
   * therefore stays hidden after this call. Bind indices 0 to 9 follow the SET order, with id
   * last.
   */
  public fun updateCharacterFields(
    name: String,
    tagline: String,
    description: String,
    personality: String,
    scenario: String,
    first_message: String,
    example_dialogue: String,
    tags: String,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(-971439412, """
        |UPDATE characters SET name = ?, tagline = ?, description = ?, personality = ?, scenario = ?,
        |    first_message = ?, example_dialogue = ?, tags = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 10) {
          bindString(0, name)
          bindString(1, tagline)
          bindString(2, description)
          bindString(3, personality)
          bindString(4, scenario)
          bindString(5, first_message)
          bindString(6, example_dialogue)
          bindString(7, tags)
          bindLong(8, updated_at)
          bindString(9, id)
        }
    notifyQueries(-971439412) { emit ->
      emit("characters")
    }
  }

  /**
   * Changes only title, memory and updated_at. Because selectChats sorts on updated_at, the chat
   * moves up that list when the new value is later.
   */
  public fun updateChatTitleMemory(
    title: String,
    memory: String,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(852252299,
        """UPDATE chats SET title = ?, memory = ?, updated_at = ? WHERE id = ?""", 4) {
          bindString(0, title)
          bindString(1, memory)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(852252299) { emit ->
      emit("chats")
    }
  }

  /**
   * Replaces variants and active in one statement, so a reader never sees one changed without the
   * other. created_at is kept, so the message keeps its place in selectMessages.
   */
  public fun updateMessageVariants(
    variants: String,
    active: Long,
    updated_at: Long,
    id: String,
  ) {
    driver.execute(1119161663,
        """UPDATE messages SET variants = ?, active = ?, updated_at = ? WHERE id = ?""", 4) {
          bindString(0, variants)
          bindLong(1, active)
          bindLong(2, updated_at)
          bindString(3, id)
        }
    notifyQueries(1119161663) { emit ->
      emit("messages")
    }
  }

  /**
   * Sets only updated_at, which moves the chat within the updated_at DESC order of selectChats and
   * selectChatsForCharacter without changing its content.
   */
  public fun touchChat(updated_at: Long, id: String) {
    driver.execute(-1132552374,
        """UPDATE chats SET updated_at = ? WHERE id = ?""", 2) {
          bindLong(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(-1132552374) { emit ->
      emit("chats")
    }
  }

  /**
   * Keeps the id and binds it on each execute, so every re-run after a characters notification
   * queries the same id. The listener methods attach observers under the characters key, the same
   * name the character writes emit.
   */
  private inner class SelectCharacterByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("characters", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("characters", listener = listener)
    }

    /**
     * Runs the statement with the cursor mapper passed in; the count 1 matches the single
     * bindString at index 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(903051090, """SELECT characters.id, characters.name, characters.tagline, characters.description, characters.personality, characters.scenario, characters.first_message, characters.example_dialogue, characters.tags, characters.created_at, characters.updated_at, characters.deleted_at FROM characters WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    /**
     * The label joins the source .sq file name and the query name, and it appears whenever this
     * Query is printed.
     */
    override fun toString(): String = "ZalleVik.sq:selectCharacterById"
  }

  /**
   * Listens on chats only, so soft-deleting or renaming the character does not re-run it.
   */
  private inner class SelectChatsForCharacterQuery<out T : Any>(
    public val character_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chats", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chats", listener = listener)
    }

    /**
     * Only character_id is bound; the deleted_at = 0 condition is written into the SQL itself.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1377497426, """
    |SELECT chats.id, chats.character_id, chats.title, chats.memory, chats.created_at, chats.updated_at, chats.deleted_at FROM chats
    |WHERE character_id = ? AND deleted_at = 0
    |ORDER BY updated_at DESC
    """.trimMargin(), mapper, 1) {
      bindString(0, character_id)
    }

    override fun toString(): String = "ZalleVik.sq:selectChatsForCharacter"
  }

  /**
   * Re-runs after any chats write, not only writes to this id, since listeners are keyed by table
   * name.
   */
  private inner class SelectChatByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chats", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chats", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-719161293, """SELECT chats.id, chats.character_id, chats.title, chats.memory, chats.created_at, chats.updated_at, chats.deleted_at FROM chats WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ZalleVik.sq:selectChatById"
  }

  /**
   * Keeps chat_id for binding, and any messages write in any chat triggers a re-run.
   */
  private inner class SelectMessagesQuery<out T : Any>(
    public val chat_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("messages", listener = listener)
    }

    /**
     * trimMargin strips the leading | margins, so the multi-line SQL reaches the driver as plain
     * text.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1676837429, """
    |SELECT messages.id, messages.chat_id, messages.role, messages.variants, messages.active, messages.created_at, messages.updated_at, messages.deleted_at FROM messages
    |WHERE chat_id = ? AND deleted_at = 0
    |ORDER BY created_at ASC, id ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, chat_id)
    }

    override fun toString(): String = "ZalleVik.sq:selectMessages"
  }

  /**
   * Listens on messages and binds the message id at index 0.
   */
  private inner class SelectMessageByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("messages", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-102113552, """SELECT messages.id, messages.chat_id, messages.role, messages.variants, messages.active, messages.created_at, messages.updated_at, messages.deleted_at FROM messages WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ZalleVik.sq:selectMessageById"
  }

  /**
   * Shares the messages key with SelectMessagesQuery, so one write refreshes both the full list
   * and the last-message view.
   */
  private inner class SelectLastMessageForChatQuery<out T : Any>(
    public val chat_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("messages", listener = listener)
    }

    /**
     * LIMIT 1 after the descending sort keeps only the newest live row; when created_at is equal,
     * the larger id wins.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1032334233, """
    |SELECT messages.id, messages.chat_id, messages.role, messages.variants, messages.active, messages.created_at, messages.updated_at, messages.deleted_at FROM messages
    |WHERE chat_id = ? AND deleted_at = 0
    |ORDER BY created_at DESC, id DESC
    |LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindString(0, chat_id)
    }

    override fun toString(): String = "ZalleVik.sq:selectLastMessageForChat"
  }

  /**
   * Listens on peers, so both upsertPeer and deletePeer re-run it, and after deletePeer the re-run
   * yields no row.
   */
  private inner class SelectPeerByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("peers", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("peers", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2087304899, """SELECT peers.id, peers.url, peers.name, peers.last_sync FROM peers WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ZalleVik.sq:selectPeerById"
  }

  /**
   * Keys on app_settings, the same name upsertSetting emits; if either string changed alone,
   * observers would no longer see new values.
   */
  private inner class SelectSettingQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("app_settings", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("app_settings", listener = listener)
    }

    /**
     * Only the value column is selected, which is why selectSetting's mapper reads index 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(808012871, """SELECT value FROM app_settings WHERE key = ?""", mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "ZalleVik.sq:selectSetting"
  }
}
