/*
 * Room database holding the one collected table, stored as collection.db and reached through its
 * samples() DAO.
 */
package com.syvarix.pusula.collection

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [CollectedSample::class],
    version = 1,
    exportSchema = true
)
abstract class CollectionDatabase : RoomDatabase() {
    abstract fun samples(): CollectionDao

    companion object {
        /**
         * Builds a new instance on each call, bound to the application context rather than the
         * caller's.
         */
        fun open(context: Context): CollectionDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                CollectionDatabase::class.java,
                "collection.db"
            ).build()
    }
}
