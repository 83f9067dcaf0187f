/*
 * Reads and writes the single process row whose key is 'cooperative'. It offers a one-off read and
 * an observed Flow.
 */
package com.syvarix.pusula.cooperative

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

@Dao
interface ProcessDao {
    /**
     * REPLACE turns put into an upsert that overwrites the existing row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: ProcessRow)

    @Query("SELECT * FROM cooperative_process WHERE id = 'cooperative'")
    suspend fun get(): ProcessRow?

    @Query("SELECT * FROM cooperative_process WHERE id = 'cooperative'")
    fun observe(): Flow<ProcessRow?>

    /**
     * Removes every row, not only the 'cooperative' one.
     */
    @Query("DELETE FROM cooperative_process")
    suspend fun clear()
}
