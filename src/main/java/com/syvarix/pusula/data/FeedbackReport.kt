/*
 * Room entity for the feedback_outbox table, where each row holds one feedback report with its
 * target endpoint, optional screenshot file reference and delivery progress.
 */
package com.syvarix.pusula.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A new row starts with deliveryState "pending", status "queued" and updatedAt equal to createdAt
 * unless these are passed explicitly.
 */
@Entity(tableName = "feedback_outbox")
data class FeedbackReport(
    @PrimaryKey val id: String,
    val kind: String,
    val text: String,
    val createdAt: Long,
    val endpoint: String,
    val screenshotPath: String? = null,
    val screenshotContentType: String? = null,
    val deliveryState: String = "pending",
    val status: String = "queued",
    val response: String? = null,
    val releaseVersion: String? = null,
    val lastFailure: String? = null,
    val receivedAt: Long? = null,
    val updatedAt: Long = createdAt,
)
