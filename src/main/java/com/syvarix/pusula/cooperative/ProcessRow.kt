/*
 * Room row whose id defaults to the key that ProcessDao queries.
 */
package com.syvarix.pusula.cooperative

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cooperative_process")
data class ProcessRow(
    @PrimaryKey val id: String = "cooperative",
    val payload: String,
)
