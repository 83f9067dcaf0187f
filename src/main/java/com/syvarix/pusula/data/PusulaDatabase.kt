/*
 * Declares the Room database file pusula.db at version 1 with three entity tables, and hands out
 * the record and feedback DAOs. open builds a new instance on every call.
 */
package com.syvarix.pusula.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [StoredRecord::class, SyncMetadata::class, FeedbackReport::class], version = 1, exportSchema = false)
abstract class PusulaDatabase : RoomDatabase() {
    abstract fun records(): RecordDao
    abstract fun feedback(): FeedbackDao

    companion object {
        fun open(context: Context): PusulaDatabase =
            Room.databaseBuilder(context, PusulaDatabase::class.java, "pusula.db").build()
    }
}
