package com.syvarix.pusula.assistant

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AssistantDao {
    /**
     * Re-emits the full list, oldest first, whenever DayEntryRow changes.
     */
    @Query("SELECT * FROM DayEntryRow ORDER BY createdAt")
    fun observeEntries(): Flow<List<DayEntryRow>>

    @Query("SELECT * FROM DayEntryRow ORDER BY createdAt")
    suspend fun entries(): List<DayEntryRow>

    /**
     * REPLACE overwrites any existing row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun entry(row: DayEntryRow)

    @Query("DELETE FROM DayEntryRow WHERE id = :id")
    suspend fun removeEntry(id: String)

    @Query("DELETE FROM DayEntryRow")
    suspend fun clearEntries()

    /**
     * Strict less-than: a row created exactly at before is kept.
     */
    @Query("DELETE FROM DayEntryRow WHERE createdAt < :before")
    suspend fun expireEntries(before: Long)

    @Query("SELECT * FROM DayQuestionRow ORDER BY createdAt")
    suspend fun questions(): List<DayQuestionRow>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun question(row: DayQuestionRow)

    @Query("DELETE FROM DayQuestionRow")
    suspend fun clearQuestions()

    @Query("DELETE FROM DayQuestionRow WHERE createdAt < :before")
    suspend fun expireQuestions(before: Long)

    @Query("SELECT * FROM DayRoutineRow ORDER BY title")
    suspend fun routines(): List<DayRoutineRow>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun routine(row: DayRoutineRow)

    @Query("DELETE FROM DayRoutineRow")
    suspend fun clearRoutines()

    /**
     * Settings are a single row with id 0; this returns null until such a row is stored.
     */
    @Query("SELECT * FROM DaySettings WHERE id = 0")
    suspend fun settings(): DaySettings?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun settings(row: DaySettings)
}
