/*
 * Gives Room access to the worklog table: it reads all rows in id order, once or as a Flow,
 * replaces rows that share an id, and deletes every row.
 */
package com.syvarix.pusula.worklog

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WorklogDao {
    @Query("SELECT id, payload FROM worklog ORDER BY id")
    fun observe(): Flow<List<WorklogRow>>

    @Query("SELECT id, payload FROM worklog ORDER BY id")
    suspend fun get(): List<WorklogRow>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(rows: List<WorklogRow>)

    @Query("DELETE FROM worklog")
    suspend fun clear()
}
