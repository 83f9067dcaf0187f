/*
 * A Room database at schema version 1 that holds only the worklog table, reached through
 * archive().
 */
package com.syvarix.pusula.worklog

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [WorklogRow::class], version = 1, exportSchema = false)
internal abstract class WorklogDatabase : RoomDatabase() {
    abstract fun archive(): WorklogDao
}
