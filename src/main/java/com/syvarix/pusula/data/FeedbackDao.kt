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
     * ABORT makes a duplicate id throw instead of replacing the stored report.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(report: FeedbackReport)

    @Update
    suspend fun update(report: FeedbackReport)

    /**
     * Returns at most 20 pending reports, oldest first, and only those addressed to the given
     * endpoint.
     */
    @Query("SELECT * FROM feedback_reports WHERE syncStatus = 'local_pending' AND endpoint = :endpoint ORDER BY createdAt ASC LIMIT 20")
    suspend fun pending(endpoint: String): List<FeedbackReport>

    @Query("SELECT * FROM feedback_reports ORDER BY createdAt DESC LIMIT 100")
    fun observe(): Flow<List<FeedbackReport>>

    @Query("SELECT COUNT(*) FROM feedback_reports WHERE syncStatus = 'local_pending'")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT * FROM feedback_reports WHERE id = :id")
    suspend fun find(id: String): FeedbackReport?

    @Query("UPDATE feedback_reports SET syncStatus = 'local_pending', httpStatus = 0, failureMessage = NULL, nextAttemptAt = 0 WHERE id = :id")
    suspend fun retry(id: String)
}
