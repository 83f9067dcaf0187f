package com.syvarix.pusula.assistant

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * No migrations are written: a database stored at an earlier version (1 to 3) is dropped and
 * created again instead of failing to open.
 */
@Database(
    entities = [
        DayEntryRow::class,
        DayQuestionRow::class,
        DayRoutineRow::class,
        DaySettings::class
    ],
    version = 4,
    exportSchema = false
)
abstract class AssistantDatabase : RoomDatabase() {
    abstract fun journal(): AssistantDao

    companion object {
        /**
         * Each call builds a new instance.
         */
        fun open(context: Context): AssistantDatabase = Room
            .databaseBuilder(
                context.applicationContext,
                AssistantDatabase::class.java,
                "day-assistant.db"
            )
            .fallbackToDestructiveMigrationFrom(true, 1, 2, 3)
            .build()
    }
}
