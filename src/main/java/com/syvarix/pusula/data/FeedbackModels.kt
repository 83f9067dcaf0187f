package com.syvarix.pusula.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A picked screenshot: its bytes and the declared image type.
 */
class FeedbackAttachment(val bytes: ByteArray, val contentType: String)

/**
 * 5 * 1024 * 1024 = 5,242,880 bytes.
 */
const val FEEDBACK_IMAGE_LIMIT = 5 * 1024 * 1024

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
