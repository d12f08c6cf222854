/*
 * Bridges the ZalleVikDb companion to the internal implementation: extensions on its KClass return
 * the shared Schema object and construct ZalleVikDbImpl from a driver.
 */
package com.zallevik.nativeapp.db.composeApp

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.zallevik.nativeapp.db.ZalleVikDb
import kotlin.reflect.KClass

internal val KClass<ZalleVikDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = ZalleVikDbImpl.Schema

internal fun KClass<ZalleVikDb>.newInstance(driver: SqlDriver): ZalleVikDb = ZalleVikDbImpl(driver)
