package com.syvarix.pusula.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * localOrder 0 lets Room assign the row number. id is not the key, so one id can span many rows.
 */
@Entity(tableName = "records")
data class StoredRecord(
    @PrimaryKey(autoGenerate = true) val localOrder: Long = 0,
    val id: String,
    val kind: String,
    val payload: String,
    val createdAt: Long,
    val synced: Boolean = false,
)

/**
 * Sync bookkeeping: the cursor per endpoint and the last successful sync.
 */
@Entity(tableName = "metadata")
data class SyncMetadata(@PrimaryKey val key: String, val value: String)
