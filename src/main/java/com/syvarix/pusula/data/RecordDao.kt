package com.syvarix.pusula.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RecordDao {
    @Query("SELECT * FROM records ORDER BY localOrder ASC")
    fun observe(): Flow<List<StoredRecord>>

    @Query("SELECT * FROM records ORDER BY localOrder ASC")
    suspend fun all(): List<StoredRecord>

    @Query("SELECT * FROM records WHERE synced = 0 ORDER BY localOrder ASC")
    suspend fun pending(): List<StoredRecord>

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(records: List<StoredRecord>)

    @Query("UPDATE records SET synced = 1 WHERE id IN (:ids)")
    suspend fun acknowledge(ids: List<String>)

    /**
     * Clears the flag on every row, so the next pending call returns the whole table again.
     */
    @Query("UPDATE records SET synced = 0")
    suspend fun resetSync()

    @Query("SELECT value FROM metadata WHERE `key` = :key")
    suspend fun metadata(key: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun metadata(value: SyncMetadata)

    @Query("SELECT * FROM records WHERE id = :id")
    suspend fun find(id: String): StoredRecord?
}
