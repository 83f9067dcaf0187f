/*
 * Room queries over the feedback_outbox table, which acts as a local outbox. Reports are inserted
 * once, fetched as pending per endpoint, then updated or reset through retry, while flows report
 * recent rows and the count of rows not yet sent.
 */
package com.syvarix.pusula.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface FeedbackDao {
    /**
     * With ABORT, inserting a report whose id already exists throws instead of replacing the
     * stored row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(report: FeedbackReport)

    @Update
    suspend fun update(report: FeedbackReport)

    /**
     * Returns at most 100 pending reports, oldest first, and only those addressed to the given
     * endpoint.
     */
    @Query("SELECT * FROM feedback_outbox WHERE deliveryState = 'pending' AND endpoint = :endpoint ORDER BY createdAt LIMIT 100")
    suspend fun pending(endpoint: String): List<FeedbackReport>

    /**
     * Returns the newest 100 rows in any delivery state.
     */
    @Query("SELECT * FROM feedback_outbox ORDER BY createdAt DESC LIMIT 100")
    fun observe(): Flow<List<FeedbackReport>>

    /**
     * Counts rows in every state except 'sent', not only those marked 'pending'.
     */
    @Query("SELECT COUNT(*) FROM feedback_outbox WHERE deliveryState != 'sent'")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT * FROM feedback_outbox WHERE id = :id")
    suspend fun find(id: String): FeedbackReport?

    @Query("UPDATE feedback_outbox SET deliveryState = 'pending', lastFailure = NULL WHERE id = :id")
    suspend fun retry(id: String)
}
