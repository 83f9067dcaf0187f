package com.syvarix.pusula.cooperative

import androidx.room.Database
import androidx.room.RoomDatabase

/** Room database holding the cooperative process record. */
@Database(entities = [ProcessRow::class], version = 1, exportSchema = false)
abstract class CooperativeDatabase : RoomDatabase() {
    /**
     * Access to the process table, which the DAO treats as holding a single row.
     */
    abstract fun process(): ProcessDao
}
