package com.syvarix.pusula.assistant

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface AssistantDao {
    /**
     * Re-emits the full list, newest first, whenever day_entries changes.
     */
    @Query("SELECT * FROM day_entries ORDER BY startAt DESC")
    fun observeEntries(): Flow<List<DayEntryRow>>

    @Query("SELECT * FROM day_entries ORDER BY startAt DESC")
    suspend fun entries(): List<DayEntryRow>

    /**
     * An upsert updates any existing row with the same primary key instead of failing.
     */
    @Upsert
    suspend fun entry(row: DayEntryRow)

    @Query("DELETE FROM day_entries WHERE id = :id")
    suspend fun removeEntry(id: String)

    @Query("DELETE FROM day_entries")
    suspend fun clearEntries()

    /**
     * Strict less-than: an entry starting exactly at before is kept.
     */
    @Query("DELETE FROM day_entries WHERE startAt < :before")
    suspend fun expireEntries(before: Long)

    @Query("SELECT * FROM day_questions ORDER BY askedAt DESC")
    suspend fun questions(): List<DayQuestionRow>

    @Upsert
    suspend fun question(row: DayQuestionRow)

    @Query("DELETE FROM day_questions")
    suspend fun clearQuestions()

    @Query("DELETE FROM day_questions WHERE askedAt < :before")
    suspend fun expireQuestions(before: Long)

    @Query("SELECT * FROM day_routines")
    suspend fun routines(): List<DayRoutineRow>

    @Upsert
    suspend fun routine(row: DayRoutineRow)

    @Query("DELETE FROM day_routines")
    suspend fun clearRoutines()

    /**
     * Settings are a single row with id 1; this returns null until such a row is stored.
     */
    @Query("SELECT * FROM day_settings WHERE id = 1")
    suspend fun settings(): DaySettings?

    @Upsert
    suspend fun settings(row: DaySettings)
}
