package com.syvarix.pusula.collection

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * A collected observation. [kind] discriminates the payload's shape.
 *
 * [payload] is the kind's typed value, stored as JSON text.
 */
@Serializable
@Entity(tableName = "collected")
data class CollectedSample(
    @PrimaryKey val id: String,
    val kind: String,
    val observedAt: Long,
    val payload: String
)
