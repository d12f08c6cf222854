/*
 * Declares the database entry point: a Transacter that exposes ZalleVikQueries, with a companion
 * that supplies the schema and builds instances by delegating to composeApp extensions.
 */
package com.zallevik.nativeapp.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.zallevik.nativeapp.db.composeApp.newInstance
import com.zallevik.nativeapp.db.composeApp.schema

public interface ZalleVikDb : Transacter {
  public val zalleVikQueries: ZalleVikQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = ZalleVikDb::class.schema

    /**
     * Lets callers write ZalleVikDb(driver) while the concrete class stays internal.
     */
    public operator fun invoke(driver: SqlDriver): ZalleVikDb = ZalleVikDb::class.newInstance(driver)
  }
}
