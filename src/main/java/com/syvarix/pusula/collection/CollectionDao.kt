/*
 * Stores collected samples in the collected table: inserts skip ids already present, reads give
 * newest-first windows or oldest-first pages, per-kind counts stream as a Flow, and deletes trim
 * by row count or age.
 */
package com.syvarix.pusula.collection

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CollectionDao {

    /** Idempotent: ids are content-derived, so a re-read of the same event is dropped. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(rows: List<CollectedSample>)

    @Query("SELECT * FROM collected WHERE observedAt >= :since ORDER BY observedAt DESC LIMIT :limit")
    suspend fun recent(since: Long, limit: Int): List<CollectedSample>

    @Query("SELECT COUNT(*) AS count, kind FROM collected GROUP BY kind")
    fun counts(): Flow<List<CollectionCount>>

    /** Oldest-first. */
    @Query("SELECT * FROM collected ORDER BY observedAt ASC, id ASC LIMIT :limit OFFSET :offset")
    suspend fun page(limit: Int, offset: Int): List<CollectedSample>

    /**
     * Keeps the newest keep rows, ordered by observedAt then id; in SQLite LIMIT -1 means no
     * limit, so with 200,005 rows and keep 200,000 the five oldest are deleted.
     */
    @Query(
        "DELETE FROM collected WHERE id IN (" +
            "SELECT id FROM collected ORDER BY observedAt DESC, id DESC LIMIT -1 OFFSET :keep)"
    )
    suspend fun cap(keep: Int)

    @Query("DELETE FROM collected WHERE observedAt < :before")
    suspend fun expire(before: Long)

    @Query("DELETE FROM collected")
    suspend fun clear()
}
