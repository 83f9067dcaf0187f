package com.syvarix.pusula.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class FeedbackAttachment(
    val kind: String,
    val name: String,
    val mediaType: String,
    val byteCount: Int,
    val sha256: String,
    val content: String,
)

/**
 * 5 * 1024 * 1024 = 5,242,880 bytes.
 */
const val FEEDBACK_IMAGE_LIMIT = 5 * 1024 * 1024

/**
 * The DAO queries match syncStatus against the literal 'local_pending'.
 */
@Entity(tableName = "feedback_reports")
data class FeedbackReport(
    @PrimaryKey val id: String,
    val endpoint: String,
    val kind: String,
    val text: String,
    @ColumnInfo(defaultValue = "NULL") val attachmentJson: String?,
    val syncStatus: String,
    val createdAt: Long,
    val sentAt: Long?,
    val httpStatus: Int,
    val failureMessage: String?,
    @ColumnInfo(defaultValue = "0") val attempts: Int = 0,
    @ColumnInfo(defaultValue = "0") val nextAttemptAt: Long = 0,
    @ColumnInfo(defaultValue = "NULL") val deviceKey: String? = null,
)

@Serializable
data class FeedbackRequest(
    val id: String,
    val kind: String,
    val text: String,
    val deviceLabel: String,
    val createdAt: String,
    val schemaVersion: Int,
    val app: FeedbackApp,
    val attachment: FeedbackAttachment? = null,
)

@Serializable
data class FeedbackApp(
    val name: String,
    val pageVersion: String,
    val locale: String,
)

@Serializable
data class FeedbackAck(
    val id: String,
    val status: String,
    val receivedAt: String,
)

/**
 * Counted in String.length units and checked against each ticket's text in tickets().
 */
const val FEEDBACK_TEXT_LIMIT = 20_000

/**
 * ignoreUnknownKeys tolerates extra server fields. encodeDefaults = false omits a null attachment
 * from the request JSON.
 */
val FeedbackJson = Json { ignoreUnknownKeys = true; encodeDefaults = false }
