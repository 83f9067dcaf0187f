package com.syvarix.pusula.assistant

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * No migrations are added, so opening a database stored at an older version throws.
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
            .build()
    }
}
