/*
 * Implements the database over a SqlDriver. Transactions come from TransacterImpl and queries from
 * a ZalleVikQueries built on the same driver. Schema creates five tables and three indices at
 * version 1.
 */
package com.zallevik.nativeapp.db.composeApp

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.zallevik.nativeapp.db.ZalleVikDb
import com.zallevik.nativeapp.db.ZalleVikQueries

/**
 * Built by the newInstance extension in this package; callers hold it only as ZalleVikDb.
 */
internal class ZalleVikDbImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), ZalleVikDb {
  /**
   * Shares the constructor's driver with the Transacter, so its statements use the same driver
   * that transactions are opened on.
   */
  public override val zalleVikQueries: ZalleVikQueries = ZalleVikQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    public override val version: Long
      get() = 1

    // Runs the CREATE TABLE statements first, because each CREATE INDEX needs its table to exist.
    // A null identifier skips statement caching, and 0 means no bound parameters.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE characters (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    tagline TEXT NOT NULL DEFAULT '',
          |    description TEXT NOT NULL DEFAULT '',
          |    personality TEXT NOT NULL DEFAULT '',
          |    scenario TEXT NOT NULL DEFAULT '',
          |    first_message TEXT NOT NULL DEFAULT '',
          |    example_dialogue TEXT NOT NULL DEFAULT '',
          |    tags TEXT NOT NULL DEFAULT '',
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // character_id is a plain text column with no foreign key, so nothing stops a chat from
      // pointing at a missing character.
      driver.execute(null, """
          |CREATE TABLE chats (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    character_id TEXT NOT NULL,
          |    title TEXT NOT NULL DEFAULT '',
          |    memory TEXT NOT NULL DEFAULT '',
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // A message inserted without an active value gets 0.
      driver.execute(null, """
          |CREATE TABLE messages (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    chat_id TEXT NOT NULL,
          |    role TEXT NOT NULL,
          |    variants TEXT NOT NULL,
          |    active INTEGER NOT NULL DEFAULT 0,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE peers (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    url TEXT NOT NULL,
          |    name TEXT NOT NULL DEFAULT '',
          |    last_sync INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE app_settings (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    value TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // The (chat_id, created_at) order lets a lookup by chat read its messages already sorted by
      // created_at.
      driver.execute(null, "CREATE INDEX idx_messages_chat ON messages(chat_id, created_at)", 0)
      driver.execute(null, "CREATE INDEX idx_chats_updated ON chats(updated_at)", 0)
      driver.execute(null, "CREATE INDEX idx_characters_updated ON characters(updated_at)", 0)
      return QueryResult.Unit
    }

    // Returns without running any statement or AfterVersion callback, whatever the old and new
    // versions are.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
