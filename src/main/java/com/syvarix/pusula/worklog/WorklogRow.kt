/*
 * Holds one stored chunk, keyed by its 1-based position, with Base64 text.
 */
package com.syvarix.pusula.worklog

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "worklog")
data class WorklogRow(
    @PrimaryKey val id: Int,
    val payload: String,
)
